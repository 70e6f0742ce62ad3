/*
 * Carries the identity of one eRepository file (repository, id and extension) together with its
 * local path or its bytes, through plain getters and setters.
 */
package com.cz.cgm.tsman.erepository.dto;

import java.nio.file.Path;

/**
 * Identifies one file of the eRepository; also the XML answer of the REST upload.
 */
public class FileIdentifierDto {

    private String repository;

    private String fileId;

    private String fileExtension;

    private Path filePath;

    /**
     * The getter and setter pass the array itself, not a copy, so later changes made by either
     * side show through this object.
     */
    private byte[] fileContent;

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public Path getFilePath() {
        return filePath;
    }

    public void setFilePath(Path filePath) {
        this.filePath = filePath;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }
}
