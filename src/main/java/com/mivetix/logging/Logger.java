package com.mivetix.logging;

import java.util.Map;

/**
 * Logger interface for Glide SDK.
 * Implement this interface to provide custom logging.
 */
public interface Logger {
    /**
     * Log debug message with optional details
     */
    void debug(String message);
    /**
     * GlideClient uses a custom implementation only when given in its settings; otherwise it
     * builds a DefaultLogger.
     */
    void debug(String message, Map<String, Object> details);

    /**
     * Log info message with optional details
     */
    void info(String message);
    /**
     * GlideClient calls info(String) once at construction unless getLogFormat() returns PRETTY.
     */
    void info(String message, Map<String, Object> details);

    /**
     * Log warning message with optional details
     */
    void warn(String message);
    void warn(String message, Map<String, Object> details);

    /**
     * Log error message with optional details
     */
    void error(String message);
    void error(String message, Map<String, Object> details);
    /**
     * Takes the Throwable itself instead of a details map.
     */
    void error(String message, Throwable error);

    /**
     * Get the current log level
     */
    LogLevel getLogLevel();

    /**
     * Get the current log format
     */
    LogFormat getLogFormat();

    /**
     * Set the log level
     */
    void setLogLevel(LogLevel level);

    /**
     * Set the log format
     */
    void setLogFormat(LogFormat format);
}
