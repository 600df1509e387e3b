/*
 * Writes log entries at or above a changeable threshold to standard output, in the shape a
 * LogFormat chooses. Every debug/info/warn/error overload goes through the private log method.
 * That method drops entries below the level, then either serialises a JSON object with Jackson or
 * prints a plain or coloured level prefix. setLogFormat, which the constructor also calls,
 * replaces the format and its LogFormatter together, so getFormatter follows the current format.
 */
package com.mivetix.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logger used when the settings give none. Writes to standard output in its format: one JSON
 * object a line, a plain "[LEVEL] message" line, or a coloured line for PRETTY.
 */
public class DefaultLogger implements Logger {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private LogLevel level;
    private LogFormat format;
    private LogFormatter formatter;

    public DefaultLogger(LogLevel level, LogFormat format) {
        this.level = level;
        // Goes through setLogFormat rather than assigning the field so that the formatter is built
        // too; otherwise formatter would stay null until the format was first changed.
        setLogFormat(format);
    }

    public DefaultLogger() {
        this(LogLevel.INFO, LogFormat.PRETTY);
    }

    /**
     * The formatter of the current format, for request, response and error boxes.
     */
    public LogFormatter getFormatter() {
        return formatter;
    }

    @Override
    public void debug(String message) {
        log(LogLevel.DEBUG, message, null);
    }

    @Override
    public void debug(String message, Map<String, Object> details) {
        log(LogLevel.DEBUG, message, details);
    }

    @Override
    public void info(String message) {
        log(LogLevel.INFO, message, null);
    }

    @Override
    public void info(String message, Map<String, Object> details) {
        log(LogLevel.INFO, message, details);
    }

    @Override
    public void warn(String message) {
        log(LogLevel.WARN, message, null);
    }

    @Override
    public void warn(String message, Map<String, Object> details) {
        log(LogLevel.WARN, message, details);
    }

    @Override
    public void error(String message) {
        log(LogLevel.ERROR, message, null);
    }

    @Override
    public void error(String message, Map<String, Object> details) {
        log(LogLevel.ERROR, message, details);
    }

    @Override
    public void error(String message, Throwable error) {
        // Keeps only the throwable's message, as details {error=...}. String.valueOf turns a null
        // message into the text "null", and Map.of would throw on a null value. For example,
        // IllegalStateException("cause") prints as {error=cause}.
        log(LogLevel.ERROR, message, error == null ? null : Map.of("error", String.valueOf(error.getMessage())));
    }

    @Override
    public LogLevel getLogLevel() {
        return level;
    }

    @Override
    public LogFormat getLogFormat() {
        return format;
    }

    @Override
    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    @Override
    public void setLogFormat(LogFormat format) {
        this.format = format;
        // A new formatter is built on each change, so a formatter fetched earlier through
        // getFormatter keeps the old format.
        this.formatter = new LogFormatter(format);
    }

    private void log(LogLevel entryLevel, String message, Map<String, Object> details) {
        // Relies on the enum order DEBUG < INFO < WARN < ERROR. With level WARN, an INFO entry
        // compares below and is dropped, while WARN and ERROR pass.
        if (entryLevel.compareTo(level) < 0) {
            return;
        }
        if (format == LogFormat.JSON) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("level", entryLevel.name());
            entry.put("message", message);
            // Epoch milliseconds, not a formatted date.
            entry.put("timestamp", System.currentTimeMillis());
            if (details != null) {
                entry.put("details", details);
            }
            try {
                System.out.println(objectMapper.writeValueAsString(entry));
            } catch (Exception e) {
                // A fixed JSON line replaces an entry that Jackson cannot serialise, so a bad
                // detail value doesn't throw out of a logging call.
                System.out.println("{\"error\":\"Failed to format JSON\"}");
            }
            return;
        }
        // Details are appended through Map.toString, for example " {k=v}"; null or empty details
        // add nothing.
        String suffix = details == null || details.isEmpty() ? "" : " " + details;
        if (format == LogFormat.PRETTY) {
            // ERROR is red, WARN yellow, INFO green, and DEBUG dim; only the bracketed level is
            // coloured.
            String color = entryLevel == LogLevel.ERROR ? LogFormatter.Colors.RED : entryLevel == LogLevel.WARN
                    ? LogFormatter.Colors.YELLOW : entryLevel == LogLevel.INFO ? LogFormatter.Colors.GREEN : LogFormatter.Colors.DIM;
            System.out.println(formatter.colorize("[" + entryLevel + "]", color) + " " + message + suffix);
        } else {
            System.out.println("[" + entryLevel + "] " + message + suffix);
        }
    }
}
