/*
 * Renders request, response and error log events to standard output in one of three styles fixed
 * at construction: boxed, colored text for PRETTY, a JSON object per event for JSON, and plain
 * bracketed lines otherwise. Each public method dispatches on the format. The pretty variants pick
 * known keys out of the details map into content lines, and createBox measures those lines with
 * color codes stripped to size a bordered frame. Whether color is used is decided once per
 * instance by supportsColor and applied through colorize, so with it off all text stays plain.
 */
package com.mivetix.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Formatter for log messages with different output styles
 */
public class LogFormatter {
    /**
     * Shared by every instance; INDENT_OUTPUT makes each JSON event span several lines.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final LogFormat format;
    private final boolean colorsEnabled;

    // ANSI color codes
    static class Colors {
        static final String RESET = "\u001B[0m";
        static final String BRIGHT = "\u001B[1m";
        static final String DIM = "\u001B[2m";
        static final String RED = "\u001B[31m";
        static final String GREEN = "\u001B[32m";
        static final String YELLOW = "\u001B[33m";
        static final String CYAN = "\u001B[36m";
    }

    public LogFormatter(LogFormat format) {
        this.format = format;
        // Evaluated once from the environment and OS name, so later environment changes do not
        // affect an existing formatter.
        this.colorsEnabled = supportsColor();
    }

    /**
     * Format and print request details
     */
    public void formatRequest(String method, String url, Map<String, Object> details) {
        if (format == LogFormat.PRETTY) {
            formatRequestPretty(method, url, details);
        } else if (format == LogFormat.JSON) {
            formatRequestJson(method, url, details);
        } else {
            // Any format other than PRETTY and JSON, including null, falls to the simple style.
            formatRequestSimple(method, url, details);
        }
    }

    /**
     * Format and print response details
     */
    public void formatResponse(int status, Map<String, Object> details) {
        if (format == LogFormat.PRETTY) {
            formatResponsePretty(status, details);
        } else if (format == LogFormat.JSON) {
            formatResponseJson(status, details);
        } else {
            formatResponseSimple(status, details);
        }
    }

    /**
     * Format and print error details
     */
    public void formatError(String error, Map<String, Object> details) {
        if (format == LogFormat.PRETTY) {
            formatErrorPretty(error, details);
        } else if (format == LogFormat.JSON) {
            formatErrorJson(error, details);
        } else {
            formatErrorSimple(error, details);
        }
    }

    // Pretty formatting

    private void formatRequestPretty(String method, String url, Map<String, Object> details) {
        List<String> content = new ArrayList<>();
        content.add(colorize("→ " + method, Colors.BRIGHT + Colors.CYAN) + " " + url);

        // Only use_case, plmn and body_size are shown in this style; other detail keys are
        // ignored.
        if (details != null && !details.isEmpty()) {
            if (details.containsKey("use_case")) {
                content.add(colorize("Use Case: ", Colors.DIM) + details.get("use_case"));
            }
            if (details.containsKey("plmn")) {
                content.add(colorize("PLMN: ", Colors.DIM) + details.get("plmn"));
            }
            if (details.containsKey("body_size")) {
                content.add(colorize("Body Size: ", Colors.DIM) + details.get("body_size") + " bytes");
            }
        }

        String box = createBox("REQUEST", content, Colors.CYAN);
        // The box is split back into lines and printed with one println each; the pattern accepts
        // \n, \r\n or \r endings.
        for (String line : box.split("\\r?\\n|\\r")) {
            System.out.println(line);
        }
    }

    private void formatResponsePretty(int status, Map<String, Object> details) {
        List<String> content = new ArrayList<>();
        // Statuses below 400 are green and 400 or above red, both on the status line and on the
        // frame through boxColor.
        String statusColor = status < 400 ? Colors.GREEN : Colors.RED;
        content.add(colorize("← Status: ", Colors.BRIGHT + statusColor) + status);

        if (details != null && !details.isEmpty()) {
            if (details.containsKey("phone_number")) {
                content.add(colorize("Phone: ", Colors.DIM) + details.get("phone_number"));
            }
            if (details.containsKey("verified")) {
                Object verified = details.get("verified");
                // Compared as text, so Boolean.TRUE and the string "true" both show green;
                // anything else, including null, shows yellow.
                String verColor = "true".equals(String.valueOf(verified)) ? Colors.GREEN : Colors.YELLOW;
                content.add(colorize("Verified: ", Colors.DIM) + colorize(String.valueOf(verified), verColor));
            }
            if (details.containsKey("session_key")) {
                // The session_key value must be a String or null, since it is cast; a null value
                // leaves the line out.
                String sessionKey = (String) details.get("session_key");
                if (sessionKey != null) {
                    content.add(colorize("Session Key: ", Colors.DIM) + sessionKey);
                }
            }
            if (details.containsKey("duration")) {
                content.add(colorize("Duration: ", Colors.DIM) + details.get("duration") + "ms");
            }
        }

        String boxColor = status < 400 ? Colors.GREEN : Colors.RED;
        String box = createBox("RESPONSE", content, boxColor);
        for (String line : box.split("\\r?\\n|\\r")) {
            System.out.println(line);
        }
    }

    private void formatErrorPretty(String error, Map<String, Object> details) {
        List<String> content = new ArrayList<>();
        content.add(colorize("✗ Error: ", Colors.BRIGHT + Colors.RED) + error);

        if (details != null && !details.isEmpty()) {
            // Error boxes show only the code, request_id and details keys.
            if (details.containsKey("code")) {
                content.add(colorize("Code: ", Colors.DIM) + details.get("code"));
            }
            if (details.containsKey("request_id")) {
                content.add(colorize("Request ID: ", Colors.DIM) + details.get("request_id"));
            }
            if (details.containsKey("details")) {
                content.add(colorize("Details: ", Colors.DIM) + details.get("details"));
            }
        }

        String box = createBox("ERROR", content, Colors.RED);
        for (String line : box.split("\\r?\\n|\\r")) {
            System.out.println(line);
        }
    }

    // JSON formatting

    private void formatRequestJson(String method, String url, Map<String, Object> details) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "request");
        log.put("method", method);
        log.put("url", url);
        log.put("timestamp", System.currentTimeMillis());
        if (details != null) {
            // Details are added after the fixed fields, so a detail key such as type or timestamp
            // replaces them; HashMap gives no fixed key order in the output.
            log.putAll(details);
        }
        try {
            System.out.println(objectMapper.writeValueAsString(log));
        } catch (Exception e) {
            // Serialization failures, e.g. a detail value Jackson cannot serialize, print a fixed
            // error object instead of throwing.
            System.out.println("{\"error\":\"Failed to format JSON\"}");
        }
    }

    private void formatResponseJson(int status, Map<String, Object> details) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "response");
        log.put("status", status);
        log.put("timestamp", System.currentTimeMillis());
        if (details != null) {
            log.putAll(details);
        }
        try {
            System.out.println(objectMapper.writeValueAsString(log));
        } catch (Exception e) {
            System.out.println("{\"error\":\"Failed to format JSON\"}");
        }
    }

    private void formatErrorJson(String error, Map<String, Object> details) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "error");
        log.put("error", error);
        log.put("timestamp", System.currentTimeMillis());
        if (details != null) {
            log.putAll(details);
        }
        try {
            System.out.println(objectMapper.writeValueAsString(log));
        } catch (Exception e) {
            System.out.println("{\"error\":\"Failed to format JSON\"}");
        }
    }

    // Simple formatting

    private void formatRequestSimple(String method, String url, Map<String, Object> details) {
        System.out.println("[REQUEST] " + method + " " + url);
        if (details != null && !details.isEmpty()) {
            // Details print through Map.toString, e.g. {code=42}.
            System.out.println("  Details: " + details);
        }
    }

    private void formatResponseSimple(int status, Map<String, Object> details) {
        System.out.println("[RESPONSE] Status: " + status);
        if (details != null && !details.isEmpty()) {
            System.out.println("  Details: " + details);
        }
    }

    private void formatErrorSimple(String error, Map<String, Object> details) {
        System.out.println("[ERROR] " + error);
        if (details != null && !details.isEmpty()) {
            System.out.println("  Details: " + details);
        }
    }

    // Box drawing

    private String createBox(String title, List<String> content, String color) {
        // Widths count visible characters only: ANSI codes are stripped, and two columns are added
        // for the spaces around each line.
        int maxLen = title.length() + 2;
        for (String line : content) {
            int lineLen = stripAnsi(line).length() + 2;
            if (lineLen > maxLen) {
                maxLen = lineLen;
            }
        }

        // Width stays between 50 and 80; e.g. title REQUEST gives 9 and a 30-character line gives
        // 32, so width = max(34, 50) = 50, while a 90-character line gives 92 + 2 = 94, capped to
        // 80.
        int width = Math.max(maxLen + 2, 50);
        width = Math.min(width, 80);

        List<String> lines = new ArrayList<>();

        // Top border
        lines.add(colorize("┌" + repeat("─", width - 2) + "┐", color));

        // Title
        String titlePadded = " " + title + " ";
        // The two subtracted columns are the side borders; for REQUEST at width 50 this is 50 - 9
        // - 2 = 39 spaces, so the row is 1 + 9 + 39 + 1 = 50 columns.
        int titlePadding = width - titlePadded.length() - 2;
        if (titlePadding < 0) {
            titlePadded = " " + title.substring(0, width - 5) + "... ";
            titlePadding = 0;
        }
        lines.add(colorize("│", color) +
                colorize(titlePadded, Colors.BRIGHT + color) +
                repeat(" ", titlePadding) + colorize("│", color));

        // Separator
        lines.add(colorize("├" + repeat("─", width - 2) + "┤", color));

        // Content
        for (String line : content) {
            String lineText = " " + line + " ";
            String cleanLine = stripAnsi(lineText);
            // Same border arithmetic as the title row; e.g. at width 80 a 90-character line gives
            // 80 - 92 - 2 = -14, so it takes the truncation branch.
            int padding = width - cleanLine.length() - 2;
            // Too long a line is cut to width - 7 visible characters, color codes dropped, and
            // marked with an ellipsis, so it fills the width - 2 columns between the borders.
            if (padding < 0) {
                lineText = cleanLine.substring(0, width - 6) + "... ";
                padding = 0;
            }
            // An untruncated line keeps the caller's own color codes; only the borders get the
            // frame color.
            lines.add(colorize("│", color) + lineText + repeat(" ", padding) + colorize("│", color));
        }

        // Bottom border
        lines.add(colorize("└" + repeat("─", width - 2) + "┘", color));

        return String.join("\n", lines);
    }

    // Utility methods

    String colorize(String text, String color) {
        // With colors off every call returns the text unchanged, so the pretty output has no
        // escape codes and stripAnsi finds nothing to remove.
        if (!colorsEnabled) {
            return text;
        }
        return color + text + Colors.RESET;
    }

    private String stripAnsi(String text) {
        // Removes SGR sequences such as ESC[1;36m so that measured lengths match what the terminal
        // shows.
        return text.replaceAll("\u001B\\[[0-9;]*m", "");
    }

    private String repeat(String str, int count) {
        // Zero or negative counts yield an empty string.
        if (count <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    private boolean supportsColor() {
        // These are read up front but matter only on Windows. There the checks run in order:
        // npm_config_color=false, FORCE_COLOR 1 or true, NO_COLOR 0 or false, any non-empty
        // COLORTERM, then TERM; with none of them set the result is false.
        String term = System.getenv("TERM");
        String colorTerm = System.getenv("COLORTERM");
        String npmConfig = System.getenv("npm_config_color");

        // Any non-Windows system is treated as color-capable
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            return true;
        }

        // Check npm color config
        if ("false".equals(npmConfig)) {
            return false;
        }

        // Check for force flags
        if ("1".equals(System.getenv("FORCE_COLOR")) || "true".equals(System.getenv("FORCE_COLOR"))) {
            return true;
        }

        if ("0".equals(System.getenv("NO_COLOR")) || "false".equals(System.getenv("NO_COLOR"))) {
            return false;
        }

        // Check terminal capabilities
        if (colorTerm != null && !colorTerm.isEmpty()) {
            return true;
        }

        if (term != null) {
            // e.g. TERM=xterm-256color counts as color-capable, while TERM=dumb does not.
            return term.contains("color") || term.contains("xterm");
        }

        return false;
    }
}
