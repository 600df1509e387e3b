/*
 * Checks static helpers of Utils: phone formatting, form encoding, the error wrapping of fetchX,
 * and reportMetric, the last two against the local server.
 */
package com.mivetix;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {

    @Test
    void formatPhoneNumberKeepsDigitsAfterAPlus() {
        // Spaces, parentheses and dashes are removed, and a plus is put before the digits.
        assertEquals("+15550109999", Utils.formatPhoneNumber("1 (555) 010-9999"));
    }

    @Test
    void urlEncodeMapEncodesValuesOnly() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "x y&z");
        map.put("b", "1");
        // A space becomes +, & becomes %26, and LinkedHashMap keeps the keys in insertion order.
        assertEquals("a=x+y%26z&b=1", Utils.urlEncodeMap(map));
    }

    @Test
    void fetchXThrowsFetchErrorWithTheBodyOnErrorStatus() {
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> Utils.fetchX(
                StandIn.BASE_URL + "/magic-auth/start", new Utils.FetchXInput("GET", Map.of(), null)));

        // fetchX wraps the FetchError in a RuntimeException, and getData holds the error body.
        // Here that body has METHOD_NOT_ALLOWED, since a GET was sent to a POST-only path.
        Utils.FetchError error = assertInstanceOf(Utils.FetchError.class, thrown.getCause());
        assertTrue(error.getData().contains("METHOD_NOT_ALLOWED"), error.getData());
    }

    @Test
    void reportMetricPostsToTheMetricServer() {
        assertNotNull(StandIn.BASE_URL); // starts the metric server that report_metric_url names
        String answer = Utils.reportMetric(new Utils.MetricInfo(new java.util.Date(0), "s1", "test:metric", "magic-auth", "c1", "op"));

        // Date(0) is the epoch, so the metric carries 1970-01-01T00:00:00Z.
        assertTrue(answer.contains("\"metricName\":\"test:metric\"") && answer.contains("1970-01-01T00:00:00Z"), answer);
    }
}
