/*
 * Holds the settings a GlideClient is built from. GlideSdkSettings fixes the API key and the
 * Internal URL pair at construction, while the log level, format and logger can be set afterwards.
 * The tests expect GlideClient to refuse a settings object built with no key.
 */
package com.mivetix;

public class Types {

    /**
     * Settings for GlideClient. Every field left unset is null; GlideClient then fills it from
     * the GLIDE_* variables or its defaults.
     */
    public static class GlideSdkSettings {
        private final String apiKey;
        private final Internal internal;
        private String logLevel;
        private String logFormat;
        private Object logger;

        /**
         * Leaves apiKey and internal null, so every value must come from elsewhere; the tests use
         * this form to check that a missing key is refused.
         */
        public GlideSdkSettings() {
            this(null, null);
        }

        public GlideSdkSettings(String apiKey) {
            this(apiKey, null);
        }

        public GlideSdkSettings(String apiKey, Internal internal) {
            this.apiKey = apiKey;
            this.internal = internal;
        }

        public String getApiKey() {
            return apiKey;
        }

        public Internal getInternal() {
            return internal;
        }

        public String getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(String logLevel) {
            this.logLevel = logLevel;
        }

        public String getLogFormat() {
            return logFormat;
        }

        public void setLogFormat(String logFormat) {
            this.logFormat = logFormat;
        }

        /**
         * A com.mivetix.logging.Logger to use in place of the DefaultLogger.
         */
        public Object getLogger() {
            return logger;
        }

        public void setLogger(Object logger) {
            this.logger = logger;
        }

        /**
         * The tests pass null for authBaseUrl and a local address for apiBaseUrl, and their
         * MagicAuthClient requests then reach that address.
         */
        public static class Internal {
            private final String authBaseUrl;
            private final String apiBaseUrl;

            public Internal(String authBaseUrl, String apiBaseUrl) {
                this.authBaseUrl = authBaseUrl;
                this.apiBaseUrl = apiBaseUrl;
            }

            public String getAuthBaseUrl() {
                return authBaseUrl;
            }

            public String getApiBaseUrl() {
                return apiBaseUrl;
            }
        }
    }
}
