/*
 * Sends the stored token as a Bearer Authorization value; the base class keeps the policy.
 */
package com.cz.cgm.tsman.erepository.timestamp;

/**
 * Access to the timestamp authority with a token (sent as Bearer).
 */
public class TokenTimestampCredential extends TimestampCredential {

    private final String token;

    public TokenTimestampCredential(String token, String policy) {
        super(policy);
        this.token = token;
    }

    @Override
    public String getAuthorization() {
        return "Bearer " + token;
    }
}
