/*
 * Serves repository operations by pairing two back ends. A SOAP service prepares metadata, reads
 * and updates metadata and deletes files, and a REST service moves file bytes. Reads first ask
 * SOAP for metadata to learn the file extension, then download through REST; writes let SOAP build
 * a metadata string that REST sends with the bytes. Uploads and downloads pass through temporary
 * files that are removed afterwards, and I/O failures surface as TsmanException.
 */
package com.cz.cgm.tsman.erepository.service;

import com.cz.cgm.tsman.common.TsmanException;
import com.cz.cgm.tsman.common.Utils;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class ERepositoryService {

    private final Logger logger = LoggerFactory.getLogger(ERepositoryService.class);

    private final SoapService soapService;

    private final RestService restService;

    /**
     * Each instance builds its own SOAP and REST clients, so every service object also gets its
     * own HTTP client.
     */
    public ERepositoryService() {
        soapService = new SoapService();
        restService = new RestService();
    }


    public ResponseEntity<FileIdentifierDto> addFileToRepository(FileIdentifierDto fid, HttpHeaders httpHeaders) {
        // Metadata must be built before the upload because the REST call carries it as a request
        // parameter. The bytes are read from fid's file path.
        String metadata = soapService.prepareMetadataForAdd(fid, httpHeaders);
        return restService.addFile(fid.getFilePath(), httpHeaders, metadata);
    }

    public void updateFileInRepository(Path updateFile, FileMetadataDto fid, HttpHeaders httpHeaders) {
        String metadata = soapService.prepareMetadataForUpdate(fid, httpHeaders);
        restService.updateFile(updateFile, fid, httpHeaders, metadata);
    }

    public ResponseEntity<FileIdentifierDto> getFileFromRepository(FileIdentifierDto fid, HttpHeaders httpHeaders) {
        // The extension comes from SOAP metadata and is copied into fid, so both the REST call and
        // the temp file suffix use it. For example, id "abc" with extension "pdf" stages a file
        // named "abc<random>.pdf".
        FileIdentifierDto fileIdentifierDto = soapService.loadFileMetadata(fid, httpHeaders);
        fid.setFileExtension(fileIdentifierDto.getFileExtension());
        ResponseEntity<Resource> r = restService.getFile(fid, httpHeaders);
        FileIdentifierDto fid1 = new FileIdentifierDto();
        Path tmpFile = null;
        try {
            tmpFile = Files.createTempFile(fid.getFileId(), "." + fid.getFileExtension());
            restService.saveFile(r, tmpFile);
            fid1.setFileId(fid.getFileId());
            fid1.setFileExtension(fid.getFileExtension());
            fid1.setFileContent(Files.readAllBytes(tmpFile));
            fid1.setFilePath(fileIdentifierDto.getFilePath());
            // Deleting here covers success. The finally block repeats the attempt, so the temp
            // file is also removed when saving or reading fails.
            Files.deleteIfExists(tmpFile);
        } catch (IOException ex) {
            logger.error("getFileFromRepository - " + ex.getMessage());
            throw new TsmanException("%s", ex.getMessage());
        } finally {
            Utils.tryDeleteFileIfExists(tmpFile);
        }
        // The status is the one the download returned, not a fixed OK.
        return new ResponseEntity<>(fid1, r.getStatusCode());
    }


    public ResponseEntity<List<FileMetadataDto>> getListFileMetadataPaged(MetadataFilterDto metadataFilterDto, HttpHeaders httpHeaders, int maxRecNums, int offset) {
        List<FileMetadataDto> ls = soapService.loadListFileMetadataPaged(metadataFilterDto, httpHeaders, maxRecNums, offset);
        return new ResponseEntity<>(ls, HttpStatus.OK);
    }

    public ResponseEntity<String> updateFileMetadata(FileMetadataDto fileMetadataDto, HttpHeaders httpHeaders) {
        String res = soapService.updateFileMetadata(fileMetadataDto, httpHeaders);
        // The SOAP result is wrapped as one JSON field; for example, "done" becomes
        // {"result":"done"}.
        return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("result", res)), HttpStatus.OK);
    }


    public long getFileSize(FileIdentifierDto fid, HttpHeaders httpHeaders) {
        FileIdentifierDto fileIdentifierDto = soapService.loadFileMetadata(fid, httpHeaders);
        fid.setFileExtension(fileIdentifierDto.getFileExtension());
        // The size comes from the download response, so a full GET request is made just to learn
        // the length.
        ResponseEntity<Resource> r = restService.getFile(fid, httpHeaders);
        try {
            // A missing body or an IOException yields 0, so a 0 cannot tell an empty file from a
            // failure.
            if (Objects.isNull(r.getBody())) {
                return 0;
            }
            return r.getBody().contentLength();
        } catch (IOException ex) {
            logger.error("Nelze zjistit velikost souboru: " + ex.getMessage());
            return 0;
        }
    }


    /**
     * The upload is staged in a temp file of its own in the system temp directory, named after its
     * original name, and deleted afterwards. Any exception, including one from the add call, is
     * rethrown as TsmanException.
     */
    public ResponseEntity<FileIdentifierDto> putFileToRepository(MultipartFile multipartFile, String repository, HttpHeaders httpHeaders) {
        Path tmpFile = null;
        try (InputStream inputStream = multipartFile.getInputStream()) {
            // only the bare file name is used, so a client-supplied path cannot leave the temp directory
            tmpFile = Files.createTempFile(FilenameUtils.getBaseName(multipartFile.getOriginalFilename()), "." + FilenameUtils.getExtension(multipartFile.getOriginalFilename()));
            // REPLACE_EXISTING is needed because createTempFile has already made an empty file at
            // tmpFile, and a plain copy would refuse to overwrite it.
            Files.copy(inputStream, tmpFile, StandardCopyOption.REPLACE_EXISTING);

            FileIdentifierDto fid = new FileIdentifierDto();
            fid.setFilePath(tmpFile);
            fid.setRepository(repository);
            // Only the last dot counts; for example, "scan.v2.pdf" gives base "scan.v2" and
            // extension "pdf".
            fid.setFileExtension(FilenameUtils.getExtension(multipartFile.getOriginalFilename()));

            ResponseEntity<FileIdentifierDto> fileIdentifierDto = addFileToRepository(fid, httpHeaders);

            Files.deleteIfExists(tmpFile);
            return fileIdentifierDto;
        } catch (Exception ex) {
            logger.error("putFileToRepository - " + ex.getMessage());
            Utils.tryDeleteFileIfExists(tmpFile);
            throw new TsmanException("%s", ex.getMessage());
        }
    }


    public ResponseEntity<String> deleteFile(FileIdentifierDto fid, HttpHeaders httpHeaders) {
        String res =  soapService.deleteFile(fid, httpHeaders);
        // Uses the same JSON wrapping as updateFileMetadata, with status OK whenever SOAP returns.
        return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("result", res)), HttpStatus.OK);
    }


}
