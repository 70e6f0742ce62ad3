/*
 * Runs CgmTSManMain.run() end to end against local HTTP servers. These are two timestamp
 * authorities on ports 12380 and 12381, an eRepository server over a temporary folder, and an NCC
 * server whose modules a test can add. Each test writes PDFs into the eParafa repository folder
 * and writes the application config and database list in startMain. It then runs the main once or
 * twice and checks the files and the metadata listed back through ERepositoryService. The config
 * folder is emptied before every test, so files left by one test never reach the next.
 */
package com.cz.cgm.tsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;
import com.cz.cgm.tsman.erepository.service.ERepositoryService;
import com.cz.cgm.tsman.erepository.timestamp.PdfDocumentExtender;
import com.cz.cgm.tsman.erepository.timestamp.PdfTestFiles;
import com.cz.cgm.tsman.erepository.timestamp.UserPasswordTimestampCredential;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;

import tsman.stubs.ERepositoryStandIn;
import tsman.stubs.NccStandIn;
import tsman.stubs.ServerCoreStandIn;
import tsman.stubs.TsaStandIn;

/**
 * The timer's jobs through CgmTSManMain.run(), against the stand-ins: the timestamp authority of
 * tsman.restampingUrl (port 12380, set in the pom), the eRepository and the NCC token service. The
 * AIS of the one database comes from the AIS backup of cgmtsman.xml.
 */
class CgmTSManMainTest {

    private static final String AIS_URL = "http://127.0.0.1/ais1";
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86_400_000L;

    private static TsaStandIn tsa;
    private static TsaStandIn shortLivedTsa;

    @TempDir
    Path folder;

    private ERepositoryStandIn eRepository;
    private NccStandIn ncc;

    @BeforeAll
    static void startTsas() throws Exception {
        // Both authorities accept the user and password that addSigned uses. Stamps from
        // shortLivedTsa are the ones the restamping tests expect to be renewed.
        tsa = new TsaStandIn(12380, 3650, "tsuser", "tspass");
        tsa.start();
        shortLivedTsa = new TsaStandIn(12381, 100, "tsuser", "tspass");
        shortLivedTsa.start();
    }

    @AfterAll
    static void stopTsas() {
        tsa.stop();
        shortLivedTsa.stop();
    }

    @BeforeEach
    void startStandIns() throws Exception {
        // Emptied first so that a remote configuration file written by one test, as in
        // customerSleepWindowStopsTheWork, cannot affect another test.
        FileUtils.cleanDirectory(Configuration.getAppConfigPath().toFile());
        Files.createDirectories(folder.resolve("repository/eParafa"));
        Files.createDirectories(folder.resolve("work"));
        // A fresh NCC server per test starts with no modules; tokenRefreshNeedsQtsForRestamping
        // adds QTS between two runs of the same main.
        ncc = new NccStandIn(12343);
        ncc.start();
    }

    @AfterEach
    void stopStandIns() {
        ncc.stop();
        // eRepository is only started by startMain, so a test that failed before calling it leaves
        // the field null.
        if (eRepository != null) {
            eRepository.stop();
        }
    }

    private CgmTSManMain startMain(String userCredentials) throws Exception {
        // usercredentials is inserted as given, and the tests without user credentials pass an
        // empty value. The aisInfoBackup entry has the same URL as the db1 line below. Its lsmclid
        // equals the customers attribute in customerSleepWindowStopsTheWork.
        Files.writeString(Configuration.getAppConfigFile().toPath(), "<configuration><appSettings>"
                + "<analysis><maxrepofiles>50</maxrepofiles><numberperhour>360000</numberperhour></analysis>"
                + "<restamping><maxrepofiles>50</maxrepofiles><numberperhour>360000</numberperhour>"
                + "<usercredentials>" + userCredentials + "</usercredentials></restamping></appSettings>"
                + "<aisInfoBackup><aisInfo><aistype>MEDICUS</aistype><aisurl>" + AIS_URL + "</aisurl>"
                + "<aswkey>key1</aswkey><aswserial>serial1</aswserial><lsmclid>sap1</lsmclid></aisInfo></aisInfoBackup>"
                + "</configuration>");
        // One database, whose JSON has the shape that AisInfoWrapper parses.
        Path databases = Files.writeString(folder.resolve("servercore.properties"),
                "db1={\"aisType\":\"MEDICUS\",\"aisUrl\":\"" + AIS_URL + "\"}\n");
        eRepository = new ERepositoryStandIn(12377, folder.resolve("repository"));
        eRepository.start();
        return new CgmTSManMain(new ServerCoreStandIn(databases.toString()));
    }

    private Path stored(String fileId) {
        return folder.resolve("repository/eParafa/" + fileId + ".pdf");
    }

    /** A signed PDF, timestamped by the given authority unless it is null. */
    private void addSigned(String fileId, TsaStandIn timestampAuthority, Date signerNotAfter) throws Exception {
        Path work = folder.resolve("work");
        // The signed PDF is built in work/signed.pdf and then copied or stamped into the
        // repository folder, so repeated calls reuse the same work file.
        PdfTestFiles.signed(work, signerNotAfter);
        if (timestampAuthority == null) {
            Files.copy(work.resolve("signed.pdf"), stored(fileId));
        } else {
            // The port is picked by the identity of the authority object. Stamping adds a document
            // timestamp, so a stamped file carries two signatures.
            new PdfDocumentExtender().extendPdfSignature("http://127.0.0.1:" + (timestampAuthority == tsa ? 12380 : 12381),
                    new UserPasswordTimestampCredential("tsuser", "tspass", ""), work.resolve("signed.pdf").toString(), stored(fileId).toString());
        }
    }

    private static Map<String, FileMetadataDto> listRepository() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-CGM-AISTYPE", "MEDICUS");
        headers.add("X-CGM-AISURL", AIS_URL);
        MetadataFilterDto filter = new MetadataFilterDto();
        filter.setRepository("eParafa");
        Map<String, FileMetadataDto> result = new HashMap<>();
        // One page of up to 100 entries is enough here. Entries are keyed by fileId, which matches
        // the stored file names without .pdf.
        new ERepositoryService().getListFileMetadataPaged(filter, headers, 100, 0).getBody()
                .forEach(item -> result.put(item.getFileId(), item));
        return result;
    }

    private static LocalDateTime local(Date date) {
        // Nanoseconds are dropped so the expected value equals an expiry stored to the second.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).withNano(0);
    }

    @Test
    void analysisWritesStatesAndMedicusTag() throws Exception {
        // About 1000 days ahead, so the signer certificate stays valid during the run.
        Date signerNotAfter = new Date(System.currentTimeMillis() + 1000 * DAY);
        addSigned("signed", null, signerNotAfter);
        addSigned("stamped", tsa, signerNotAfter);
        PdfTestFiles.unsigned(folder.resolve("work"));
        Files.copy(folder.resolve("work/unsigned.pdf"), stored("unsigned"));
        Files.writeString(stored("text"), "not a pdf");
        byte[] unsigned = Files.readAllBytes(stored("unsigned"));
        // Keeps only the bytes before the last startxref, so the trailer check of
        // PdfTimestampExtractor fails and the file is expected to be Unrecognized.
        Files.write(stored("cut"), Arrays.copyOf(unsigned, new String(unsigned, StandardCharsets.ISO_8859_1).lastIndexOf("startxref")));
        // A copy of the signed file in the analysis folder, whose result the main is expected to
        // log to standard error.
        Path diagnostic = Files.copy(stored("signed"), Configuration.getAnalysisPath().resolve("cgmtsmantest.pdf"));
        CgmTSManMain main = startMain("");

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured for the log assertion. The finally block restores it even if
        // run() throws, and removes the diagnostic copy as well.
        System.setErr(new PrintStream(log, true));
        try {
            main.run();
        } finally {
            System.setErr(err);
            Files.delete(diagnostic);
            main.close();
        }

        Map<String, FileMetadataDto> files = listRepository();
        assertEquals(FileSignatureState.NotSigned, files.get("unsigned").getSignatureState());
        assertNull(files.get("unsigned").getSignatureExpiration());
        assertEquals(FileSignatureState.SignedWithoutTimestamp, files.get("signed").getSignatureState());
        assertEquals(local(signerNotAfter), files.get("signed").getSignatureExpiration());
        assertEquals(FileSignatureState.SignedWithTimestamp, files.get("stamped").getSignatureState());
        // The stamped file's expiry is that of the authority's certificate, not the signer's,
        // because its newest signature is the document timestamp.
        assertEquals(local(tsa.getCertificate().getNotAfter()), files.get("stamped").getSignatureExpiration());
        assertEquals(FileSignatureState.Unrecognized, files.get("text").getSignatureState());
        assertEquals(FileSignatureState.Unrecognized, files.get("cut").getSignatureState());
        String tag = files.get("stamped").getTag();
        // The stamped file's tag lists both the signer's signature without a timestamp and the
        // document timestamp.
        assertTrue(tag.startsWith("<signatures>") && tag.contains("timestamp=\"false\"") && tag.contains("timestamp=\"true\""), tag);
        // The diagnostic copy of the signed file is expected to be logged with state 1.
        assertTrue(log.toString().contains("doTestFileAnalysis->pdfExtractorResult|cgmtsmantest.pdf|state:1"), "diagnostic file not logged");
    }

    @Test
    void restampingWithUserCredentials() throws Exception {
        addSigned("expiring", shortLivedTsa, new Date(System.currentTimeMillis() + 1000 * DAY));
        addSigned("lasting", tsa, new Date(System.currentTimeMillis() + 1000 * DAY));
        byte[] lasting = Files.readAllBytes(stored("lasting"));
        // The credentials value goes into usercredentials as it stands.
        CgmTSManMain main = startMain("dHN1c2VyOnRzcGFzcw==");

        main.run();
        main.close();

        // Three signatures are expected: the signer's, the short-lived stamp and the new stamp.
        assertEquals(3, PdfTestFiles.signatureCount(stored("expiring")));
        FileMetadataDto expiring = listRepository().get("expiring");
        assertEquals(FileSignatureState.SignedWithTimestamp, expiring.getSignatureState());
        // The new expiry is that of the authority on port 12380, the tsman.restampingUrl named in
        // the class comment.
        assertEquals(local(tsa.getCertificate().getNotAfter()), expiring.getSignatureExpiration());
        // The file stamped by the long-lived authority must stay byte-for-byte unchanged.
        assertTrue(Arrays.equals(lasting, Files.readAllBytes(stored("lasting"))));
    }

    @Test
    void tokenRefreshNeedsQtsForRestamping() throws Exception {
        addSigned("expiring", shortLivedTsa, new Date(System.currentTimeMillis() + 1000 * DAY));
        CgmTSManMain main = startMain("");

        main.run();
        // Without the QTS module and without user credentials, nothing is restamped.
        assertEquals(2, PdfTestFiles.signatureCount(stored("expiring")));

        ncc.addModule("QTS");
        // The same main runs again after the module is added.
        main.run();
        main.close();
        assertEquals(3, PdfTestFiles.signatureCount(stored("expiring")));
    }

    @Test
    void customerSleepWindowStopsTheWork() throws Exception {
        // A remote configuration whose sleep window covers every day and the whole day, for the
        // customer id that startMain also uses as lsmclid.
        Files.writeString(Configuration.getAppConfigPath().resolve("CGM_CIS_RTS-R-C_1.xml"), "<remoteConfiguration>"
                + "<appSettings customers=\"sap1\"><general><sleep days=\"1,2,3,4,5,6,7\"><from>00:00</from><to>23:59</to></sleep></general></appSettings>"
                + "</remoteConfiguration>");
        addSigned("signed", null, new Date(System.currentTimeMillis() + 1000 * DAY));
        ncc.addModule("QTS");
        CgmTSManMain main = startMain("");

        main.run();
        main.close();

        // Unknown is expected because the file is not analysed while the sleep window is active.
        assertEquals(FileSignatureState.Unknown, listRepository().get("signed").getSignatureState());
    }
}
