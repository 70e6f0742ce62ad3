/*
 * Immutable result of PdfTimestampExtractor: the signature state as an int, the expiry date taken
 * from the newest signature, and the list of all signatures.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import java.util.Date;

/**
 * What PdfTimestampExtractor found: the signature state (values of FileSignatureState), the date
 * when the last timestamp (or signer certificate) expires, and the list of all signatures.
 */
public class PdfTimestampExtractorResult {

    private final int fileSignatureState;
    /**
     * Null when the PDF has no signature; PdfDocumentExtender then skips its expiry check.
     */
    private final Date lastTimestampDate;
    private final MedicusSignatureList medicusSignatureList;

    public PdfTimestampExtractorResult(int fileSignatureState, Date lastTimestampDate, MedicusSignatureList medicusSignatureList) {
        this.fileSignatureState = fileSignatureState;
        this.lastTimestampDate = lastTimestampDate;
        this.medicusSignatureList = medicusSignatureList;
    }

    public int getFileSignatureState() {
        return fileSignatureState;
    }

    public Date getLastTimestampDate() {
        return lastTimestampDate;
    }

    public MedicusSignatureList getMedicusSignatureList() {
        return medicusSignatureList;
    }

    @Override
    public String toString() {
        // Only the signature count is logged, not the XML.
        return String.format("state:%s|lastTimestampDate:%s|signatures:%s", fileSignatureState, lastTimestampDate, medicusSignatureList.size());
    }
}
