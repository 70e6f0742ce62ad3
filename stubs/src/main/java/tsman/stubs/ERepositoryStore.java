// Part of the eRepository stand-in (see ERepositoryStandIn): the files and their metadata. Files
// live in <folder>/<repository>/<fileId>.<ext>, metadata is kept in memory only.
package tsman.stubs;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ERepositoryStore {

    private static final Logger logger = LoggerFactory.getLogger(ERepositoryStore.class);

    /** Metadata of a stored file, or prepared metadata (then fileId is null). */
    static class Entry {
        String repository;
        String fileId;
        String extension = "";
        boolean forAdd;
        LocalDateTime created;
        String creator;
        LocalDateTime modified;
        long length;
        String sha256;
        LocalDateTime fileDate;
        String patientId;
        String thumbprint;
        LocalDateTime signatureExpiration;
        String signatureState = "Unknown";
        String tag;
        String visitId;
    }

    /** A refused request: a SOAP fault for SOAP, this HTTP status for REST. */
    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Path folder;
    /** Registered files by repository + "/" + fileId. */
    private final Map<String, Entry> files = new TreeMap<>();
    /** Metadata from PrepareMetadataForAdd/Update by its id, used up by the REST PUT/POST. */
    private final Map<String, Entry> prepared = new HashMap<>();

    ERepositoryStore(Path folder) {
        this.folder = folder.toAbsolutePath();
    }

    /** Registers the files already in <folder>/<repository>/ in state Unknown; returns their count. */
    synchronized int registerStoredFiles() throws IOException {
        Files.createDirectories(folder);
        try (DirectoryStream<Path> repositories = Files.newDirectoryStream(folder, Files::isDirectory)) {
            for (Path repository : repositories) {
                try (DirectoryStream<Path> stored = Files.newDirectoryStream(repository, Files::isRegularFile)) {
                    for (Path file : stored) {
                        String name = file.getFileName().toString();
                        int dot = name.lastIndexOf('.');
                        Entry entry = new Entry();
                        entry.repository = repository.getFileName().toString();
                        entry.fileId = dot > 0 ? name.substring(0, dot) : name;
                        entry.extension = dot > 0 ? name.substring(dot + 1) : "";
                        entry.created = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault())
                                .truncatedTo(ChronoUnit.SECONDS);
                        describeContent(entry, Files.readAllBytes(file), entry.created);
                        if (files.put(key(entry.repository, entry.fileId), entry) != null) {
                            logger.warn("Two files with id {} in {}, keeping {}", entry.fileId, repository, name);
                        }
                    }
                }
            }
        }
        return files.size();
    }

    synchronized Entry find(String repository, String fileId) throws Refused {
        if (repository == null || fileId == null) {
            throw new Refused(400, "Chybi repozitar nebo ID souboru");
        }
        Entry entry = files.get(key(repository, fileId));
        if (entry == null) {
            throw new Refused(404, String.format("Soubor %s nebyl nalezen v repozitari %s", fileId, repository));
        }
        return entry;
    }

    /** Null filter values match all; the expiration range is inclusive. */
    synchronized List<Entry> list(String repository, String state, LocalDateTime from, LocalDateTime to, int offset, int length) {
        return files.values().stream()
                .filter(e -> repository == null || repository.equals(e.repository))
                .filter(e -> state == null || state.equals(e.signatureState))
                .filter(e -> from == null || (e.signatureExpiration != null && !e.signatureExpiration.isBefore(from)))
                .filter(e -> to == null || (e.signatureExpiration != null && !e.signatureExpiration.isAfter(to)))
                .skip(offset)
                .limit(length)
                .collect(Collectors.toList());
    }

    /** Replaces the settable metadata fields of the file with those of metadata. */
    synchronized Entry updateMetadata(String repository, String fileId, Entry metadata) throws Refused {
        Entry entry = find(repository, fileId);
        copyMetadata(metadata, entry);
        logger.info("Metadata of {}/{} updated, state {}", repository, fileId, entry.signatureState);
        return entry;
    }

    /** Keeps the metadata for a later add (PUT) or update (POST); returns its id. */
    synchronized String prepare(Entry metadata) throws Refused {
        if (!isSafeName(metadata.repository)) {
            throw new Refused(400, "Neplatny repozitar " + metadata.repository);
        }
        if (!metadata.extension.isEmpty() && (!isSafeName(metadata.extension) || metadata.extension.contains("."))) {
            throw new Refused(400, "Neplatna pripona " + metadata.extension);
        }
        String id = UUID.randomUUID().toString();
        prepared.put(id, metadata);
        return id;
    }

    synchronized void delete(String repository, String fileId) throws Refused, IOException {
        Entry entry = find(repository, fileId);
        Files.deleteIfExists(path(entry));
        files.remove(key(repository, fileId));
        logger.info("File {}/{} deleted", repository, fileId);
    }

    synchronized byte[] read(String repository, String fileId) throws Refused, IOException {
        Entry entry = find(repository, fileId);
        try {
            return Files.readAllBytes(path(entry));
        } catch (NoSuchFileException e) {
            throw new Refused(404, String.format("Soubor %s nebyl nalezen na disku", fileId));
        }
    }

    /** Stores a new file with the metadata prepared for an add, in state of that metadata. */
    synchronized Entry add(String metadataId, byte[] content) throws Refused, IOException {
        Entry entry = preparedMetadata(metadataId, true);
        entry.fileId = UUID.randomUUID().toString();
        entry.created = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        Path file = path(entry);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        describeContent(entry, content, entry.created);
        prepared.remove(metadataId);
        files.put(key(entry.repository, entry.fileId), entry);
        logger.info("File {}/{} added, {} bytes", entry.repository, entry.fileId, content.length);
        return entry;
    }

    /** Replaces content and metadata of a file with the bytes and the metadata prepared for an update. */
    synchronized Entry replace(String repository, String fileId, String metadataId, byte[] content) throws Refused, IOException {
        Entry entry = find(repository, fileId);
        Entry metadata = preparedMetadata(metadataId, false);
        if (!metadata.repository.equals(entry.repository)) {
            throw new Refused(400, "Metadata " + metadataId + " jsou pro repozitar " + metadata.repository);
        }
        Files.write(path(entry), content);
        copyMetadata(metadata, entry);
        describeContent(entry, content, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        prepared.remove(metadataId);
        logger.info("File {}/{} replaced, {} bytes, state {}", repository, fileId, content.length, entry.signatureState);
        return entry;
    }

    Path path(Entry entry) {
        String name = entry.extension.isEmpty() ? entry.fileId : entry.fileId + "." + entry.extension;
        return folder.resolve(entry.repository).resolve(name);
    }

    private Entry preparedMetadata(String metadataId, boolean forAdd) throws Refused {
        Entry metadata = metadataId == null ? null : prepared.get(metadataId);
        if (metadata == null || metadata.forAdd != forAdd) {
            throw new Refused(400, "Neznama metadata " + metadataId);
        }
        return metadata;
    }

    private static void copyMetadata(Entry from, Entry to) {
        to.fileDate = from.fileDate;
        to.patientId = from.patientId;
        to.thumbprint = from.thumbprint;
        to.signatureExpiration = from.signatureExpiration;
        to.signatureState = from.signatureState;
        to.tag = from.tag;
        to.visitId = from.visitId;
    }

    private static String key(String repository, String fileId) {
        return repository + "/" + fileId;
    }

    private static void describeContent(Entry entry, byte[] content, LocalDateTime modified) {
        entry.modified = modified;
        entry.length = content.length;
        try {
            entry.sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name usable as one path segment. */
    private static boolean isSafeName(String name) {
        return name != null && !name.equals(".") && !name.equals("..")
                && name.chars().noneMatch(c -> c == '/' || c == '\\' || c < 32);
    }
}
