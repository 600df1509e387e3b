package com.mivetix;

import com.mivetix.stubs.AuthApiStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

/**
 * Starts the stand-in from stubs/ once for all tests, on the port that surefire reserved for
 * report_metric_url, and builds clients pointed at it.
 */
final class StandIn {
    static final String API_KEY = "test-key";
    static final String BASE_URL;

    static {
        String metricUrl = System.getenv("report_metric_url");
        try {
            int port = AuthApiStandIn.start(metricUrl == null ? 0 : URI.create(metricUrl).getPort(), API_KEY)
                    .getAddress().getPort();
            BASE_URL = "http://127.0.0.1:" + port;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    static GlideClient client(String apiKey) {
        return new GlideClient(new Types.GlideSdkSettings(apiKey, new Types.GlideSdkSettings.Internal(null, BASE_URL)));
    }

    /**
     * What the action printed to standard output, the in-process stand-in's console included.
     */
    static String captureOut(Action action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return out.toString("UTF-8");
    }
}
