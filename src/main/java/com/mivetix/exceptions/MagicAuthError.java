package com.mivetix.exceptions;

import java.util.Map;
import java.util.Objects;

/**
 * An error answer of the Magic Auth API, or a request the client refuses before sending it.
 */
public class MagicAuthError extends Exception {
    private final String code;
    private final int status;
    private final String requestId;
    private final Object details;

    public MagicAuthError(String code, int status, String message) {
        super(message);
        this.code = code;
        this.status = status;
        this.requestId = null;
        this.details = null;
    }

    /**
     * Takes code, message, status, request_id and details from the API's error body.
     */
    public MagicAuthError(Map<String, Object> errorBody) {
        super(Objects.toString(errorBody.get("message"), null));
        this.code = Objects.toString(errorBody.get("code"), null);
        this.status = errorBody.get("status") instanceof Number ? ((Number) errorBody.get("status")).intValue() : 0;
        this.requestId = Objects.toString(errorBody.get("request_id"), null);
        this.details = errorBody.get("details");
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public String getRequestId() {
        return requestId;
    }

    public Object getDetails() {
        return details;
    }
}
