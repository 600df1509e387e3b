/*
 * Static helpers for the SDK's HTTP traffic and metrics: exception types that carry an
 * HttpURLConnection and its body, a phone-number normalizer, form encoding of string maps, and
 * fetchX, a blocking request over HttpURLConnection that returns the body text. reportMetric
 * builds a JSON report, posts it through fetchX to a URL read from the environment, and retries
 * with growing pauses. It returns either the server's body or a failure message rather than
 * throwing.
 */
package com.mivetix;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class Utils {

    public static class HTTPResponseError extends Exception {
        private final HttpURLConnection response;

        /**
         * getResponseCode and getResponseMessage can throw IOException while the message is built,
         * hence the throws clause; the connection is kept so callers can read its headers or
         * streams later.
         */
        public HTTPResponseError(HttpURLConnection response) throws IOException {
            super("HTTP Error Response: " + response.getResponseCode() + " " + response.getResponseMessage());
            this.response = response;
        }

        public HttpURLConnection getResponse() {
            return response;
        }
    }

    public static class InsufficientSessionError extends Exception {
        private final Integer have;
        private final Integer need;

        public InsufficientSessionError(Integer have, Integer need, String message) {
            // A null message falls back to the default text; have and need may be null.
            super(message != null ? message : "Session is required for this request");
            this.have = have;
            this.need = need;
        }

        public Integer getHave() {
            return have;
        }

        public Integer getNeed() {
            return need;
        }
    }

    public static String formatPhoneNumber(String phoneNumber) {
        // Keeps only ASCII digits and adds a leading plus; e.g. "(555) 123-4567" becomes
        // "+5551234567" and "" becomes "+". A null input throws NullPointerException.
        return "+" + phoneNumber.replaceAll("[^0-9]", "");
    }

    public static class FetchError extends Exception {
        private final HttpURLConnection response;
        private final String data;

        public FetchError(HttpURLConnection response, String data) throws IOException {
            super("Fetch Error: " + response.getResponseCode() + " " + response.getResponseMessage());
            this.response = response;
            this.data = data;
        }

        public HttpURLConnection getResponse() {
            return response;
        }

        public String getData() {
            return data;
        }
    }

    public static class FetchXInput {
        private final String method;
        private final Map<String, String> headers;
        private final String body;

        public FetchXInput(String method, Map<String, String> headers, String body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String getMethod() {
            return method;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public String getBody() {
            return body;
        }
    }

    public static class FetchXResponse {
        private final String data;
        private final boolean ok;

        public FetchXResponse(String data, boolean ok) {
            this.data = data;
            this.ok = ok;
        }

        public String json() {
            return data;
        }

        public String text() {
            return data;
        }

        public boolean isOk() {
            return ok;
        }
    }

    public static String urlEncodeMap(Map<String, String> map) {
        return map.entrySet().stream()
                .map(entry -> {
                    try {
                        // Only values are form-encoded; e.g. {q="a b&c"} gives "q=a+b%26c". Keys
                        // go in as-is, and pairs follow the map's iteration order. A null value
                        // makes URLEncoder throw, which is rethrown unchecked because the lambda
                        // cannot throw checked exceptions.
                        return entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.joining("&"));
    }

    /**
     * input and its header map must be non-null. Every exception, including FetchError below,
     * reaches the final catch and leaves as a RuntimeException wrapping the cause.
     */
    public static FetchXResponse fetchX(String urlString, FetchXInput input) {
        try {
            URL url = URI.create(urlString).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod(input.getMethod());
            for (Map.Entry<String, String> entry : input.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // A body, when present, is written as UTF-8 before the status is read; with a null
            // body nothing is written.
            if (input.getBody() != null) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] inputAsBytes = input.getBody().getBytes("utf-8");
                    os.write(inputAsBytes, 0, inputAsBytes.length);
                }
            }

            // getResponseCode sends the request and blocks until the reply arrives.
            int statusCode = connection.getResponseCode();
            BufferedReader reader;
            // For status 400 and above the body is on the error stream, since getInputStream
            // throws for such responses instead of returning the body.
            if (statusCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            // Lines are rejoined with \n, so CRLF endings become \n and any trailing newline is
            // dropped.
            String data = reader.lines().collect(Collectors.joining("\n"));
            if (statusCode >= 400) {
                // Callers therefore see error statuses as a RuntimeException whose cause is a
                // FetchError holding the connection and body text.
                throw new FetchError(connection, data);
            }

            return new FetchXResponse(data, statusCode < 400);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class MetricInfo {
        private final Date timestamp;
        private final String sessionId;
        private final String metricName;
        private final String api;
        private final String clientId;
        private final String operator;

        public MetricInfo(Date timestamp, String sessionId, String metricName, String api, String clientId, String operator) {
            this.timestamp = timestamp;
            this.sessionId = sessionId;
            this.metricName = metricName;
            this.api = api;
            this.clientId = clientId;
            this.operator = operator;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getMetricName() {
            return metricName;
        }

        public String getApi() {
            return api;
        }

        public String getClientId() {
            return clientId;
        }

        public String getOperator() {
            return operator;
        }
    }

    /**
     * The timestamp must be non-null, since toInstant is called on it.
     */
    public static String reportMetric(MetricInfo report) {
        // Instant.toString gives ISO-8601 text in UTC, ending in Z.
        // Built as a JSON node, so values are escaped and a null field is sent as JSON null.
        String reportToServer = JsonNodeFactory.instance.objectNode()
                .put("sessionId", report.getSessionId()).put("metricName", report.getMetricName())
                .put("timestamp", report.getTimestamp().toInstant().toString())
                .put("api", report.getApi()).put("clientId", report.getClientId())
                .put("operator", report.getOperator()).toString();

        // The target URL comes only from the report_metric_url process environment variable, not
        // from dotenv; when it is unset nothing is sent.
        String url = System.getenv("report_metric_url");
        if (url == null) {
            System.err.println("missing process env report_metric_url");
            return "Failed to report metric";
        }

        int maxRetries = 3;
        // Up to three POST attempts. fetchX throws for network failures and for status 400 or
        // above, so those land in the catch branch, which logs and moves on to the next attempt.
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                FetchXInput input = new FetchXInput("POST", Map.of("Content-Type", "application/json"), reportToServer);
                FetchXResponse res = fetchX(url, input);
                if (res.isOk()) {
                    return res.json();
                } else {
                    System.err.printf("Failed to report to metric server. Attempt: %d. Response: %s. Report data: %s%n",
                            attempt + 1, res.text(), reportToServer);
                }
            } catch (Exception e) {
                System.err.printf("Error reporting to metric server (attempt %d): %s. Error: %s%n",
                        attempt + 1, reportToServer, e.getMessage());
            }

            // Waits 2^(attempt+1) seconds between attempts: 2 s after the first, 4 s after the
            // second and none after the third, so a full failure sleeps about 6 s in total.
            if (attempt < maxRetries - 1) {
                try {
                    TimeUnit.SECONDS.sleep((long) Math.pow(2, attempt + 1));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, and gives up at
                    // once without further attempts.
                    Thread.currentThread().interrupt();
                    return "Failed to report metric after multiple attempts";
                }
            }
        }

        // Send failures surface only through the returned text and stderr; they are never thrown
        // to the caller.
        return "Failed to report metric after multiple attempts";
    }
}
