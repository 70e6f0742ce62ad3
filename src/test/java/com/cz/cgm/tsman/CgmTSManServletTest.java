/*
 * Drives CgmTSManServlet in-process with Spring mock requests on the /aisinit servlet path. It
 * checks what an init, service and destroy cycle leaves behind: the HTTP status, the JSON reply,
 * the app config file written out at destroy, and the state of the log and working folders. Before
 * each test a fresh JNDI context binds a ServerCoreStandIn under java:comp/env/global/servercore,
 * backed by a new empty temporary properties file. The app config folder is also emptied so no
 * earlier backup leaks in. Each test calls init before sending and destroy afterwards, because the
 * assertions on the saved config only hold once destroy has run.
 */
package com.cz.cgm.tsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.tsman.common.AppConfig;
import com.cz.cgm.tsman.common.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import tsman.stubs.ServerCoreStandIn;

class CgmTSManServletTest {

    /**
     * Credentials sent in the accepted Basic form, where the whole user:password pair is
     * Base64-encoded from its UTF-8 bytes as the Basic scheme requires.
     */
    private static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("<USERNAME>:<PASSWORD>".getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit creates a new test class instance for each test method, so every test gets its own
     * servlet and calls init and destroy on it itself.
     */
    private final CgmTSManServlet servlet = new CgmTSManServlet();

    @BeforeEach
    void bindServerCore() throws Exception {
        // emptyActivatedContextBuilder replaces any JNDI builder a previous test activated, so
        // each test starts with only this binding.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/global/servercore",
                new ServerCoreStandIn(Files.createTempFile("servercore", ".properties").toString()));
        // Clears config written by earlier destroys so assertions see only this test's backup;
        // commons-io cleanDirectory throws if the folder does not exist.
        FileUtils.cleanDirectory(Configuration.getAppConfigPath().toFile());
    }

    /**
     * Builds one request with the given method, content type and UTF-8 body, and adds the
     * Authorization header only when it is non-null. It runs the request through servlet.service,
     * which dispatches on the method, and returns the filled response.
     */
    private MockHttpServletResponse send(String method, String authorization, String contentType, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/aisinit");
        // Set explicitly because MockHttpServletRequest leaves the servlet path empty rather than
        // deriving it from the URI.
        request.setServletPath("/aisinit");
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        request.setContentType(contentType);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private static int statusCode(MockHttpServletResponse response) throws Exception {
        // Reads status_code from the JSON reply; a body that is not JSON or lacks the key throws
        // and so fails the test.
        return new JSONObject(response.getContentAsString()).getInt("status_code");
    }

    @Test
    void aisInitIsCachedAndBackedUpAtDestroy() throws Exception {
        servlet.init(new MockServletConfig());
        MockHttpServletResponse response = send("POST", AUTHORIZATION, "application/json",
                "{\"aisType\":\"MEDICUS\",\"aisUrl\":\"http://127.0.0.1/ais1\",\"aswKey\":\"k\",\"aswSerial\":\"s\",\"lsmClid\":\"sap1\"}");
        servlet.destroy();

        // Success shows on both levels: HTTP 200 and status_code 0 with an empty status_text.
        assertEquals(200, response.getStatus());
        assertEquals("{\"status_code\":0,\"status_text\":\"\"}", response.getContentAsString());
        // Read only after destroy; the entry must appear with the URL and lsmClid as lower-case
        // XML elements.
        String config = new String(Files.readAllBytes(Configuration.getAppConfigFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(config.contains("<aisurl>http://127.0.0.1/ais1</aisurl>"), config);
        assertTrue(config.contains("<lsmclid>sap1</lsmclid>"), config);
    }

    @Test
    void aisWithCollidingKeysOrAQueryInTheUrlStayApartInTheBackup() throws Exception {
        // "Aa" and "BB" have the same String.hashCode (2112), so the first two URLs, sharing their
        // prefix, hash alike; the third carries a query with & that must survive XML storage.
        String[] urls = {"http://127.0.0.1/aisAa", "http://127.0.0.1/aisBB", "http://127.0.0.1/ais?a=1&b=2"};
        servlet.init(new MockServletConfig());
        for (String url : urls) {
            // Each aswKey embeds its URL so a swapped or merged entry shows up as a wrong value.
            send("POST", AUTHORIZATION, "application/json", new JSONObject().put("aisType", "MEDICUS").put("aisUrl", url)
                    .put("aswKey", "key " + url).put("aswSerial", "s").put("lsmClid", "sap1").toString());
        }
        servlet.destroy();

        // A new AppConfig reloads from disk; Collectors.toMap throws on a duplicate URL, so a
        // doubled entry also fails the test.
        Map<String, String> keys = new AppConfig().getAisInfoList().stream().collect(Collectors.toMap(AisInfo::getAisUrl, AisInfo::getAswKey));
        assertEquals(Map.of(urls[0], "key " + urls[0], urls[1], "key " + urls[1], urls[2], "key " + urls[2]), keys);
    }

    @Test
    void aisInitErrors() throws Exception {
        servlet.init(new MockServletConfig());
        try {
            // Well-formed Basic credentials that are not accepted give 401 with a challenge for
            // realm Protected; a missing header also gives 401.
            MockHttpServletResponse unauthorized = send("POST", "Basic " + Base64.getEncoder().encodeToString("a:b".getBytes()), "application/json", "{}");
            assertEquals(401, unauthorized.getStatus());
            assertEquals("Basic realm=\"Protected\"", unauthorized.getHeader("WWW-Authenticate"));
            assertEquals(401, send("POST", null, "application/json", "{}").getStatus());

            // A GET gets 405 even with valid credentials.
            assertEquals(405, send("GET", AUTHORIZATION, "application/json", "").getStatus());

            // Payload errors come back as HTTP 200 with a nonzero status_code: a form-style body
            // and a text/plain content type both give 120.
            MockHttpServletResponse notJson = send("POST", AUTHORIZATION, "application/json", "aisType=MEDICUS");
            assertEquals(200, notJson.getStatus());
            assertEquals(120, statusCode(notJson));
            assertEquals(120, statusCode(send("POST", AUTHORIZATION, "text/plain", "{\"aisType\":\"MEDICUS\"}")));

            // A body without aisType gives 100 even though other fields are missing too, while
            // aisType alone gives 110, so aisType is checked first.
            assertEquals(100, statusCode(send("POST", AUTHORIZATION, "application/json", "{\"aisUrl\":\"http://127.0.0.1/ais1\"}")));
            assertEquals(110, statusCode(send("POST", AUTHORIZATION, "application/json", "{\"aisType\":\"MEDICUS\"}")));

            // A Basic value that is not decodable Base64 ends as HTTP 500 rather than 401.
            assertEquals(500, send("POST", "Basic not-base64!", "application/json", "{}").getStatus());
        } finally {
            // In finally so destroy runs even when an assertion above fails.
            servlet.destroy();
        }
    }

    @Test
    void startZipsBigLogsAndClearsWorkingFolders() throws Exception {
        File generalLog = Configuration.getGeneralAppLogFile();
        // LocalDate.toString gives yyyy-MM-dd, so the expected archive is the log path, a dot,
        // today's ISO date and .zip; any leftover from an earlier run is deleted first.
        File zip = new File(generalLog.getPath() + "." + LocalDate.now() + ".zip");
        Files.deleteIfExists(zip.toPath());
        // A log of 10 * 1024 * 1024 + 1 = 10,485,761 zero bytes.
        Files.write(generalLog.toPath(), new byte[10 * 1024 * 1024 + 1]);
        // A file left in the analysis folder must be gone after the init and destroy cycle.
        Path leftover = Files.write(Configuration.getAnalysisPath().resolve("leftover.pdf"), new byte[] {1});

        servlet.init(new MockServletConfig());
        servlet.destroy();

        assertTrue(zip.exists());
        // After archiving, the log restarts below 1 MiB and holds the line written at shutdown.
        assertTrue(generalLog.length() < 1024 * 1024);
        assertFalse(Files.exists(leftover));
        assertTrue(FileUtils.readFileToString(generalLog, StandardCharsets.UTF_8).contains("Application ended"));
    }
}
