/*
 * Value key for one AIS, built from its type and URL; it works in hash maps and sets because
 * equals and hashCode use the same two fields.
 */
package com.cz.cgm.tsman.core;

import java.util.Objects;

/**
 * Key of one AIS: the pair (aisType, aisUrl).
 */
public class AisInfoKey {

    private final String aisType;
    private final String aisUrl;

    public AisInfoKey(String aisType, String aisUrl) {
        this.aisType = aisType;
        this.aisUrl = aisUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AisInfoKey)) {
            return false;
        }
        AisInfoKey other = (AisInfoKey) o;
        // Objects.equals treats two null fields as equal, so a key with a null type still matches
        // another key with a null type.
        return Objects.equals(aisType, other.aisType) && Objects.equals(aisUrl, other.aisUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aisType, aisUrl);
    }
}
