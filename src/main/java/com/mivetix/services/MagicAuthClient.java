/*
 * Wraps a remote authentication service's HTTP endpoints. Each network method builds a URL from
 * the configured base URL with the API key URL-encoded into the query string, and builds a JSON
 * body from the caller's non-null fields. It then POSTs through the one HTTP client owned by this
 * instance and passes the response to handleErrorResponse, which throws on status 400 or above,
 * before mapping the body onto a response class with Jackson. There are two flows: the
 * start/verify/server-auth calls, and the v2 prepare call whose returned session is later passed,
 * with a credential, to verifyPhoneNumber or getPhoneNumber. The instance keeps one mutable
 * magicAuthSession, written by prepare when a full PLMN is given and by the public setter and
 * clear methods. In PRETTY log format with a DefaultLogger, the v2 calls print request and
 * response blocks to standard output; otherwise they log one debug line.
 */
package com.mivetix.services;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.Types;
import com.mivetix.Utils;
import com.mivetix.exceptions.MagicAuthError;
import com.mivetix.exceptions.MagicAuthErrorCode;
import com.mivetix.logging.DefaultLogger;
import com.mivetix.logging.LogFormat;
import com.mivetix.logging.Logger;
import com.mivetix.services.dto.MagicAuthDtos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds per-instance state, namely the settings, the logger, the HTTP client and the tracked
 * session, so two instances never share a session even though they share the static ObjectMapper.
 */
public class MagicAuthClient {
    /**
     * Every network method reads the base URL and the API key from here on each call, so the
     * values are not cached at construction.
     */
    private final Types.GlideSdkSettings settings;
    /**
     * Besides plain logging, the methods check this logger's format and concrete type to choose
     * between the pretty console output and a single debug line.
     */
    private final Logger logger;
    /**
     * Static and shared by every instance; it is used with its default configuration for all
     * request serialization and response parsing in this class, including the pretty-printed log
     * blocks.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    // Magic Auth session tracking 
    private MagicAuthDtos.MagicAuthSession magicAuthSession = null;
    
    // Use Java 11+ HttpClient (built into Java, no external dependency)
    private final java.net.http.HttpClient httpClient;
    
    /**
     * Sent as the "id" field of every prepare request body; no other method uses it.
     */
    private static final String AGGREGATOR_ID = "glide"; // Default aggregator

    /**
     * The HTTP client is built here once and reused for every request made through this instance.
     */
    public MagicAuthClient(Types.GlideSdkSettings settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
        this.httpClient = createHttpClient();
    }

    /**
     * Convenience constructor that supplies a DefaultLogger, which makes the PRETTY console
     * branches reachable when that logger's format is PRETTY.
     */
    public MagicAuthClient(Types.GlideSdkSettings settings) {
        this(settings, new DefaultLogger());
    }

    /**
     * Configures HTTP/2 as the preferred version with a 30-second connect timeout, and follows
     * redirects except from HTTPS to HTTP, as Redirect.NORMAL defines; the timeout covers only
     * connection setup.
     */
    private java.net.http.HttpClient createHttpClient() {
        // Built-in HTTP client 
        return java.net.http.HttpClient.newBuilder()
                .version(java.net.http.HttpClient.Version.HTTP_2)
                .connectTimeout(java.time.Duration.ofSeconds(30))
                .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * startAuth writes the constant's toString() into the body, which for this enum is its name,
     * for example "SMS", "EMAIL" or "NO_FALLBACK".
     */
    public enum FallbackVerificationChannel {
        SMS, EMAIL, NO_FALLBACK
    }

    /**
     * Mutable input for startAuth and startServerAuth, filled through chained setters that each
     * return this. Any field left null is omitted from the JSON body. startServerAuth reads only
     * phoneNumber, email, state and deviceIpAddress, so the other fields have no effect there.
     */
    public static class BaseMagicAuthStartProps {
        public String phoneNumber;
        public String email;
        public FallbackVerificationChannel fallbackChannel;
        public String redirectUrl;
        public String state;
        public String deviceIpAddress;
        public String otpConfirmationUrl;
        public String rcsConfirmationUrl;

        public BaseMagicAuthStartProps setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public BaseMagicAuthStartProps setEmail(String email) {
            this.email = email;
            return this;
        }

        public BaseMagicAuthStartProps setFallbackChannel(FallbackVerificationChannel fallbackChannel) {
            this.fallbackChannel = fallbackChannel;
            return this;
        }

        public BaseMagicAuthStartProps setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public BaseMagicAuthStartProps setState(String state) {
            this.state = state;
            return this;
        }

        public BaseMagicAuthStartProps setDeviceIpAddress(String deviceIpAddress) {
            this.deviceIpAddress = deviceIpAddress;
            return this;
        }
        
        public BaseMagicAuthStartProps setOtpConfirmationUrl(String otpConfirmationUrl) {
            this.otpConfirmationUrl = otpConfirmationUrl;
            return this;
        }

        public BaseMagicAuthStartProps setRcsConfirmationUrl(String rcsConfirmationUrl) {
            this.rcsConfirmationUrl = rcsConfirmationUrl;
            return this;
        }
    }

    public static class MagicAuthStartCodeResponse {
        
        @JsonProperty("type")
        public String type;
        
         public String getType() {
         return type;
         }
         public void setType(String type) {
         this.type = type;
         }
    }

    public static class MagicAuthStartMagicResponse {
        @JsonProperty("type")
        public String type;
        
        @JsonProperty("authUrl")
        public String authUrl;
        
        public String getType() {
            return type;
        }
        
        public void setType(String type) {
            this.type = type;
        }
        
        public String getAuthUrl() {
            return authUrl;
        }
        
        public void setAuthUrl(String authUrl) {
            this.authUrl = authUrl;
        }
    }

    /**
     * Return type of startAuth. Unknown JSON properties are ignored, so extra fields in the server
     * reply do not make parsing fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicAuthStartResponse {
        @JsonProperty("type")
        public String type;
        
        @JsonProperty("authUrl")
        public String authUrl;
        
        @JsonProperty("flatAuthUrl")
        public String flatAuthUrl;
        
        @JsonProperty("operatorId")
        public String operatorId;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        
        public String getAuthUrl() { return authUrl; }
        public void setAuthUrl(String authUrl) { this.authUrl = authUrl; }
        
        public String getFlatAuthUrl() { return flatAuthUrl; }
        public void setFlatAuthUrl(String flatAuthUrl) { this.flatAuthUrl = flatAuthUrl; }
        
        public String getOperatorId() { return operatorId; }
        public void setOperatorId(String operatorId) { this.operatorId = operatorId; }
    }

    /**
     * Input for verifyAuth; each non-null field is copied under the same key into the JSON body,
     * and the rest are left out.
     */
    public static class MagicAuthVerifyProps {
        public String code;
        public String phoneNumber;
        public String email;
        public String token;
        public String deviceIpAddress;
        
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        
        public String getPhoneNumber() { return phoneNumber; }
        public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
        
        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }
        
        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }
        
        public String getDeviceIpAddress() { return deviceIpAddress; }
        public void setDeviceIpAddress(String deviceIpAddress) { this.deviceIpAddress = deviceIpAddress; }
    }

    /**
     * Because verified is a primitive boolean, a reply that lacks the field parses as false rather
     * than failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicAuthCheckResponse {
        @JsonProperty("verified")
        public boolean verified;
        
        public boolean isVerified() { return verified; }
        public void setVerified(boolean verified) { this.verified = verified; }
    }

    /**
     * Return type of startServerAuth; the sessionId it carries is what checkServerAuth later sends
     * back.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicAuthStartServerAuthResponse {
        @JsonProperty("sessionId")
        public String sessionId;
        
        @JsonProperty("authUrl")
        public String authUrl;
        
        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        
        public String getAuthUrl() { return authUrl; }
        public void setAuthUrl(String authUrl) { this.authUrl = authUrl; }
    }

    /**
     * Return type of checkServerAuth; as with the other check response, a missing verified field
     * becomes false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MagicAuthCheckServerAuthResponse {
        @JsonProperty("status")
        public String status;
        
        @JsonProperty("verified")
        public boolean verified;
        
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
        
        public boolean isVerified() { return verified; }
        public void setVerified(boolean verified) { this.verified = verified; }
    }

    /**
     * Shared status gate called by every network method after send. Status codes below 400 return
     * with no effect, so the caller goes on to parse the body. At 400 or above the body must be a
     * JSON object; otherwise Jackson's parse exception propagates in place of a MagicAuthError.
     */
    private void handleErrorResponse(java.net.http.HttpResponse<String> response, String operation) throws Exception {
        if (response.statusCode() >= 400) {
            Map<String, Object> errorBody = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
            
            // Pretty path: passes the message together with a details map of code, request_id and,
            // only when the server sent it, details to the DefaultLogger's formatter. Any other
            // logger gets one error line prefixed with the operation name.
            if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
                Map<String, Object> details = new HashMap<>();
                details.put("code", errorBody.get("code"));
                details.put("request_id", errorBody.get("request_id"));
                if (errorBody.containsKey("details")) {
                    details.put("details", errorBody.get("details"));
                }
                ((DefaultLogger) logger).getFormatter().formatError((String) errorBody.get("message"), details);
            } else {
                logger.error(operation + " error: " + errorBody.get("code") + " - " + errorBody.get("message"));
            }
            
            // The whole parsed error map goes into the exception, so callers can read the server's
            // fields from it.
            throw new MagicAuthError(errorBody);
        }
    }

    /**
     * One-step start call. It sends only the non-null props fields and returns the parsed start
     * response, or throws MagicAuthError for any status of 400 or above.
     */
    public MagicAuthStartResponse startAuth(BaseMagicAuthStartProps props) throws Exception {
        // The API key travels in the query string and is URL-encoded as UTF-8, so characters such
        // as '+' or '&' in the key cannot break the query.
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/start?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        Map<String, Object> requestBody = new HashMap<>();
        if (props.phoneNumber != null) requestBody.put("phoneNumber", props.phoneNumber);
        if (props.email != null) requestBody.put("email", props.email);
        // The fallback channel goes out as its enum name, so FallbackVerificationChannel.SMS
        // becomes "SMS".
        if (props.fallbackChannel != null) requestBody.put("fallbackChannel", props.fallbackChannel.toString());
        if (props.redirectUrl != null) requestBody.put("redirectUrl", props.redirectUrl);
        if (props.state != null) requestBody.put("state", props.state);
        if (props.deviceIpAddress != null) requestBody.put("deviceIpAddress", props.deviceIpAddress);
        if (props.otpConfirmationUrl != null) requestBody.put("otpConfirmationUrl", props.otpConfirmationUrl);
        if (props.rcsConfirmationUrl != null) requestBody.put("rcsConfirmationUrl", props.rcsConfirmationUrl);

        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();

        // Blocks the calling thread until the full response body has been read as a string.
        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        handleErrorResponse(response, "startAuth");

        return objectMapper.readValue(response.body(), MagicAuthStartResponse.class);
    }

    /**
     * Starts a server-side session. Only four of the props fields are sent, and the sessionId in
     * the reply is the input that checkServerAuth expects.
     */
    public MagicAuthStartServerAuthResponse startServerAuth(BaseMagicAuthStartProps props) throws Exception {
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/start-server-auth?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        Map<String, Object> requestBody = new HashMap<>();
        if (props.phoneNumber != null) requestBody.put("phoneNumber", props.phoneNumber);
        if (props.email != null) requestBody.put("email", props.email);
        if (props.state != null) requestBody.put("state", props.state);
        if (props.deviceIpAddress != null) requestBody.put("deviceIpAddress", props.deviceIpAddress);

        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();

        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        handleErrorResponse(response, "startServerAuth");

        return objectMapper.readValue(response.body(), MagicAuthStartServerAuthResponse.class);
    }

    /**
     * Verifies a code or token and returns the parsed check result; the body holds only the props
     * fields that are non-null.
     */
    public MagicAuthCheckResponse verifyAuth(MagicAuthVerifyProps props) throws Exception {
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/verify?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        Map<String, Object> requestBody = new HashMap<>();
        if (props.code != null) requestBody.put("code", props.code);
        if (props.phoneNumber != null) requestBody.put("phoneNumber", props.phoneNumber);
        if (props.email != null) requestBody.put("email", props.email);
        if (props.token != null) requestBody.put("token", props.token);
        if (props.deviceIpAddress != null) requestBody.put("deviceIpAddress", props.deviceIpAddress);

        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();

        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        // The metric is reported only for exactly 200, before the error check, and with an empty
        // session id; a 201 reply, for example, passes handleErrorResponse but reports nothing.
        if (response.statusCode() == 200) {
            reportMagicAuthMetric("", "magic-auth:verify");
        }
        
        handleErrorResponse(response, "verifyAuth");

        return objectMapper.readValue(response.body(), MagicAuthCheckResponse.class);
    }

    /**
     * Polls the server-auth session by its id. A null sessionId is still put into the map and so
     * is sent as a JSON null.
     */
    public MagicAuthCheckServerAuthResponse checkServerAuth(String sessionId) throws Exception {
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/check-server-auth?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("sessionId", sessionId);

        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();

        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        handleErrorResponse(response, "checkServerAuth");

        return objectMapper.readValue(response.body(), MagicAuthCheckServerAuthResponse.class);
    }

    /**
     * v2 prepare step. It validates the use case, POSTs a body with a fresh nonce and returns
     * either PrepareResponse or, for an ineligible 422 reply, PrepareNotEligibleResponse, which is
     * why the declared type is Object and callers must check the runtime class. When both PLMN
     * parts are present it also replaces the tracked session.
     */
    public Object prepare(MagicAuthDtos.PrepareRequest props) throws Exception {
        if (props.getUseCase() == null) {
            throw new MagicAuthError(
                MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                400,
                "use_case is required"
            );
        }
        
        // VERIFY_PHONE_NUMBER needs a non-empty phone number. Use cases other than the two checked
        // here pass validation with no further requirement.
        if (props.getUseCase() == MagicAuthDtos.UseCase.VERIFY_PHONE_NUMBER) {
            if (props.getPhoneNumber() == null || props.getPhoneNumber().isEmpty()) {
                throw new MagicAuthError(
                    MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                    400,
                    "phone_number is required for VerifyPhoneNumber use case"
                );
            }
        } else if (props.getUseCase() == MagicAuthDtos.UseCase.GET_PHONE_NUMBER) {
            // For GetPhoneNumber: need either phone_number OR plmn
            if ((props.getPhoneNumber() == null || props.getPhoneNumber().isEmpty()) &&
                (props.getPlmn() == null || props.getPlmn().getMcc() == null || props.getPlmn().getMnc() == null)) {
                // Reached only when the phone is null or empty and the PLMN is absent or lacks mcc
                // or mnc; for example, a phone of "" with mcc "x" and mnc null throws here.
                throw new MagicAuthError(
                    MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                    400,
                    "Either phone_number or plmn (mcc and mnc) is required for GetPhoneNumber use case"
                );
            }
        }
        
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/v2/auth/prepare?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        // A random UUID string is 36 characters including 4 hyphens, so the nonce is 32
        // hexadecimal characters, and it differs on every call.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("use_case", props.getUseCase().getValue());
        requestBody.put("nonce", nonce);
        requestBody.put("id", AGGREGATOR_ID);
        
        // An empty phone number is dropped here as well as a null one, which matches the emptiness
        // test in the validation above.
        if (props.getPhoneNumber() != null && !props.getPhoneNumber().isEmpty()) {
            requestBody.put("phone_number", props.getPhoneNumber());
        }
        
        // The plmn object is sent whenever one is given, even when mcc or mnc is null; such
        // entries go out as JSON nulls.
        if (props.getPlmn() != null) {
            Map<String, String> plmn = new HashMap<>();
            plmn.put("mcc", props.getPlmn().getMcc());
            plmn.put("mnc", props.getPlmn().getMnc());
            requestBody.put("plmn", plmn);
        }
        
        // Consent fields are copied as they are, so any null among them is serialized as a JSON
        // null.
        if (props.getConsentData() != null) {
            Map<String, String> consent = new HashMap<>();
            consent.put("consent_text", props.getConsentData().getConsentText());
            consent.put("policy_link", props.getConsentData().getPolicyLink());
            consent.put("policy_text", props.getConsentData().getPolicyText());
            requestBody.put("consent_data", consent);
        }
        
        // Add client_info if provided
        if (props.getClientInfo() != null) {
            // Null user agent or platform values are replaced with "unknown" rather than left out,
            // so client_info always carries both keys.
            Map<String, String> clientInfo = new HashMap<>();
            clientInfo.put("user_agent",
                props.getClientInfo().getUserAgent() != null ? 
                    props.getClientInfo().getUserAgent() : "unknown");
            clientInfo.put("platform", 
                props.getClientInfo().getPlatform() != null ? 
                    props.getClientInfo().getPlatform() : "unknown");
            requestBody.put("client_info", clientInfo);
        }

        // Taken before the pretty logging, so the reported duration also includes the time spent
        // formatting and printing the request block.
        long startTime = System.currentTimeMillis();

        // Print PREPARE request
        if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
            System.out.println("");
            System.out.println("========== " + "PREPARE REQUEST" + " ==========");
            Map<String, Object> reqLog = new HashMap<>();
            reqLog.put("method", "POST");
            // The URL always contains '?' because it is built with "?apikey=", so this cut never
            // fails, and it keeps the API key out of the printed output.
            reqLog.put("url", url.substring(0, url.indexOf('?'))); // Remove apikey
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            reqLog.put("headers", headers);
            reqLog.put("body", requestBody);
            String jsonOutput = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(reqLog);
            // The split handles \r\n, \n or a lone \r, so each JSON line is printed on its own
            // regardless of the line separator the printer uses.
            for (String line : jsonOutput.split("\\r?\\n|\\r")) {
                System.out.println(line);
            }
            System.out.println("===============================================");
            
            Map<String, Object> details = new HashMap<>();
            details.put("use_case", props.getUseCase());
            if (props.getPlmn() != null) {
                details.put("plmn", props.getPlmn().getMcc() + "/" + props.getPlmn().getMnc());
            }
            // body_size counts characters of the compact JSON, not bytes; a body serialized as
            // {"a":"b"} gives 9.
            details.put("body_size", objectMapper.writeValueAsString(requestBody).length());
            ((DefaultLogger) logger).getFormatter().formatRequest("POST", "/magic-auth/v2/auth/prepare", details);
        } else {
            logger.debug("Prepare request: " + props.getUseCase());
        }

        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", "Glide-Java-SDK/3.1.0")
                .header("Accept", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();
        
        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        // A 422 reply is treated as a normal result only when its JSON has eligible set to Boolean
        // false; any other 422 falls through to handleErrorResponse and throws.
        if (response.statusCode() == 422) {
            Map<String, Object> responseBody = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
            if (responseBody.containsKey("eligible") && Boolean.FALSE.equals(responseBody.get("eligible"))) {
                // The body is parsed a second time, now into the typed not-eligible response; in
                // this case the session tracking and the response logging below are skipped.
                return objectMapper.readValue(response.body(), MagicAuthDtos.PrepareNotEligibleResponse.class);
            }
        }
        
        handleErrorResponse(response, "prepare");

        // Reached only for status codes below 400, because handleErrorResponse has already thrown
        // for everything else.
        MagicAuthDtos.PrepareResponse prepareResponse = objectMapper.readValue(response.body(), MagicAuthDtos.PrepareResponse.class);
        
        // Session tracking depends on the request's PLMN, not on the reply. A prepare call without
        // a complete PLMN leaves any previously tracked session as it was.
        if (props.getPlmn() != null) {
            String mcc = props.getPlmn().getMcc();
            String mnc = props.getPlmn().getMnc();
            
            if (mcc != null && mnc != null) {
                // Replaces any earlier session object. The session key stays unset when the reply
                // has no session, but the status is always marked "active".
                magicAuthSession = new MagicAuthDtos.MagicAuthSession();
                if (prepareResponse.getSession() != null) {
                    magicAuthSession.setAggregatorSessionKey(prepareResponse.getSession().getSessionKey());
                }
                magicAuthSession.setStatus("active");
            }
        }
        

        if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
            System.out.println("");
            System.out.println("========== " + "PREPARE RESPONSE" + " ==========");
            String responseJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(prepareResponse);
            for (String line : responseJson.split("\\r?\\n|\\r")) {
                System.out.println(line);
            }
            System.out.println("===============================================");
            
            Map<String, Object> details = new HashMap<>();
            // Only the session key and the elapsed milliseconds go to the formatter; the full
            // response has already been printed above.
            if (prepareResponse.getSession() != null && prepareResponse.getSession().getSessionKey() != null) {
                details.put("session_key", prepareResponse.getSession().getSessionKey());
            }
            details.put("duration", System.currentTimeMillis() - startTime);
            ((DefaultLogger) logger).getFormatter().formatResponse(200, details);
        } else {
            logger.debug("Prepare response: strategy=" + prepareResponse.getAuthenticationStrategy());
        }
        
        return prepareResponse;
    }
    
    /**
     * v2 step after prepare: sends the session and credential together and returns the
     * verification result. A metric tagged with the session's key is reported only after the reply
     * has parsed successfully.
     */
    public MagicAuthDtos.VerifyPhoneNumberResponse verifyPhoneNumber(MagicAuthDtos.VerifyPhoneNumberRequest props) throws Exception {
        // Both inputs must be non-null before any network call is made; an empty credential string
        // still passes this check.
        if (props.getCredential() == null || props.getSession() == null) {
            throw new MagicAuthError(
                MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                400,
                "credential and session are required"
            );
        }
        
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/v2/auth/verify-phone-number?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        // The session object is placed in the map as it is, so Jackson serializes its properties
        // as a nested JSON object.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("session", props.getSession());
        requestBody.put("credential", props.getCredential());
        
        long startTime = System.currentTimeMillis();
        String useCase = "VerifyPhoneNumber";
        
        if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
            System.out.println("");
            System.out.println("========== " + "VERIFY REQUEST" + " ==========");
            Map<String, Object> reqLog = new HashMap<>();
            reqLog.put("method", "POST");
            reqLog.put("url", url.substring(0, url.indexOf('?'))); // Remove apikey
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            reqLog.put("headers", headers);
            
            // Truncate credential in logs for verify/process requests
            Map<String, Object> bodyLog = new HashMap<>();
            // Credentials longer than 50 characters are cut to their first 50 plus a marker; an
            // 80-character credential prints 50 characters followed by "...[TRUNCATED]", while one
            // of exactly 50 prints whole.
            if (requestBody.containsKey("credential")) {
                String cred = String.valueOf(requestBody.get("credential"));
                bodyLog.put("credential", cred.length() > 50 ? cred.substring(0, 50) + "...[TRUNCATED]" : cred);
            }
            // Copy other fields (session)
            bodyLog.put("session", objectMapper.convertValue(requestBody.get("session"), Map.class));
            reqLog.put("body", bodyLog);
            
            String jsonOutput = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(reqLog);
            for (String line : jsonOutput.split("\\r?\\n|\\r")) {
                System.out.println(line);
            }
            System.out.println("===============================================");
            
            Map<String, Object> details = new HashMap<>();
            details.put("use_case", useCase);
            // body_size measures the full, untruncated body, so it can exceed the size of what was
            // printed.
            details.put("body_size", objectMapper.writeValueAsString(requestBody).length());
            ((DefaultLogger) logger).getFormatter().formatRequest("POST", "/magic-auth/v2/auth/verify-phone-number", details);
        } else {
            logger.debug("Process request: " + useCase);
        }
        
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", "Glide-Java-SDK/3.1.0")
                .header("Accept", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();
    
        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        // Error output for this call is labelled "processCredential", not with the method's own
        // name.
        handleErrorResponse(response, "processCredential");

        MagicAuthDtos.VerifyPhoneNumberResponse result = objectMapper.readValue(response.body(), MagicAuthDtos.VerifyPhoneNumberResponse.class);

        if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
            System.out.println("");
            System.out.println("========== " + "VERIFY RESPONSE" + " ==========");
            String responseJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
            for (String line : responseJson.split("\\r?\\n|\\r")) {
                System.out.println(line);
            }
            System.out.println("===============================================");
            
            Map<String, Object> details = new HashMap<>();
            if (result.getPhoneNumber() != null) details.put("phone_number", result.getPhoneNumber());
            details.put("verified", result.isVerified());
            details.put("duration", System.currentTimeMillis() - startTime);
            ((DefaultLogger) logger).getFormatter().formatResponse(200, details);
        } else {
            logger.debug("Verify response: verified=" + result.isVerified() + ", phone=" + result.getPhoneNumber());
        }

        // The metric uses the session key from the request, not from the reply, so it is reported
        // even when the reply carries no session data.
        String sessionId = props.getSession().getSessionKey();
        reportMagicAuthMetric(sessionId, "magic-auth:verify-phone-number");

        return result;
    }
    
    /**
     * Mirrors verifyPhoneNumber but calls the get-phone-number endpoint and returns the phone
     * number resolved by the server; it has the same null checks, credential truncation and metric
     * reporting.
     */
    public MagicAuthDtos.GetPhoneNumberResponse getPhoneNumber(MagicAuthDtos.GetPhoneNumberRequest props) throws Exception {
        if (props.getCredential() == null || props.getSession() == null) {
            throw new MagicAuthError(
                MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                400,
                "credential and session are required"
            );
        }
        
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/v2/auth/get-phone-number?apikey=" + 
                     java.net.URLEncoder.encode(settings.getApiKey(), java.nio.charset.StandardCharsets.UTF_8.toString());
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("session", props.getSession());
        requestBody.put("credential", props.getCredential());
        
        long startTime = System.currentTimeMillis();
        
        // Same print path as in verifyPhoneNumber: the URL is shown without its query, and
        // credentials over 50 characters are truncated before printing.
        if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
            System.out.println("");
            System.out.println("========== " + "GET PHONE NUMBER REQUEST" + " ==========");
            Map<String, Object> reqLog = new HashMap<>();
            reqLog.put("method", "POST");
            reqLog.put("url", url.substring(0, url.indexOf('?'))); // Remove apikey
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            reqLog.put("headers", headers);
            
            // Truncate credential in logs for process requests
            Map<String, Object> bodyLog = new HashMap<>();
            if (requestBody.containsKey("credential")) {
                String cred = String.valueOf(requestBody.get("credential"));
                bodyLog.put("credential", cred.length() > 50 ? cred.substring(0, 50) + "...[TRUNCATED]" : cred);
            }
            // Copy other fields (session)
            bodyLog.put("session", objectMapper.convertValue(requestBody.get("session"), Map.class));
            reqLog.put("body", bodyLog);
            
            String jsonOutput = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(reqLog);
            for (String line : jsonOutput.split("\\r?\\n|\\r")) {
                System.out.println(line);
            }
            System.out.println("===============================================");
            
            Map<String, Object> details = new HashMap<>();
            details.put("use_case", "GetPhoneNumber");
            details.put("body_size", objectMapper.writeValueAsString(requestBody).length());
            ((DefaultLogger) logger).getFormatter().formatRequest("POST", "/magic-auth/v2/auth/get-phone-number", details);
        } else {
            logger.debug("Get phone number request");
        }
        
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", "Glide-Java-SDK/3.1.0")
                .header("Accept", "application/json")
                
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
                .build();
        
        java.net.http.HttpResponse<String> response = httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        
        // Errors here are labelled with the method's own name, unlike verifyPhoneNumber.
        handleErrorResponse(response, "getPhoneNumber");
        
        MagicAuthDtos.GetPhoneNumberResponse result = objectMapper.readValue(response.body(), MagicAuthDtos.GetPhoneNumberResponse.class);
        
        // Logging
        if (logger.getLogFormat() == LogFormat.PRETTY && logger instanceof DefaultLogger) {
            System.out.println("");
            System.out.println("========== " + "GET PHONE NUMBER RESPONSE" + " ==========");
            String responseJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
            for (String line : responseJson.split("\\r?\\n|\\r")) {
                System.out.println(line);
            }
            System.out.println("===============================================");
            
            Map<String, Object> details = new HashMap<>();
            // The phone number is added to the details only when the reply contains one, while the
            // duration is always added.
            if (result.getPhoneNumber() != null) details.put("phone_number", result.getPhoneNumber());
            details.put("duration", System.currentTimeMillis() - startTime);
            ((DefaultLogger) logger).getFormatter().formatResponse(200, details);
        } else {
            logger.debug("Get phone number response: phone=" + result.getPhoneNumber());
        }
        
        String sessionId = props.getSession().getSessionKey();
        // As in verifyPhoneNumber, this runs only after the request, error check, parsing and
        // logging have all completed without throwing.
        reportMagicAuthMetric(sessionId, "magic-auth:get-phone-number");
        
        return result;
    }

    /**
     * Returns null until prepare has run with a complete PLMN or setMagicAuthSession has been
     * called, and again after clearMagicAuthSession.
     */
    public MagicAuthDtos.MagicAuthSession getMagicAuthSession() {
        return magicAuthSession;
    }

    /**
     * Overwrites whatever prepare stored; passing null has the same effect as
     * clearMagicAuthSession.
     */
    public void setMagicAuthSession(MagicAuthDtos.MagicAuthSession session) {
        this.magicAuthSession = session;
    }

    public void clearMagicAuthSession() {
        this.magicAuthSession = null;
    }

    /**
     * Overload for callers that have no operator value; it passes null for the operator.
     */
    private void reportMagicAuthMetric(String sessionId, String metricName) {
        reportMagicAuthMetric(sessionId, metricName, null);
    }

    private void reportMagicAuthMetric(String sessionId, String metricName, String operator) {
        // Each report carries the current time, the given session id and metric name, the fixed
        // category "magic-auth" and the configured API key.
        Utils.reportMetric(new Utils.MetricInfo(
            new java.util.Date(),
            sessionId,
            metricName,
            "magic-auth",
            settings.getApiKey(),
            operator
        ));
    }
}
