package com.mivetix.logging;

public enum LogFormat {
    PRETTY, JSON, SIMPLE;

    /**
     * Case-insensitive; null or an unknown name gives PRETTY.
     */
    public static LogFormat fromString(String format) {
        for (LogFormat value : values()) {
            if (value.name().equalsIgnoreCase(format)) {
                return value;
            }
        }
        return PRETTY;
    }
}
