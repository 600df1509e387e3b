package com.mivetix.examples;

import com.mivetix.GlideClient;
import com.mivetix.exceptions.MagicAuthError;
import com.mivetix.services.dto.MagicAuthDtos;

/**
 * Verifies the phone number given on the command line: prepare, then verifyPhoneNumber.
 * Reads GLIDE_API_KEY and GLIDE_API_BASE_URL from the environment or a .env file.
 */
public class VerifyPhoneNumberExample {
    public static void main(String[] args) throws Exception {
        String phoneNumber = args[0];
        GlideClient client = new GlideClient();

        MagicAuthDtos.PrepareRequest prepareRequest = new MagicAuthDtos.PrepareRequest();
        prepareRequest.setUseCase(MagicAuthDtos.UseCase.VERIFY_PHONE_NUMBER);
        prepareRequest.setPhoneNumber(phoneNumber);
        try {
            Object prepared = client.magicAuth.prepare(prepareRequest);
            if (prepared instanceof MagicAuthDtos.PrepareNotEligibleResponse) {
                System.out.println("Not eligible: " + ((MagicAuthDtos.PrepareNotEligibleResponse) prepared).getReason());
                return;
            }

            // On a device, the credential comes from the phone's own verification; the stand-in
            // takes the device's phone number as its credential.
            MagicAuthDtos.VerifyPhoneNumberRequest verifyRequest = new MagicAuthDtos.VerifyPhoneNumberRequest();
            verifyRequest.setSession(((MagicAuthDtos.PrepareResponse) prepared).getSession());
            verifyRequest.setCredential(phoneNumber);
            MagicAuthDtos.VerifyPhoneNumberResponse result = client.magicAuth.verifyPhoneNumber(verifyRequest);
            System.out.println("Phone number " + result.getPhoneNumber() + " verified: " + result.isVerified());
        } catch (MagicAuthError e) {
            System.out.println("Magic Auth error " + e.getCode() + ": " + e.getMessage());
        }
    }
}
