/*
 * Tests PdfTimestampExtractor and PdfDocumentExtender against a TsaStandIn started once on a free
 * local port, built with 365 and a user and password that the tests pass back in credentials. Each
 * test gets its own temporary folder, fixtures come from PdfTestFiles, and restamp always writes
 * result.pdf there. Extractor tests cover unsigned, signed and timestamped files and two malformed
 * inputs. Extender tests cover a wrong password, JWT tokens with and without a QTS module, and an
 * expired signer.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tsman.stubs.TsaStandIn;

class PdfTimestampTest {

    /**
     * Milliseconds per day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86_400_000L;

    private static TsaStandIn tsa;
    private static String tsaUrl;

    @TempDir
    Path folder;

    @BeforeAll
    static void startTsa() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port number for the TSA to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tsa = new TsaStandIn(port, 365, "tsuser", "tspass");
        tsa.start();
        tsaUrl = "http://127.0.0.1:" + port + "/tsa";
    }

    @AfterAll
    static void stopTsa() {
        tsa.stop();
    }

    private static PdfTimestampExtractorResult extract(Path path) throws IOException {
        return new PdfTimestampExtractor().extractPdfLastTimestampDate(path.toString());
    }

    /**
     * Comparisons drop milliseconds, which certificate validity times do not keep.
     */
    private static long seconds(Date date) {
        return date.getTime() / 1000;
    }

    /**
     * Runs the extender from source into folder/result.pdf and returns that path; a second call in
     * one test overwrites it.
     */
    private Path restamp(TimestampCredential credential, Path source) throws IOException {
        Path result = folder.resolve("result.pdf");
        new PdfDocumentExtender().extendPdfSignature(tsaUrl, credential, source.toString(), result.toString());
        return result;
    }

    /**
     * Builds an HMAC256-signed JWT expiring a day from now, whose tenant claim holds sapId and a
     * list of code maps. For example, jwt("ABC", "QTS") gives modules [{code: ABC}, {code: QTS}].
     */
    private static String jwt(String... modules) {
        List<Map<String, String>> moduleList = Arrays.stream(modules).map(code -> Map.of("code", code)).toList();
        return JWT.create().withExpiresAt(new Date(System.currentTimeMillis() + DAY))
                .withClaim("tenant", Map.of("sapId", "1234567", "modules", moduleList))
                .sign(Algorithm.HMAC256("test"));
    }

    @Nested
    class Extractor {

        @Test
        void unsignedIsNotSigned() throws Exception {
            PdfTimestampExtractorResult result = extract(PdfTestFiles.unsigned(folder));
            // A PDF without signatures gives state 0 and no date.
            assertEquals(0, result.getFileSignatureState());
            assertNull(result.getLastTimestampDate());
        }

        @Test
        void signedWithoutTimestampGivesSignerExpiry() throws Exception {
            X509Certificate signer = PdfTestFiles.signed(folder, new Date(System.currentTimeMillis() + 100 * DAY));
            PdfTimestampExtractorResult result = extract(folder.resolve("signed.pdf"));
            // Signed but not timestamped gives state 1, and the reported date is the signer
            // certificate's notAfter.
            assertEquals(1, result.getFileSignatureState());
            assertEquals(seconds(signer.getNotAfter()), seconds(result.getLastTimestampDate()));
        }

        @Test
        void documentTimestampGivesTsaExpiry() throws Exception {
            PdfTestFiles.signed(folder, new Date(System.currentTimeMillis() + 100 * DAY));
            Path source = folder.resolve("signed.pdf");
            Path result = restamp(new UserPasswordTimestampCredential("tsuser", "tspass", ""), source);

            PdfTimestampExtractorResult extracted = extract(result);
            // After restamping the state is 2 and the date follows the TSA certificate rather than
            // the signer's.
            assertEquals(2, extracted.getFileSignatureState());
            assertEquals(seconds(tsa.getCertificate().getNotAfter()), seconds(extracted.getLastTimestampDate()));
            // Restamping adds exactly one signature dictionary to the source's count.
            assertEquals(PdfTestFiles.signatureCount(source) + 1, PdfTestFiles.signatureCount(result));
            // The list serialises both the original signature (timestamp="false") and the added
            // timestamp (timestamp="true").
            String xml = extracted.getMedicusSignatureList().toXml();
            assertTrue(xml.startsWith("<signatures><signature ") && xml.endsWith("</signatures>"), xml);
            assertTrue(xml.contains("timestamp=\"false\"") && xml.contains("timestamp=\"true\""), xml);
        }

        @Test
        void textFileIsNotSupported() throws Exception {
            // Plain text under a .pdf name is rejected by its content, not its extension.
            Path text = Files.writeString(folder.resolve("note.pdf"), "just text");
            assertTrue(assertThrows(IOException.class, () -> extract(text)).getMessage().contains("Not supported document"));
        }

        @Test
        void pdfWithoutStartxrefIsRefused() throws Exception {
            byte[] content = Files.readAllBytes(PdfTestFiles.unsigned(folder));
            // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset,
            // and the copy ends just before the last startxref.
            int cut = new String(content, StandardCharsets.ISO_8859_1).lastIndexOf("startxref");
            Path truncated = Files.write(folder.resolve("truncated.pdf"), Arrays.copyOf(content, cut));
            assertTrue(assertThrows(IOException.class, () -> extract(truncated)).getMessage().contains("PDF startxref not found"));
        }
    }

    @Nested
    class Extender {

        @Test
        void wrongPasswordIsRefused() throws Exception {
            PdfTestFiles.signed(folder, new Date(System.currentTimeMillis() + 100 * DAY));
            IOException e = assertThrows(IOException.class,
                    () -> restamp(new UserPasswordTimestampCredential("tsuser", "wrong", ""), folder.resolve("signed.pdf")));
            // The TSA's 401 answer shows up in the IOException message.
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        }

        @Test
        void tokenWithoutQtsIsRefusedAndWithQtsAccepted() throws Exception {
            PdfTestFiles.signed(folder, new Date(System.currentTimeMillis() + 100 * DAY));
            Path source = folder.resolve("signed.pdf");
            // A token whose modules lack QTS gets 401; adding QTS lets the same source be
            // restamped to state 2.
            IOException e = assertThrows(IOException.class, () -> restamp(new TokenTimestampCredential(jwt("ABC"), ""), source));
            assertTrue(e.getMessage().contains("401"), e.getMessage());

            assertEquals(2, extract(restamp(new TokenTimestampCredential(jwt("ABC", "QTS"), ""), source)).getFileSignatureState());
        }

        @Test
        void expiredSignerIsNotExtended() throws Exception {
            // The certificate expired a day ago while the signature is dated now, so the signer is
            // already expired at signing time.
            PdfTestFiles.signed(folder, new Date(System.currentTimeMillis() - DAY));
            IOException e = assertThrows(IOException.class,
                    () -> restamp(new UserPasswordTimestampCredential("tsuser", "tspass", ""), folder.resolve("signed.pdf")));
            assertTrue(e.getMessage().contains("is expired at signing"), e.getMessage());
        }
    }
}
