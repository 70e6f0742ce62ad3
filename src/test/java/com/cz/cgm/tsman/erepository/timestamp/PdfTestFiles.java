/*
 * Builds PDF fixtures with PDFBox and Bouncy Castle in a caller-given folder under fixed names, so
 * a second call in the same folder overwrites earlier files. signed first writes unsigned.pdf and
 * loads it back. It then appends a signature as an incremental update, so signed.pdf holds the
 * unsigned bytes followed by a revision carrying the signature dictionary. signatureCount reopens
 * any PDF and counts its signature dictionaries, which tests compare before and after restamping.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes the PDFs of the tests: a one-page unsigned PDF and the same PDF signed (CMS detached,
 * adbe.pkcs7.detached) by a self-signed certificate that expires at a chosen time.
 */
public final class PdfTestFiles {

    /**
     * Private so the holder of static helpers is never instantiated.
     */
    private PdfTestFiles() {
    }

    /**
     * Writes a blank one-page PDF to folder/unsigned.pdf, replacing any earlier file, and returns
     * its path.
     */
    public static Path unsigned(Path folder) throws IOException {
        Path path = folder.resolve("unsigned.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(path.toFile());
        }
        return path;
    }

    /** Signs a new one-page PDF; returns the signer certificate, the file is folder/signed.pdf. */
    public static X509Certificate signed(Path folder, Date notAfter) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit RSA pair on every call, used both to self-sign the certificate and to
        // sign the CMS.
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer, O=tsman");
        // notBefore is one day (86,400,000 ms) before the earlier of now and notAfter, so the
        // validity period is never empty. For example, notAfter one day ago gives notBefore two
        // days ago.
        Date notBefore = new Date(Math.min(System.currentTimeMillis(), notAfter.getTime()) - 86_400_000L);
        // Issuer and subject are the same name, serial number 1, and the certificate is signed by
        // its own private key.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, notBefore, notAfter, name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), certificate));
        // The signer certificate is embedded in the CMS so a verifier finds it inside the
        // signature.
        generator.addCertificates(new JcaCertStore(List.of(certificate)));

        // As a side effect this rewrites unsigned.pdf in the same folder.
        File source = unsigned(folder).toFile();
        try (PDDocument document = Loader.loadPDF(source);
             OutputStream outputStream = Files.newOutputStream(folder.resolve("signed.pdf"))) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName("Test Signer");
            // The sign date is the current clock, independent of certificate validity, so an
            // already expired certificate still yields a signature dated now.
            signature.setSignDate(Calendar.getInstance());
            // PDFBox passes the bytes outside the signature placeholder; generate with false makes
            // a detached CMS that does not embed them.
            document.addSignature(signature, content -> {
                try {
                    return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
                } catch (Exception e) {
                    // The signing callback may only throw IOException, so checked exceptions from
                    // CMS generation are wrapped.
                    throw new IOException(e);
                }
            });
            // saveIncremental appends a revision to the loaded file's bytes and writes the result
            // to signed.pdf through the stream that try-with-resources closes.
            document.saveIncremental(outputStream);
        }
        return certificate;
    }

    public static int signatureCount(Path path) throws IOException {
        try (PDDocument document = Loader.loadPDF(path.toFile())) {
            // Counts all signature dictionaries, so a document timestamp added later raises the
            // count by one.
            return document.getSignatureDictionaries().size();
        }
    }
}
