/*
 * Inspects the signatures of a PDF. It first runs a cheap byte check of the header and trailer,
 * then PDFBox lists the signature dictionaries and Bouncy Castle parses the CMS contents of each
 * one. Every signature goes into a MedicusSignatureList, and the signature whose byte range ends
 * latest sets the returned state and expiry date. A file that fails the checks or has an
 * unreadable signature throws IOException instead of returning a state.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import com.cz.cgm.tsman.erepository.FileSignatureState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the signatures of a PDF. The last one (of the latest revision) decides the result: a
 * document timestamp, or a signature carrying a signature timestamp, gives SignedWithTimestamp and
 * the expiry of the timestamp's TSA certificate; a signature without one gives
 * SignedWithoutTimestamp and the expiry of the signer's certificate; no signature gives NotSigned.
 */
public class PdfTimestampExtractor {

    private static final Logger logger = LoggerFactory.getLogger(PdfTimestampExtractor.class);

    private static final String SUBFILTER_RFC3161 = "ETSI.RFC3161";
    // The end-of-file marker (with startxref before it) must be within the last 1024 bytes.
    private static final int TRAILER_LENGTH = 1024;

    public PdfTimestampExtractorResult extractPdfLastTimestampDate(String path) throws IOException {
        logger.info(String.format("+extractPdfLastTimestampDate|%s", path));

        byte[] content = Files.readAllBytes(Paths.get(path));
        // A file shorter than five bytes gives a shorter head and is rejected like any other
        // non-PDF.
        String head = new String(content, 0, Math.min(5, content.length), StandardCharsets.ISO_8859_1);
        if (!head.equals("%PDF-")) {
            throw new IOException(String.format("Not supported document|%s", path));
        }
        // For a 5000-byte file the check covers bytes 3976 to 4999; a file of 1024 bytes or less
        // is searched whole. A file cut before its last startxref normally fails here.
        int tailStart = Math.max(0, content.length - TRAILER_LENGTH);
        if (!new String(content, tailStart, content.length - tailStart, StandardCharsets.ISO_8859_1).contains("startxref")) {
            throw new IOException(String.format("PDF startxref not found|%s", path));
        }

        MedicusSignatureList signatureList = new MedicusSignatureList();
        // These defaults are returned when the PDF has no signatures: NotSigned and a null date.
        int state = FileSignatureState.NotSigned.getValue();
        Date lastDate = null;
        long lastEnd = -1;
        try (PDDocument document = Loader.loadPDF(content)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                // For a document timestamp this CMS is the token itself, so the certificate found
                // below is the authority's.
                CMSSignedData signedData = new CMSSignedData(signature.getContents());
                X509CertificateHolder certificate = getSignerCertificate(signedData);
                TimeStampToken timeStampToken = SUBFILTER_RFC3161.equals(signature.getSubFilter())
                        ? new TimeStampToken(signedData) : getSignatureTimeStamp(signedData);
                // The expiry comes from the timestamp authority's certificate when there is a
                // token, and otherwise from the signer's certificate.
                Date expiration = timeStampToken == null ? certificate.getNotAfter()
                        : getSignerCertificate(timeStampToken.toCMSSignedData()).getNotAfter();
                // The /M sign date wins. Without it the token's generation time is used, and null
                // when there is neither.
                Date signDate = signature.getSignDate() != null ? signature.getSignDate().getTime()
                        : timeStampToken != null ? timeStampToken.getTimeStampInfo().getGenTime() : null;
                signatureList.add(signature.getName(), certificate.getSubject().toString(), signDate, timeStampToken != null, expiration);

                int[] byteRange = signature.getByteRange();
                // ByteRange is [start1, length1, start2, length2], so start2 + length2 is where
                // the signed bytes end: [0, 1000, 9000, 500] ends at 9500. A later revision ends
                // later. The long cast keeps the sum from overflowing an int.
                long end = (long) byteRange[2] + byteRange[3];
                // The comparison is strict, so when two ends are equal the signature that came
                // first in the list is kept.
                if (end > lastEnd) {
                    lastEnd = end;
                    lastDate = expiration;
                    state = timeStampToken != null ? FileSignatureState.SignedWithTimestamp.getValue()
                            : FileSignatureState.SignedWithoutTimestamp.getValue();
                }
            }
        } catch (CMSException | TSPException e) {
            // CMS and token parse errors become IOException. A missing certificate already throws
            // IOException from getSignerCertificate.
            throw new IOException(String.format("Signature cannot be read|%s|%s", path, e.getMessage()), e);
        }

        PdfTimestampExtractorResult result = new PdfTimestampExtractorResult(state, lastDate, signatureList);
        logger.info(String.format("-extractPdfLastTimestampDate|%s", result));
        return result;
    }

    private static SignerInformation getSigner(CMSSignedData signedData) {
        // Takes the first signer only; a CMS with no signers makes next() throw
        // NoSuchElementException.
        return signedData.getSignerInfos().getSigners().iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static X509CertificateHolder getSignerCertificate(CMSSignedData signedData) throws IOException {
        // Returns the first certificate that matches the signer's ID, so the loop never goes past
        // one element.
        for (Object certificate : signedData.getCertificates().getMatches(getSigner(signedData).getSID())) {
            return (X509CertificateHolder) certificate;
        }
        throw new IOException("Signer certificate not found");
    }

    /**
     * The signature-timestamp token of an unsigned attribute of the signer, or null.
     */
    private static TimeStampToken getSignatureTimeStamp(CMSSignedData signedData) throws IOException, CMSException, TSPException {
        AttributeTable attributes = getSigner(signedData).getUnsignedAttributes();
        // No unsigned attributes, or no attribute of the signature-timestamp type, means the
        // signature carries no timestamp.
        Attribute attribute = attributes == null ? null : attributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return null;
        }
        // The first attribute value is an encoded ContentInfo. It parses as CMSSignedData and then
        // as a token, and any further values are ignored.
        return new TimeStampToken(new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
    }
}
