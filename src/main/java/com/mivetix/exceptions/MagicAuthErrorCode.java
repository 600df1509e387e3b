package com.mivetix.exceptions;

public enum MagicAuthErrorCode {
    MISSING_PARAMETERS;

    /**
     * The code as sent in an error body.
     */
    public String getCode() {
        return name();
    }
}
