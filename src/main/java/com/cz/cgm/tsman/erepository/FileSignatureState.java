/*
 * Lists the signature states a file can have, each tied to an integer code, and looks a state up
 * by its code.
 */
package com.cz.cgm.tsman.erepository;

public enum FileSignatureState {

    Unknown(-1),

    NotSigned(0),

    SignedWithoutTimestamp(1),

    SignedWithTimestamp(2),

    Unrecognized(3);


    private final int value;

    FileSignatureState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FileSignatureState fromValue(int value) {
        for (FileSignatureState n : FileSignatureState.values()) {
            if (n.getValue() == value)
                return n;
        }
        // Codes outside -1..3 give null, not Unknown.
        return null;
    }
}
