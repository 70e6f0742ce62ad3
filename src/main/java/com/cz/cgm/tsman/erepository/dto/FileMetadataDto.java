/*
 * Mutable holder for the metadata of one eRepository file: identity, creator and times, size and
 * hash, and the signature fields. The signature fields hold the result of a signature analysis.
 * They are the state, the time when the deciding certificate expires, and, as CgmTSManMainTest
 * expects, the signatures XML kept in tag.
 */
package com.cz.cgm.tsman.erepository.dto;

import com.cz.cgm.tsman.erepository.FileSignatureState;

import java.time.LocalDateTime;

/**
 * Metadata of one eRepository file, as SoapService reads it from a listing and writes it back.
 */
public class FileMetadataDto {

    /**
     * created, modified and fileDate are LocalDateTime values with no zone, so whoever converts
     * them decides the zone.
     */
    private LocalDateTime created;

    private String creator;

    private LocalDateTime fileDate;

    private String fileId;

    private String filePath;

    /**
     * Size as a long, so files larger than an int can count still fit.
     */
    private long length;

    private LocalDateTime modified;

    private String patientId;

    private String repository;

    private String sha256;

    private String signatureCertificateThumbprint;

    /**
     * CgmTSManMainTest expects null here for an unsigned PDF. For a signed PDF it expects the
     * local time, to the second, at which the signer's or the timestamp authority's certificate
     * expires.
     */
    private LocalDateTime signatureExpiration;

    /**
     * The test expects NotSigned, SignedWithoutTimestamp or SignedWithTimestamp for PDFs,
     * Unrecognized for non-PDF or truncated files, and Unknown when no analysis ran.
     */
    private FileSignatureState signatureState;

    /**
     * For analysed PDFs the test expects the signatures XML of MedicusSignatureList here, starting
     * with <signatures>.
     */
    private String tag;

    private String visitID;

    public void setCreated(LocalDateTime created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public LocalDateTime getFileDate() {
        return fileDate;
    }

    public void setFileDate(LocalDateTime fileDate) {
        this.fileDate = fileDate;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setModified(LocalDateTime modified) {
        this.modified = modified;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getSignatureCertificateThumbprint() {
        return signatureCertificateThumbprint;
    }

    public void setSignatureCertificateThumbprint(String signatureCertificateThumbprint) {
        this.signatureCertificateThumbprint = signatureCertificateThumbprint;
    }

    public LocalDateTime getSignatureExpiration() {
        return signatureExpiration;
    }

    public void setSignatureExpiration(LocalDateTime signatureExpiration) {
        this.signatureExpiration = signatureExpiration;
    }

    public FileSignatureState getSignatureState() {
        return signatureState;
    }

    public void setSignatureState(FileSignatureState signatureState) {
        this.signatureState = signatureState;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getVisitID() {
        return visitID;
    }

    public void setVisitID(String visitID) {
        this.visitID = visitID;
    }
}
