/*
 * Runs ERepositoryService against an ERepositoryStandIn started once on port 12377 over a
 * temporary folder that holds the eParafa repository with one stored file. Tests go through a full
 * file lifecycle: upload, download, size, filtered metadata listing, metadata update and delete.
 * They also cover a file id with URL query characters and parallel uploads under one file name.
 * Every call carries the two X-CGM headers from headers(), and files are addressed by repository
 * plus file id through identifier().
 */
package com.cz.cgm.tsman.erepository.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.tsman.common.TsmanException;
import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;

import tsman.stubs.ERepositoryStandIn;

class ERepositoryServiceTest {

    /**
     * Used both as the folder name under the root and in every identifier and filter.
     */
    private static final String REPOSITORY = "eParafa";

    /**
     * Shared by all tests and started and stopped once, so repository contents persist from one
     * test to the next.
     */
    private static ERepositoryStandIn standIn;

    private final ERepositoryService service = new ERepositoryService();

    @BeforeAll
    static void startStandIn() throws Exception {
        Path folder = Files.createTempDirectory("erepository.test");
        // The name holds +, & and =, which carry meaning in a URL query;
        // fileIdWithQueryCharactersIsDownloaded fetches it by the id scan+1&2=3.
        Files.write(Files.createDirectories(folder.resolve(REPOSITORY)).resolve("scan+1&2=3.pdf"), "%PDF-1.7 stored".getBytes(StandardCharsets.US_ASCII));
        standIn = new ERepositoryStandIn(12377, folder);
        standIn.start();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @Test
    void putGetListUpdateDelete() {
        HttpHeaders headers = headers();
        byte[] content = "%PDF-1.7 test content".getBytes(StandardCharsets.US_ASCII);

        // The original name has two dots; the extension must come back as pdf, the part after the
        // last dot.
        FileIdentifierDto added = service.putFileToRepository(
                new MockMultipartFile("file", "report.final.pdf", "application/pdf", content), REPOSITORY, headers).getBody();
        assertEquals(REPOSITORY, added.getRepository());
        assertEquals("pdf", added.getFileExtension());
        String fileId = added.getFileId();

        FileIdentifierDto downloaded = service.getFileFromRepository(identifier(fileId), headers).getBody();
        assertArrayEquals(content, downloaded.getFileContent());
        assertEquals("pdf", downloaded.getFileExtension());
        // getFileSize returns the byte count, here 21 for "%PDF-1.7 test content".
        assertEquals(content.length, service.getFileSize(identifier(fileId), headers));

        MetadataFilterDto filter = new MetadataFilterDto();
        filter.setRepository(REPOSITORY);
        // A fresh upload has state Unknown, so filtering on Unknown must find it.
        filter.setSignatureStateInclude(FileSignatureState.Unknown);
        assertTrue(find(service.getListFileMetadataPaged(filter, headers, 100, 0).getBody(), fileId).isPresent());

        // withNano(0) keeps whole seconds so the later equality check does not depend on
        // fractional seconds surviving storage.
        LocalDateTime expiration = LocalDateTime.now().plusDays(30).withNano(0);
        FileMetadataDto metadata = new FileMetadataDto();
        metadata.setRepository(REPOSITORY);
        metadata.setFileId(fileId);
        metadata.setSignatureState(FileSignatureState.SignedWithTimestamp);
        metadata.setSignatureExpiration(expiration);
        service.updateFileMetadata(metadata, headers);

        // After the update the file no longer matches Unknown; the filter is then switched to the
        // new state with a one-day window either side of the expiration.
        assertTrue(find(service.getListFileMetadataPaged(filter, headers, 100, 0).getBody(), fileId).isEmpty());
        filter.setSignatureStateInclude(FileSignatureState.SignedWithTimestamp);
        filter.setSignatureExpirationFrom(expiration.minusDays(1));
        filter.setSignatureExpirationTo(expiration.plusDays(1));
        FileMetadataDto listed = find(service.getListFileMetadataPaged(filter, headers, 100, 0).getBody(), fileId).orElseThrow();
        assertEquals(FileSignatureState.SignedWithTimestamp, listed.getSignatureState());
        assertEquals(expiration, listed.getSignatureExpiration());

        service.deleteFile(identifier(fileId), headers);
        // After delete, a download throws TsmanException whose message holds one of two not-found
        // wordings.
        TsmanException e = assertThrows(TsmanException.class, () -> service.getFileFromRepository(identifier(fileId), headers));
        assertTrue(e.getMessage().contains("nenalezen") || e.getMessage().contains("nebyl nalezen"), e.getMessage());
    }

    @Test
    void fileIdWithQueryCharactersIsDownloaded() {
        FileIdentifierDto downloaded = service.getFileFromRepository(identifier("scan+1&2=3"), headers()).getBody();
        assertArrayEquals("%PDF-1.7 stored".getBytes(StandardCharsets.US_ASCII), downloaded.getFileContent());
    }

    @Test
    void concurrentUploadsOfOneFileNameKeepTheirOwnContent() throws Exception {
        // 16 uploads on 8 threads, all named scan.pdf, so uploads of the same name may overlap in
        // time.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> uploads = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                // Each content carries its index so crossed content between uploads is detected.
                byte[] content = ("%PDF-1.7 upload " + i).getBytes(StandardCharsets.US_ASCII);
                uploads.add(pool.submit(() -> service.putFileToRepository(
                        new MockMultipartFile("file", "scan.pdf", "application/pdf", content), REPOSITORY, headers()).getBody().getFileId()));
            }
            // Futures are read in submission order; each returned id must yield its own upload's
            // content, so ids must differ per upload.
            for (int i = 0; i < uploads.size(); i++) {
                assertEquals("%PDF-1.7 upload " + i, new String(service.getFileFromRepository(identifier(uploads.get(i).get()), headers())
                        .getBody().getFileContent(), StandardCharsets.US_ASCII));
            }
        } finally {
            // shutdown lets running tasks finish but accepts no new ones.
            pool.shutdown();
        }
    }

    /**
     * A new header set per call; the AIS URL is sent unencoded here.
     */
    private static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-CGM-AISTYPE", "MEDICUS");
        headers.add("X-CGM-AISURL", "http://127.0.0.1/ais");
        return headers;
    }

    private static FileIdentifierDto identifier(String fileId) {
        FileIdentifierDto fid = new FileIdentifierDto();
        fid.setRepository(REPOSITORY);
        fid.setFileId(fileId);
        return fid;
    }

    /**
     * First metadata entry with the given id, or empty if none.
     */
    private static Optional<FileMetadataDto> find(List<FileMetadataDto> list, String fileId) {
        return list.stream().filter(m -> fileId.equals(m.getFileId())).findFirst();
    }
}
