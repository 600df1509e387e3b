package com.mivetix.logging;

/**
 * Log levels from least to most severe; a logger writes entries at or above its level.
 */
public enum LogLevel {
    DEBUG, INFO, WARN, ERROR;

    /**
     * Case-insensitive; null or an unknown name gives INFO.
     */
    public static LogLevel fromString(String level) {
        for (LogLevel value : values()) {
            if (value.name().equalsIgnoreCase(level)) {
                return value;
            }
        }
        return INFO;
    }
}
