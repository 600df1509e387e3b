/*
 * Runs MagicAuthClient against the local HTTP server started for the tests. It covers start and
 * verify with a one-time code, server-side auth polled until its link is opened, and the v2
 * prepare flow with served and not-served answers and session storage. It also covers client-side
 * refusal of missing parameters and the turning of an error answer into MagicAuthError.
 */
package com.mivetix;

import com.mivetix.exceptions.MagicAuthError;
import com.mivetix.exceptions.MagicAuthErrorCode;
import com.mivetix.services.MagicAuthClient;
import com.mivetix.services.dto.MagicAuthDtos;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class MagicAuthClientTest {
    /**
     * A field initializer, so JUnit builds a new client for each test and the stored
     * MagicAuthSession starts out null in every test.
     */
    private final MagicAuthClient magicAuth = StandIn.client(StandIn.API_KEY).magicAuth;

    private static MagicAuthDtos.PrepareRequest prepareRequest(MagicAuthDtos.UseCase useCase, String phoneNumber) {
        MagicAuthDtos.PrepareRequest request = new MagicAuthDtos.PrepareRequest();
        request.setUseCase(useCase);
        request.setPhoneNumber(phoneNumber);
        return request;
    }

    /**
     * Checks both the MagicAuthErrorCode code and status 400, the values the client gives when it
     * refuses a request itself.
     */
    private static void assertMissingParameters(org.junit.jupiter.api.function.Executable call) {
        MagicAuthError error = assertThrows(MagicAuthError.class, call);
        assertEquals(MagicAuthErrorCode.MISSING_PARAMETERS.getCode(), error.getCode());
        assertEquals(400, error.getStatus());
    }

    @Test
    void startAuthThenVerifyWithTheIssuedCode() throws Exception {
        MagicAuthClient.BaseMagicAuthStartProps start = new MagicAuthClient.BaseMagicAuthStartProps()
                .setPhoneNumber("+15550100002").setFallbackChannel(MagicAuthClient.FallbackVerificationChannel.SMS);
        String[] type = new String[1];
        // The code appears only on the console of the in-process server, so it is read from the
        // captured output. type is a one-element array so that the lambda can set it.
        String console = StandIn.captureOut(() -> type[0] = magicAuth.startAuth(start).getType());
        assertEquals("SMS", type[0]);
        Matcher code = Pattern.compile("Your code is (\\d{6})").matcher(console);
        assertTrue(code.find(), console);

        MagicAuthClient.MagicAuthVerifyProps verify = new MagicAuthClient.MagicAuthVerifyProps();
        verify.setPhoneNumber("+15550100002");
        // Picks a code sure to differ from the issued one: 000001 when the issued code is 000000,
        // otherwise 000000.
        verify.setCode(code.group(1).equals("000000") ? "000001" : "000000");
        // A wrong code leaves the issued code usable, which is why the right one still verifies on
        // the next call.
        assertFalse(magicAuth.verifyAuth(verify).isVerified());
        verify.setCode(code.group(1));
        assertTrue(magicAuth.verifyAuth(verify).isVerified());
    }

    @Test
    void serverAuthCompletesOnceTheAuthUrlIsVisited() throws Exception {
        MagicAuthClient.MagicAuthStartServerAuthResponse started =
                magicAuth.startServerAuth(new MagicAuthClient.BaseMagicAuthStartProps().setPhoneNumber("+15550100003"));
        MagicAuthClient.MagicAuthCheckServerAuthResponse pending = magicAuth.checkServerAuth(started.getSessionId());
        assertEquals("PENDING", pending.getStatus());
        assertFalse(pending.isVerified());

        // Plays the user opening authUrl; the answer body is discarded because only the visit
        // matters.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(started.getAuthUrl())).build(),
                HttpResponse.BodyHandlers.discarding());
        MagicAuthClient.MagicAuthCheckServerAuthResponse done = magicAuth.checkServerAuth(started.getSessionId());
        assertEquals("COMPLETED", done.getStatus());
        assertTrue(done.isVerified());
    }

    @Test
    void prepareGivesASessionOrNotEligible() throws Exception {
        Object served = magicAuth.prepare(prepareRequest(MagicAuthDtos.UseCase.VERIFY_PHONE_NUMBER, "+15550100004"));
        assertNotNull(assertInstanceOf(MagicAuthDtos.PrepareResponse.class, served).getSession().getSessionKey());

        // A number outside +1 gets the 422 answer, which prepare returns as a
        // PrepareNotEligibleResponse rather than throwing.
        Object notServed = magicAuth.prepare(prepareRequest(MagicAuthDtos.UseCase.VERIFY_PHONE_NUMBER, "+445550100004"));
        assertFalse(assertInstanceOf(MagicAuthDtos.PrepareNotEligibleResponse.class, notServed).isEligible());
        // Neither prepare above gave a plmn, so no MagicAuthSession is kept, not even after the
        // served one.
        assertNull(magicAuth.getMagicAuthSession());
    }

    @Test
    void prepareWithAFullPlmnStoresTheSession() throws Exception {
        MagicAuthDtos.PlmnInfo plmn = new MagicAuthDtos.PlmnInfo();
        plmn.setMcc("310");
        plmn.setMnc("260");
        // A GET_PHONE_NUMBER prepare with no phone number is allowed when the plmn has both mcc
        // and mnc.
        MagicAuthDtos.PrepareRequest request = prepareRequest(MagicAuthDtos.UseCase.GET_PHONE_NUMBER, null);
        request.setPlmn(plmn);

        MagicAuthDtos.PrepareResponse prepared = (MagicAuthDtos.PrepareResponse) magicAuth.prepare(request);
        assertEquals(prepared.getSession().getSessionKey(), magicAuth.getMagicAuthSession().getAggregatorSessionKey());
        assertEquals("active", magicAuth.getMagicAuthSession().getStatus());
        magicAuth.clearMagicAuthSession();
        assertNull(magicAuth.getMagicAuthSession());
    }

    @Test
    void missingParametersAreRefusedBeforeAnyRequest() {
        // Nothing listens on port 1: a request would fail with ConnectException instead.
        MagicAuthClient offline = new GlideClient(new Types.GlideSdkSettings(StandIn.API_KEY,
                new Types.GlideSdkSettings.Internal(null, "http://127.0.0.1:1"))).magicAuth;

        assertMissingParameters(() -> offline.prepare(prepareRequest(null, "+15550100005")));
        // An empty phone number is refused just as a null one is.
        assertMissingParameters(() -> offline.prepare(prepareRequest(MagicAuthDtos.UseCase.VERIFY_PHONE_NUMBER, "")));
        // GET_PHONE_NUMBER without a phone number needs a plmn, and none is given here.
        assertMissingParameters(() -> offline.prepare(prepareRequest(MagicAuthDtos.UseCase.GET_PHONE_NUMBER, null)));
        assertMissingParameters(() -> offline.verifyPhoneNumber(new MagicAuthDtos.VerifyPhoneNumberRequest()));
        assertMissingParameters(() -> offline.getPhoneNumber(new MagicAuthDtos.GetPhoneNumberRequest()));
    }

    @Test
    void verifyAndGetPhoneNumberWithThePreparedSession() throws Exception {
        MagicAuthDtos.PrepareResponse prepared = (MagicAuthDtos.PrepareResponse)
                magicAuth.prepare(prepareRequest(MagicAuthDtos.UseCase.VERIFY_PHONE_NUMBER, "+15550100006"));

        MagicAuthDtos.VerifyPhoneNumberRequest verify = new MagicAuthDtos.VerifyPhoneNumberRequest();
        verify.setSession(prepared.getSession());
        verify.setCredential("+15550100006");
        MagicAuthDtos.VerifyPhoneNumberResponse verified = magicAuth.verifyPhoneNumber(verify);
        assertTrue(verified.isVerified());
        assertEquals("+15550100006", verified.getPhoneNumber());
        // The same session with a number other than the prepared one gives verified false.
        verify.setCredential("+15550100007");
        assertFalse(magicAuth.verifyPhoneNumber(verify).isVerified());

        MagicAuthDtos.GetPhoneNumberRequest get = new MagicAuthDtos.GetPhoneNumberRequest();
        get.setSession(prepared.getSession());
        // Unlike verify, get-phone-number gives back the credential sent even though it differs
        // from the prepared number.
        get.setCredential("+15550100008");
        assertEquals("+15550100008", magicAuth.getPhoneNumber(get).getPhoneNumber());
    }

    @Test
    void errorAnswerBecomesMagicAuthError() {
        // The server checks the key before the path's own work, so any call serves;
        // checkServerAuth needs no prior state.
        MagicAuthClient wrongKey = StandIn.client("wrong-key").magicAuth;

        MagicAuthError error = assertThrows(MagicAuthError.class,
                () -> wrongKey.checkServerAuth("any"));
        assertEquals("UNAUTHORIZED", error.getCode());
        assertEquals(401, error.getStatus());
        // The request_id from the error body is kept on the exception.
        assertNotNull(error.getRequestId());
    }
}
