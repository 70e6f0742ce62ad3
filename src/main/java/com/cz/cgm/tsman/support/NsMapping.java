/*
 * Pairs a namespace prefix with its URI; the fields and getters are package-private, so only this
 * package reads them.
 */
package com.cz.cgm.tsman.support;

public class NsMapping {
    String prefix;
    String nsUri;

    public NsMapping(String prefix, String nsUri) {
        this.nsUri = nsUri;
        this.prefix = prefix;
    }

    String getPrefix() {
        return prefix;
    }

    String getNsUri() {
        return nsUri;
    }
}
