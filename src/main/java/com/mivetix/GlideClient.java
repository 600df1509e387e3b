/*
 * Builds the SDK entry point: the main constructor merges caller settings with values from a .env
 * file or the environment and then built-in defaults, checks the API key and API base URL, and
 * picks a caller-supplied logger or builds a DefaultLogger from level and format settings. It
 * creates the MagicAuthClient last, with the merged settings and that logger. The two shorter
 * constructors delegate to the main one, so every instance is built along the same path.
 */
package com.mivetix;

import com.mivetix.logging.DefaultLogger;
import com.mivetix.logging.LogFormat;
import com.mivetix.logging.LogLevel;
import com.mivetix.logging.Logger;
import com.mivetix.services.MagicAuthClient;

import io.github.cdimascio.dotenv.Dotenv;

public class GlideClient {
    private final Types.GlideSdkSettings settings;
    public final MagicAuthClient magicAuth;
    private final Logger logger;

    public GlideClient(Types.GlideSdkSettings settings) {
        // ignoreIfMissing lets construction go ahead without a .env file; dotenv-java lookups then
        // fall back to system environment variables.
        Dotenv dotenv = Dotenv.configure().ignoreIfMissing().load();

        // The default API key is empty, so the check below throws unless the caller or
        // GLIDE_API_KEY supplies a key.
        Types.GlideSdkSettings defaults = new Types.GlideSdkSettings(
                "",
                new Types.GlideSdkSettings.Internal(
                        "https://auth.sdk.example",
                        "https://api.sdk.example"
                )
        );

        this.settings = mergeSettings(dotenv, defaults, settings);

        String apiKey = this.settings.getApiKey();
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("apiKey is required");
        }

        String apiBaseUrl = this.settings.getInternal().getApiBaseUrl();
        // The default base URL is non-empty, so this fails only when a chosen source yields an
        // empty value, such as GLIDE_API_BASE_URL set to an empty string.
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            throw new IllegalArgumentException("internal.apiBaseUrl is unset");
        }

        // Initialize logger - check for custom logger first
        if (this.settings.getLogger() != null && this.settings.getLogger() instanceof Logger) {
            this.logger = (Logger) this.settings.getLogger();
        } else {
            // Check for log level in settings or environment
            String logLevelStr = this.settings.getLogLevel();
            if (logLevelStr == null) {
                // Level precedence: the settings value, then GLIDE_LOG_LEVEL, then DEBUG if
                // GLIDE_DEBUG is exactly "true", otherwise INFO; e.g. GLIDE_DEBUG=TRUE yields INFO
                // because equals is case-sensitive.
                logLevelStr = dotenv.get("GLIDE_LOG_LEVEL") != null ? dotenv.get("GLIDE_LOG_LEVEL") :
                              (dotenv.get("GLIDE_DEBUG", "false").equals("true") ? "DEBUG" : "INFO");
            }
            LogLevel logLevel = LogLevel.fromString(logLevelStr);

            // Check for log format in settings or environment
            String logFormatStr = this.settings.getLogFormat();
            if (logFormatStr == null) {
                logFormatStr = dotenv.get("GLIDE_LOG_FORMAT", "pretty");
            }
            LogFormat logFormat = LogFormat.fromString(logFormatStr);

            this.logger = new DefaultLogger(logLevel, logFormat);
        }

        // Log initialization if appropriate
        if (logger.getLogFormat() != LogFormat.PRETTY) {
            logger.info("Glide SDK initialized");
        }

        // Created last so it receives the final merged settings and the logger chosen above.
        this.magicAuth = new MagicAuthClient(this.settings, this.logger);
    }

    public GlideClient(String apiKey) {
        this(new Types.GlideSdkSettings(apiKey));
    }

    public GlideClient() {
        this(new Types.GlideSdkSettings());
    }

    private Types.GlideSdkSettings mergeSettings(Dotenv dotenv, Types.GlideSdkSettings defaults, Types.GlideSdkSettings userSettings) {
        // The key and each of the two URLs take the first non-empty source: caller settings, then
        // the GLIDE_* variable, then the default; e.g. a caller key "" with GLIDE_API_KEY set uses
        // the variable. userSettings itself must be non-null, but its internal block may be null.
        Types.GlideSdkSettings merged = new Types.GlideSdkSettings(
                userSettings.getApiKey() != null && !userSettings.getApiKey().isEmpty() ? userSettings.getApiKey() : dotenv.get("GLIDE_API_KEY", defaults.getApiKey()),
                new Types.GlideSdkSettings.Internal(
                        userSettings.getInternal() != null && userSettings.getInternal().getAuthBaseUrl() != null && !userSettings.getInternal().getAuthBaseUrl().isEmpty() ? userSettings.getInternal().getAuthBaseUrl() : dotenv.get("GLIDE_AUTH_BASE_URL", defaults.getInternal().getAuthBaseUrl()),
                        userSettings.getInternal() != null && userSettings.getInternal().getApiBaseUrl() != null && !userSettings.getInternal().getApiBaseUrl().isEmpty() ? userSettings.getInternal().getApiBaseUrl() : dotenv.get("GLIDE_API_BASE_URL", defaults.getInternal().getApiBaseUrl())
                )
        );

        // Copy log level, format, and logger settings
        merged.setLogLevel(userSettings.getLogLevel());
        // These are copied as given, including nulls, which the constructor then resolves from the
        // environment or defaults.
        merged.setLogFormat(userSettings.getLogFormat());
        merged.setLogger(userSettings.getLogger());

        return merged;
    }

    public Logger getLogger() {
        return logger;
    }
}
