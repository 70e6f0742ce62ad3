/*
 * Holds the optional criteria of a metadata search. It has From/To ranges on creation,
 * modification, file date, length and signature expiry, plain text fields for creator, file,
 * patient, visit, repository and certificate thumbprint, and one signature state. Every field
 * starts null and each setter stores its value unchecked, so a caller sets only the criteria it
 * wants.
 */
package com.cz.cgm.tsman.erepository.dto;

import com.cz.cgm.tsman.erepository.FileSignatureState;

import java.time.LocalDateTime;

public class MetadataFilterDto {

    /**
     * Each From/To pair bounds one property, and either end may stay null. Nothing in this class
     * keeps From at or before To.
     */
    private LocalDateTime createdFrom;

    private LocalDateTime createdTo;

    private String creator;

    private LocalDateTime fileDateFrom;

    private LocalDateTime fileDateTo;

    /**
     * Strings such as this one are stored as given, so an empty string stays distinct from null.
     */
    private String fileID;

    /**
     * Boxed Long rather than long, so an unset length bound is null instead of 0.
     */
    private Long lengthFrom;

    private Long lengthTo;

    private LocalDateTime modifiedFrom;

    private LocalDateTime modifiedTo;

    private String patientID;

    private String repository;

    /**
     * Held as plain text; no format is imposed on the thumbprint here.
     */
    private String signatureCertificateThumbprint;

    private LocalDateTime signatureExpirationFrom;

    private LocalDateTime signatureExpirationTo;

    /**
     * A single FileSignatureState, so one state can be named rather than a set; null leaves it
     * unset.
     */
    private FileSignatureState signatureStateInclude;

    private String visitID;


    /**
     * Getters return the stored reference. LocalDateTime is immutable, so callers cannot change a
     * filter through a returned date.
     */
    public LocalDateTime getCreatedFrom() {
        return createdFrom;
    }

    public void setCreatedFrom(LocalDateTime createdFrom) {
        this.createdFrom = createdFrom;
    }

    public LocalDateTime getCreatedTo() {
        return createdTo;
    }

    public void setCreatedTo(LocalDateTime createdTo) {
        this.createdTo = createdTo;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public LocalDateTime getFileDateFrom() {
        return fileDateFrom;
    }

    public void setFileDateFrom(LocalDateTime fileDateFrom) {
        this.fileDateFrom = fileDateFrom;
    }

    public LocalDateTime getFileDateTo() {
        return fileDateTo;
    }

    public void setFileDateTo(LocalDateTime fileDateTo) {
        this.fileDateTo = fileDateTo;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public Long getLengthFrom() {
        return lengthFrom;
    }

    public void setLengthFrom(Long lengthFrom) {
        this.lengthFrom = lengthFrom;
    }

    public Long getLengthTo() {
        return lengthTo;
    }

    public void setLengthTo(Long lengthTo) {
        this.lengthTo = lengthTo;
    }

    public LocalDateTime getModifiedFrom() {
        return modifiedFrom;
    }

    public void setModifiedFrom(LocalDateTime modifiedFrom) {
        this.modifiedFrom = modifiedFrom;
    }

    public LocalDateTime getModifiedTo() {
        return modifiedTo;
    }

    public void setModifiedTo(LocalDateTime modifiedTo) {
        this.modifiedTo = modifiedTo;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getSignatureCertificateThumbprint() {
        return signatureCertificateThumbprint;
    }

    public void setSignatureCertificateThumbprint(String signatureCertificateThumbprint) {
        this.signatureCertificateThumbprint = signatureCertificateThumbprint;
    }

    public LocalDateTime getSignatureExpirationFrom() {
        return signatureExpirationFrom;
    }

    public void setSignatureExpirationFrom(LocalDateTime signatureExpirationFrom) {
        this.signatureExpirationFrom = signatureExpirationFrom;
    }

    public LocalDateTime getSignatureExpirationTo() {
        return signatureExpirationTo;
    }

    public void setSignatureExpirationTo(LocalDateTime signatureExpirationTo) {
        this.signatureExpirationTo = signatureExpirationTo;
    }

    public FileSignatureState getSignatureStateInclude() {
        return signatureStateInclude;
    }

    /**
     * Stores the constant as given. FileSignatureState.fromValue can turn an integer code into it,
     * and yields null for unknown codes.
     */
    public void setSignatureStateInclude(FileSignatureState signatureStateInclude) {
        this.signatureStateInclude = signatureStateInclude;
    }

    public String getVisitID() {
        return visitID;
    }

    public void setVisitID(String visitID) {
        this.visitID = visitID;
    }
}
