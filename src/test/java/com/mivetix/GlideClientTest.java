/*
 * Checks how GlideClient resolves its settings. Values passed in settings win over the environment
 * the build sets, and missing ones come from that environment or from defaults. A missing API key
 * is refused, and a supplied logger is returned as the client's logger.
 */
package com.mivetix;

import com.mivetix.logging.DefaultLogger;
import com.mivetix.logging.LogFormat;
import com.mivetix.logging.LogLevel;
import com.mivetix.services.MagicAuthClient;
import org.junit.jupiter.api.Test;

import java.net.ConnectException;

import static org.junit.jupiter.api.Assertions.*;

// surefire sets GLIDE_API_BASE_URL to the stand-in and GLIDE_LOG_LEVEL to warn.
class GlideClientTest {

    /**
     * Gives an email and no phone number, so the local server answers with type EMAIL.
     */
    private static MagicAuthClient.BaseMagicAuthStartProps startProps() {
        return new MagicAuthClient.BaseMagicAuthStartProps().setEmail("user@example.com");
    }

    @Test
    void environmentFillsWhatSettingsLeaveOutAndDefaultsTheRest() throws Exception {
        assertNotNull(StandIn.BASE_URL); // starts the stand-in that GLIDE_API_BASE_URL names
        GlideClient client = new GlideClient(StandIn.API_KEY);

        // WARN comes from GLIDE_LOG_LEVEL; PRETTY is the default when no format is given.
        assertEquals(LogLevel.WARN, client.getLogger().getLogLevel());
        assertEquals(LogFormat.PRETTY, client.getLogger().getLogFormat());
        // The settings carry no base URL, so this request reaches the server only through
        // GLIDE_API_BASE_URL.
        assertEquals("EMAIL", client.magicAuth.startAuth(startProps()).getType());
    }

    @Test
    void passedSettingsWinOverEnvironment() {
        Types.GlideSdkSettings settings = new Types.GlideSdkSettings(StandIn.API_KEY,
                new Types.GlideSdkSettings.Internal(null, "http://127.0.0.1:1"));
        settings.setLogLevel("error");
        settings.setLogFormat("json");
        GlideClient client = new GlideClient(settings);

        assertInstanceOf(DefaultLogger.class, client.getLogger());
        assertEquals(LogLevel.ERROR, client.getLogger().getLogLevel());
        assertEquals(LogFormat.JSON, client.getLogger().getLogFormat());
        assertInstanceOf(ConnectException.class, assertThrows(Exception.class, () -> client.magicAuth.startAuth(startProps())));
    }

    @Test
    void missingApiKeyIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new GlideClient(new Types.GlideSdkSettings()));
    }

    @Test
    void customLoggerIsUsed() {
        DefaultLogger custom = new DefaultLogger(LogLevel.DEBUG, LogFormat.SIMPLE);
        Types.GlideSdkSettings settings = new Types.GlideSdkSettings(StandIn.API_KEY);
        settings.setLogger(custom);
        settings.setLogLevel("error");

        // assertSame shows the supplied object is returned itself, not wrapped in or replaced by a
        // new DefaultLogger.
        assertSame(custom, new GlideClient(settings).getLogger());
    }
}
