/*
 * Talks to the distributor over HTTP with a RestTemplate. getLastDistrVersions asks for the
 * versions newer than a given one and picks the numerically highest. downloadDistrVersion fetches
 * the bytes of one version and writes them into the application config folder. The usual order is
 * to ask for the latest version first and then download it. Both methods log and swallow every
 * exception, so neither ever throws to the caller.
 */
package com.cz.cgm.tsman.distributor;

import com.cz.cgm.tsman.common.Configuration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of the distributor of remote configuration: which versions are newer than ours, and
 * the download of one version into the config folder.
 */
public class DistrService {

    private static final Logger logger = LoggerFactory.getLogger(DistrService.class);

    private static final String REST_ENDPOINT_URL = "http://127.0.0.1:12378/distributor";
    /**
     * Prefix of the downloaded config file names; a full name is this prefix, then the version,
     * then ".xml".
     */
    private static final String DISTR_FILE_PREFIX = "CGM_CIS_RTS-R-C_";

    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Returns the highest version the distributor has above myLastVersion, or "" when there is
     * none or the distributor cannot be asked.
     */
    public String getLastDistrVersions(String myLastVersion) {
        logger.info(String.format("+getLastDistrVersions|%s", myLastVersion));
        String result = "";
        try {
            String content = restTemplate.getForObject(UriComponentsBuilder.fromUriString(REST_ENDPOINT_URL)
                    .path("/versions").queryParam("from", myLastVersion).build().toUri(), String.class);
            JSONArray versions = new JSONArray(content);
            for (int i = 0; i < versions.length(); i++) {
                String version = versions.get(i).toString();
                // Versions compare as numbers, not as strings: from ["9", "10"] the result is
                // "10", where a string comparison would keep "9". A non-numeric entry throws
                // NumberFormatException, which the catch below handles.
                if (result.isEmpty() || Long.parseLong(version) > Long.parseLong(result)) {
                    result = version;
                }
            }
        } catch (Exception e) {
            // After a failure the method still returns what it had found so far. That is "" when
            // the request itself failed.
            logger.error(String.format("getLastDistrVersions->Exception|%s", e.toString()));
        }
        logger.info(String.format("-getLastDistrVersions|%s", result));
        return result;
    }

    /**
     * Saves the given version as CGM_CIS_RTS-R-C_<version>.xml in the config folder.
     */
    public void downloadDistrVersion(String version) {
        logger.info(String.format("+downloadDistrVersion|%s", version));
        try {
            byte[] content = restTemplate.getForObject(UriComponentsBuilder.fromUriString(REST_ENDPOINT_URL)
                    .path("/download").queryParam("version", version).build().toUri(), byte[].class);
            Path target = Configuration.getAppConfigPath().resolve(DISTR_FILE_PREFIX + version + ".xml");
            // Files.write creates the file or overwrites an existing file of the same version. The
            // caller learns of a failed download only from the log.
            Files.write(target, content);
        } catch (Exception e) {
            logger.error(String.format("downloadDistrVersion->Exception|%s", e.toString()));
        }
        logger.info(String.format("-downloadDistrVersion"));
    }
}
