/*
 * Exercises DefaultLogger by capturing what it prints to standard output. It covers the level
 * filter, including a level raised part-way through, JSON output of one object per line, and a
 * formatter that follows each setLogFormat call.
 */
package com.mivetix;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.logging.DefaultLogger;
import com.mivetix.logging.LogFormat;
import com.mivetix.logging.LogLevel;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LoggingTest {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void entriesBelowTheLevelAreLeftOut() throws Exception {
        DefaultLogger logger = new DefaultLogger(LogLevel.WARN, LogFormat.SIMPLE);
        String out = StandIn.captureOut(() -> {
            logger.info("hidden");
            logger.warn("shown", Map.of("k", "v"));
            logger.setLogLevel(LogLevel.ERROR);
            // Once the level is ERROR, a warn entry is dropped even though one passed before.
            logger.warn("hidden too");
            logger.error("failed", new IllegalStateException("cause"));
        });

        // Carriage returns are stripped so the expected text holds with either line separator.
        assertEquals("[WARN] shown {k=v}\n[ERROR] failed {error=cause}\n", out.replace("\r", ""));
    }

    @Test
    void jsonEntriesAreOneObjectALine() throws Exception {
        DefaultLogger logger = new DefaultLogger(LogLevel.DEBUG, LogFormat.JSON);
        // trim drops the line ending so that the single line parses as one JSON object.
        String out = StandIn.captureOut(() -> logger.debug("hello", Map.of("k", 1))).trim();

        Map<?, ?> entry = objectMapper.readValue(out, Map.class);
        assertEquals("DEBUG", entry.get("level"));
        assertEquals("hello", entry.get("message"));
        // Jackson reads the small number back as an Integer, so the map equals Map.of("k", 1).
        assertEquals(Map.of("k", 1), entry.get("details"));
    }

    @Test
    void formatterFollowsTheCurrentFormat() throws Exception {
        DefaultLogger logger = new DefaultLogger();
        Map<String, Object> details = Map.of("code", "BAD", "request_id", "r1");

        String pretty = StandIn.captureOut(() -> logger.getFormatter().formatError("boom", details));
        assertTrue(pretty.contains("ERROR") && pretty.contains("Code: ") && pretty.contains("r1") && pretty.contains("┌"));

        logger.setLogFormat(LogFormat.JSON);
        // The formatter is fetched again after each change because setLogFormat builds a new one.
        // In JSON, the detail fields sit at the top level beside type.
        Map<?, ?> json = objectMapper.readValue(StandIn.captureOut(() -> logger.getFormatter().formatRequest("POST", "/x", details)), Map.class);
        assertEquals("request", json.get("type"));
        assertEquals("BAD", json.get("code"));

        logger.setLogFormat(LogFormat.SIMPLE);
        // With a null body, SIMPLE prints only the status line.
        String simple = StandIn.captureOut(() -> logger.getFormatter().formatResponse(200, null));
        assertEquals("[RESPONSE] Status: 200", simple.trim());
        assertTrue(StandIn.captureOut(() -> logger.info("plain")).startsWith("[INFO] plain"));
    }
}
