/*
 * Builds a Basic Authorization value from a user name and password.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Access to the timestamp authority with a user name and password (sent as Basic).
 */
public class UserPasswordTimestampCredential extends TimestampCredential {

    private final String userName;
    private final String password;

    public UserPasswordTimestampCredential(String userName, String password, String policy) {
        super(policy);
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getAuthorization() {
        // User and password are joined with a colon, encoded as UTF-8 and then as Base64, so "a"
        // and "b" give "Basic YTpi". The value is rebuilt on every call.
        return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
