/*
 * Base for the ways of authenticating to the timestamp authority. PdfDocumentExtender sends
 * getAuthorization() as a header and getPolicy() as the requested OID.
 */
package com.cz.cgm.tsman.erepository.timestamp;

/**
 * Credential for the timestamp authority: the value of the HTTP Authorization header and the
 * requested TSA policy OID ("" for none).
 */
public abstract class TimestampCredential {

    private final String policy;

    protected TimestampCredential(String policy) {
        this.policy = policy;
    }

    public String getPolicy() {
        return policy;
    }

    public abstract String getAuthorization();
}
