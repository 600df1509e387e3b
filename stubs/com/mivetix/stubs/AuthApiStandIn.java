/*
 * Runs a local HTTP server that answers the paths MagicAuthClient and Utils.reportMetric call. It
 * keeps one-time codes, link tokens, server-auth sessions and prepared sessions in concurrent maps
 * for the life of the server. handle serves /magic-auth/link and /metric without a key check. For
 * other paths it refuses methods other than POST and a wrong apikey query value, parses the JSON
 * body, and hands it to route. route either sends its own error answer and returns null, or
 * returns a map that is written as a 200 JSON answer. An exception during handling becomes a 400
 * BAD_REQUEST, and error bodies carry code, message, status and request_id.
 */
package com.mivetix.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the remote Magic Auth API and the metric server, which can't be had here. Not part
 * of the library: it listens on 127.0.0.1 so that every call of MagicAuthClient and
 * Utils.reportMetric runs on this machine, answering from what was sent.
 *
 * Rule for prepare: a phone number is served when it starts with "+1"; without a phone number, a
 * plmn is served when its mcc is "310". Anything else gets 422 with eligible false.
 * A credential stands in for the device's answer: it is the device's phone number.
 * One-time codes are printed to this console in place of the SMS or email.
 *
 * Run: java ... com.mivetix.stubs.AuthApiStandIn [port (8085)] [accepted api key (test-key)]
 */
public class AuthApiStandIn {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final SecureRandom random = new SecureRandom();

    private final String apiKey;
    private final String baseUrl;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> serverSessions = new ConcurrentHashMap<>();
    private final Map<String, String> preparedSessions = new ConcurrentHashMap<>();
    private final AtomicInteger metricCount = new AtomicInteger();

    private AuthApiStandIn(String apiKey, int port) {
        this.apiKey = apiKey;
        this.baseUrl = "http://127.0.0.1:" + port;
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free one (see getAddress()).
     */
    public static HttpServer start(int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AuthApiStandIn api = new AuthApiStandIn(apiKey, server.getAddress().getPort());
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, args.length > 1 ? args[1] : "test-key");
        System.out.println("Stand-in API and metric server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/magic-auth/link")) {
                // The page a user opens from an authUrl; it completes a server-side session.
                if (query.containsKey("session")) {
                    serverSessions.replace(query.get("session"), true);
                }
                send(exchange, 200, "Verified. You can close this page.", "text/plain");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/metric")) {
                System.out.println("metric #" + metricCount.incrementAndGet() + ": " + body);
                send(exchange, 200, body, "application/json");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "METHOD_NOT_ALLOWED", "Use POST");
                return;
            }
            if (!apiKey.equals(query.get("apikey"))) {
                sendError(exchange, 401, "UNAUTHORIZED", "Invalid API key");
                return;
            }
            Map<String, Object> request = body.isBlank() ? new HashMap<>()
                    : objectMapper.readValue(body, new TypeReference<Map<String, Object>>() {});
            Map<String, Object> answer = route(exchange, path, request);
            if (answer != null) {
                send(exchange, 200, objectMapper.writeValueAsString(answer), "application/json");
            }
        } catch (Exception e) {
            sendError(exchange, 400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns the answer, or null when an error was already sent.
     */
    private Map<String, Object> route(HttpExchange exchange, String path, Map<String, Object> request) throws IOException {
        String phoneNumber = (String) request.get("phoneNumber");
        String email = (String) request.get("email");
        Map<String, Object> answer = new HashMap<>();
        switch (path) {
            case "/magic-auth/start": {
                if (phoneNumber == null && email == null) {
                    sendError(exchange, 400, "MISSING_PARAMETERS", "phoneNumber or email is required");
                    return null;
                }
                String channel = (String) request.get("fallbackChannel");
                if (phoneNumber != null && (channel == null || channel.equals("NO_FALLBACK"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer.put("type", "MAGIC");
                    answer.put("authUrl", baseUrl + "/magic-auth/link?token=" + token);
                } else {
                    String code = String.format("%06d", random.nextInt(1_000_000));
                    String to = phoneNumber != null ? phoneNumber : email;
                    codes.put(to, code);
                    String type = phoneNumber != null ? channel : "EMAIL";
                    System.out.println("[" + type + " to " + to + "] Your code is " + code);
                    answer.put("type", type);
                }
                return answer;
            }
            case "/magic-auth/verify": {
                String code = (String) request.get("code");
                String to = phoneNumber != null ? phoneNumber : email;
                boolean byCode = code != null && to != null && codes.remove(to, code);
                String token = (String) request.get("token");
                answer.put("verified", byCode || (token != null && tokens.remove(token)));
                return answer;
            }
            case "/magic-auth/start-server-auth": {
                String sessionId = UUID.randomUUID().toString();
                serverSessions.put(sessionId, false);
                answer.put("sessionId", sessionId);
                answer.put("authUrl", baseUrl + "/magic-auth/link?session=" + sessionId);
                return answer;
            }
            case "/magic-auth/check-server-auth": {
                Boolean done = serverSessions.get(String.valueOf(request.get("sessionId")));
                if (done == null) {
                    sendError(exchange, 404, "SESSION_NOT_FOUND", "Unknown sessionId");
                    return null;
                }
                answer.put("status", done ? "COMPLETED" : "PENDING");
                answer.put("verified", done);
                return answer;
            }
            case "/magic-auth/v2/auth/prepare":
                return prepare(exchange, request);
            case "/magic-auth/v2/auth/verify-phone-number":
            case "/magic-auth/v2/auth/get-phone-number": {
                Object session = request.get("session");
                Object sessionKey = session instanceof Map ? ((Map<?, ?>) session).get("session_key") : null;
                String credential = (String) request.get("credential");
                if (sessionKey == null || credential == null) {
                    sendError(exchange, 400, "MISSING_PARAMETERS", "session and credential are required");
                    return null;
                }
                if (!preparedSessions.containsKey(sessionKey)) {
                    sendError(exchange, 404, "SESSION_NOT_FOUND", "Unknown session");
                    return null;
                }
                answer.put("phone_number", credential);
                if (path.endsWith("verify-phone-number")) {
                    answer.put("verified", credential.equals(preparedSessions.get(sessionKey)));
                }
                return answer;
            }
            default:
                sendError(exchange, 404, "NOT_FOUND", "No endpoint " + path);
                return null;
        }
    }

    private Map<String, Object> prepare(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Object useCase = request.get("use_case");
        String phoneNumber = (String) request.get("phone_number");
        Map<?, ?> plmn = (Map<?, ?>) request.get("plmn");
        boolean plmnGiven = plmn != null && plmn.get("mcc") != null && plmn.get("mnc") != null;
        if (!"VerifyPhoneNumber".equals(useCase) && !"GetPhoneNumber".equals(useCase)) {
            sendError(exchange, 400, "MISSING_PARAMETERS", "use_case must be VerifyPhoneNumber or GetPhoneNumber");
            return null;
        }
        if (phoneNumber == null && ("VerifyPhoneNumber".equals(useCase) || !plmnGiven)) {
            sendError(exchange, 400, "MISSING_PARAMETERS", "phone_number (or plmn for GetPhoneNumber) is required");
            return null;
        }
        boolean served = phoneNumber != null ? phoneNumber.startsWith("+1") : "310".equals(plmn.get("mcc"));
        if (!served) {
            String reason = phoneNumber != null ? "Carrier not supported for " + phoneNumber : "Network not supported";
            Map<String, Object> notEligible = errorBody(422, "CARRIER_NOT_ELIGIBLE", reason);
            notEligible.put("eligible", false);
            notEligible.put("reason", reason);
            send(exchange, 422, objectMapper.writeValueAsString(notEligible), "application/json");
            return null;
        }
        Map<String, Object> answer = new HashMap<>();
        String sessionKey = UUID.randomUUID().toString();
        preparedSessions.put(sessionKey, phoneNumber != null ? phoneNumber : "");
        answer.put("authentication_strategy", "ts43");
        answer.put("session", Map.of("session_key", sessionKey));
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static Map<String, Object> errorBody(int status, String code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("status", status);
        error.put("request_id", UUID.randomUUID().toString());
        return error;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, objectMapper.writeValueAsString(errorBody(status, code, message)), "application/json");
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
