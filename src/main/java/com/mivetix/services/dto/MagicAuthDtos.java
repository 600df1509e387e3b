/*
 * Holds the data types of the v2 phone-number flow. A PrepareRequest names a use case and either a
 * phone number or a plmn. prepare answers with a PrepareResponse, or with a
 * PrepareNotEligibleResponse when the line is not served. The SessionInfo from the PrepareResponse
 * is copied, together with a credential, into a VerifyPhoneNumberRequest or GetPhoneNumberRequest.
 * The answer then gives a phone number and, for verify, a verified flag. After a prepare that
 * gives a full plmn, the client keeps a MagicAuthSession.
 */
package com.mivetix.services.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Requests and responses of the v2 prepare / verify-phone-number / get-phone-number flow. JSON
 * names are snake_case; responses ignore fields they don't know.
 */
public class MagicAuthDtos {

    /**
     * The client refuses a null use case with MISSING_PARAMETERS before sending, as the tests
     * check.
     */
    public enum UseCase {
        GET_PHONE_NUMBER("GetPhoneNumber"),
        VERIFY_PHONE_NUMBER("VerifyPhoneNumber");

        private final String value;

        UseCase(String value) {
            this.value = value;
        }

        /**
         * The name sent as use_case.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * A GET_PHONE_NUMBER prepare may give this instead of a phone number, as the tests do with mcc
     * 310 and mnc 260. Both are strings, so codes with leading zeros keep them.
     */
    public static class PlmnInfo {
        public String mcc;
        public String mnc;

        public String getMcc() { return mcc; }
        public void setMcc(String mcc) { this.mcc = mcc; }

        public String getMnc() { return mnc; }
        public void setMnc(String mnc) { this.mnc = mnc; }
    }

    public static class ConsentData {
        public String consentText;
        public String policyLink;
        public String policyText;

        public String getConsentText() { return consentText; }
        public void setConsentText(String consentText) { this.consentText = consentText; }

        public String getPolicyLink() { return policyLink; }
        public void setPolicyLink(String policyLink) { this.policyLink = policyLink; }

        public String getPolicyText() { return policyText; }
        public void setPolicyText(String policyText) { this.policyText = policyText; }
    }

    public static class ClientInfo {
        public String userAgent;
        public String platform;

        public String getUserAgent() { return userAgent; }
        public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

        public String getPlatform() { return platform; }
        public void setPlatform(String platform) { this.platform = platform; }
    }

    /**
     * VERIFY_PHONE_NUMBER needs a non-empty phoneNumber, while GET_PHONE_NUMBER may give plmn
     * instead. The tests show a null or empty value, or a GET without either, refused before any
     * request.
     */
    public static class PrepareRequest {
        public UseCase useCase;
        public String phoneNumber;
        public PlmnInfo plmn;
        public ConsentData consentData;
        public ClientInfo clientInfo;

        public UseCase getUseCase() { return useCase; }
        public void setUseCase(UseCase useCase) { this.useCase = useCase; }

        public String getPhoneNumber() { return phoneNumber; }
        public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

        public PlmnInfo getPlmn() { return plmn; }
        public void setPlmn(PlmnInfo plmn) { this.plmn = plmn; }

        public ConsentData getConsentData() { return consentData; }
        public void setConsentData(ConsentData consentData) { this.consentData = consentData; }

        public ClientInfo getClientInfo() { return clientInfo; }
        public void setClientInfo(ClientInfo clientInfo) { this.clientInfo = clientInfo; }
    }

    /**
     * The session prepare returns; verifyPhoneNumber and getPhoneNumber send it back as given.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SessionInfo {
        /**
         * The only field carried. Other session fields in an answer are dropped because of
         * ignoreUnknown, so a later request can send back nothing but session_key.
         */
        @JsonProperty("session_key")
        public String sessionKey;

        public String getSessionKey() { return sessionKey; }
        public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PrepareResponse {
        /**
         * Kept as a plain string, so a strategy name the client doesn't know still parses.
         */
        @JsonProperty("authentication_strategy")
        public String authenticationStrategy;

        @JsonProperty("session")
        public SessionInfo session;

        public String getAuthenticationStrategy() { return authenticationStrategy; }
        public void setAuthenticationStrategy(String authenticationStrategy) { this.authenticationStrategy = authenticationStrategy; }

        public SessionInfo getSession() { return session; }
        public void setSession(SessionInfo session) { this.session = session; }
    }

    /**
     * The 422 answer of prepare when the number or network is not served.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PrepareNotEligibleResponse {
        /**
         * A primitive, so an answer without eligible reads as false.
         */
        @JsonProperty("eligible")
        public boolean eligible;

        @JsonProperty("reason")
        public String reason;

        public boolean isEligible() { return eligible; }
        public void setEligible(boolean eligible) { this.eligible = eligible; }

        public String getReason() { return reason; }
        public void setReason(String reason) { this.reason = reason; }
    }

    /**
     * Both session and credential are required; an empty request is refused with
     * MISSING_PARAMETERS and status 400 before sending, as the tests check.
     */
    public static class VerifyPhoneNumberRequest {
        public SessionInfo session;
        public String credential;

        public SessionInfo getSession() { return session; }
        public void setSession(SessionInfo session) { this.session = session; }

        public String getCredential() { return credential; }
        public void setCredential(String credential) { this.credential = credential; }
    }

    /**
     * Same session and credential as VerifyPhoneNumberRequest, sent to get-phone-number.
     */
    public static class GetPhoneNumberRequest extends VerifyPhoneNumberRequest {
    }

    /**
     * Inherits phone_number, so a verify answer carries the number as well as verified; a missing
     * verified reads as false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VerifyPhoneNumberResponse extends GetPhoneNumberResponse {
        @JsonProperty("verified")
        public boolean verified;

        public boolean isVerified() { return verified; }
        public void setVerified(boolean verified) { this.verified = verified; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GetPhoneNumberResponse {
        @JsonProperty("phone_number")
        public String phoneNumber;

        public String getPhoneNumber() { return phoneNumber; }
        public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    }

    /**
     * The session a client keeps after a prepare with a full plmn.
     */
    public static class MagicAuthSession {
        /**
         * Equals the session_key of the PrepareResponse that created this session, as the tests
         * check; its status there is "active".
         */
        public String aggregatorSessionKey;
        public String status;

        public String getAggregatorSessionKey() { return aggregatorSessionKey; }
        public void setAggregatorSessionKey(String aggregatorSessionKey) { this.aggregatorSessionKey = aggregatorSessionKey; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
    }
}
