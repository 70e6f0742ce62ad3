/*
 * Adds a new document timestamp to a signed PDF. The method first reads the PDF with
 * PdfTimestampExtractor and refuses it when the last timestamp or signer certificate has already
 * expired. It then loads the PDF with PDFBox, adds an empty document-timestamp signature and saves
 * incrementally to the result file. During that save PDFBox calls requestTimeStamp with the bytes
 * to be covered. That method hashes them, asks the timestamp authority over HTTP with the
 * credential's Authorization header, and returns the checked RFC 3161 token as the signature
 * contents.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends a signed PDF with a new document timestamp (ETSI.RFC3161) from a timestamp authority,
 * saved incrementally after the existing revisions.
 */
public class PdfDocumentExtender {

    private static final Logger logger = LoggerFactory.getLogger(PdfDocumentExtender.class);

    public void extendPdfSignature(String tsaUrl, TimestampCredential credential, String sourcePath, String resultPath) throws IOException {
        logger.info(String.format("+extendPdfSignature|%s|%s|%s", tsaUrl, sourcePath, resultPath));

        // A new timestamp cannot vouch for a signature whose last timestamp or signer certificate
        // has already expired.
        Date expiration = new PdfTimestampExtractor().extractPdfLastTimestampDate(sourcePath).getLastTimestampDate();
        // A null date means no signature was found, so no expiry check is made and a PDF without
        // signatures is still stamped.
        if (expiration != null && expiration.before(new Date())) {
            throw new IOException(String.format("Certificate of the last signature of %s is expired at signing (%s)", sourcePath, expiration));
        }

        // The output is opened, truncating any existing file, before anything is written. If an
        // exception occurs, both document and stream are closed, which can leave a partial result
        // file.
        try (PDDocument document = Loader.loadPDF(new File(sourcePath));
             OutputStream outputStream = Files.newOutputStream(Paths.get(resultPath))) {
            PDSignature signature = new PDSignature();
            // DOC_TIME_STAMP with subfilter ETSI.RFC3161 makes the signature a bare timestamp
            // token. PdfTimestampExtractor recognises this subfilter and reads the contents
            // directly as a TimeStampToken.
            signature.setType(COSName.DOC_TIME_STAMP);
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
            // The lambda is only registered here and runs inside saveIncremental. So addSignature
            // must come before the save, and any timestamp failure comes out of saveIncremental as
            // an IOException.
            document.addSignature(signature, content -> requestTimeStamp(tsaUrl, credential, content));
            document.saveIncremental(outputStream);
        }

        logger.info(String.format("-extendPdfSignature"));
    }

    /**
     * RFC 3161 request for the SHA-256 digest of the content; returns the checked token.
     */
    private byte[] requestTimeStamp(String tsaUrl, TimestampCredential credential, InputStream content) throws IOException {
        try {
            TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
            // Asks the authority to put its certificate in the token. PdfTimestampExtractor later
            // reads that certificate's expiry from the token, and without it would fail with
            // "Signer certificate not found".
            requestGenerator.setCertReq(true);
            // An empty policy requests none. A non-empty policy must be a dotted OID; otherwise
            // ASN1ObjectIdentifier throws IllegalArgumentException, which is not turned into
            // IOException.
            if (!credential.getPolicy().isEmpty()) {
                requestGenerator.setReqPolicy(new ASN1ObjectIdentifier(credential.getPolicy()));
            }
            // The whole signed content is read into memory before hashing.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(IOUtils.toByteArray(content));
            // A random nonce lets validate() below reject a response that does not belong to this
            // request.
            TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256, digest, BigInteger.valueOf(new SecureRandom().nextLong()));

            HttpPost httpPost = new HttpPost(tsaUrl);
            httpPost.addHeader("Content-Type", "application/timestamp-query");
            httpPost.addHeader("Authorization", credential.getAuthorization());
            httpPost.setEntity(new ByteArrayEntity(request.getEncoded()));
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    throw new IOException(String.format("Timestamp authority refused the request: HTTP %s", statusCode));
                }
                TimeStampResponse timeStampResponse = new TimeStampResponse(EntityUtils.toByteArray(response.getEntity()));
                // validate checks the response against the request (the digest, the nonce, and the
                // policy if one was asked for). On a mismatch it throws TSPException, which the
                // catch below turns into IOException.
                timeStampResponse.validate(request);
                TimeStampToken timeStampToken = timeStampResponse.getTimeStampToken();
                // A rejected request can come back with HTTP 200 and no token; the status string
                // then gives the reason.
                if (timeStampToken == null) {
                    throw new IOException(String.format("Timestamp authority gave no token: %s", timeStampResponse.getStatusString()));
                }
                return timeStampToken.getEncoded();
            }
        } catch (TSPException | NoSuchAlgorithmException e) {
            throw new IOException(String.format("Timestamp cannot be made: %s", e.getMessage()), e);
        }
    }
}
