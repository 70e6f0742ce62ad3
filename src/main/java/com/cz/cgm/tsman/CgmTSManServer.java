/*
 * Handles the application's HTTP side and lifecycle. Either constructor obtains the server core,
 * from JNDI or from the caller, writes the start entry, compresses oversized logs, clears working
 * directories and then starts a timer that runs CgmTSManMain periodically. invoke accepts only
 * POST, checks Basic credentials and, for the AISINIT action, parses a JSON body into an AisInfo,
 * passes it to CgmTSManMain.updateAisInfo and answers with a JSON status. close must be called at
 * shutdown to cancel the timer and close the periodic task.
 */
package com.cz.cgm.tsman;

import cg.cz.servercore.IServerCore1;

import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.common.LogType;
import com.cz.cgm.tsman.common.Utils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgmTSManServer {

    //region Private constants
    private static final String MSG_STATUS_CODE = "status_code";
    /**
     * Together with MSG_STATUS_CODE these are the two keys that getStatusJSONString writes into
     * every JSON reply.
     */
    private static final String MSG_STATUS_TEXT = "status_text";
    private static final String SETTINGS_FILE_NAME = "cgmtsman_settings.xml";
    //endregion

    //region Private fields
    private final Logger logger = LoggerFactory.getLogger(CgmTSManServer.class);

    // Configuration
    private ServletConfig servletConfig = null;
    /**
     * Both values are milliseconds passed to Timer.schedule, which times each later run from the
     * actual start of the previous one, so a late run shifts every run after it.
     */
    private int mainTimerRefreshDelay = 10000; // first start after 10 seconds
    private int mainTimerRefreshPeriod = 120000; // every 120 seconds

    /**
     * Owns the background thread named tsman_analysis that runs cgmTSManMain; close cancels it.
     */
    private Timer mainTimer;
    private IServerCore1 core;
    
    /**
     * Used both by the timer thread as the scheduled task and by request threads through
     * updateAisInfo in invoke.
     */
    private CgmTSManMain cgmTSManMain;

    /**
     * Constructor
     *
     * @throws ServletException
     */
    public CgmTSManServer(ServletConfig servletConfig) throws ServletException {

        // Set thread name
        // Renames the thread that calls the constructor, which is the one running servlet init.
        Thread.currentThread().setName("tsman_main");

        // Display log message with lvl info
        logger.info(String.format("+CgmTSManServer"));
        // getVersion falls back to "?" when app.properties cannot be read.
        Utils.writeToAppLog(LogType.GENERAL, String.format("Application started - version %s", getVersion()));

        //--- Compress the log file if necessary

        compressLogFiles();

        //--- Clear old working directories & files

        Utils.clearWorkingDirectories();

        //--- Get global servercore

        try {
            // A failed lookup stops construction before any timer exists, and the NamingException
            // is wrapped as the cause of the ServletException.
            core = getServerCore();
        } catch (NamingException e) {
            throw new ServletException("Selhalo získání servercore", e);
        }

        // If creating or scheduling fails, the catch cancels whatever timer was created and closes
        // the task before rethrowing, so a failed init leaves no scheduled run behind.
        try {

            //--- Global app settings

            this.servletConfig = servletConfig;

            //--- Analysis timer

            this.mainTimer = new Timer("tsman_analysis");
            this.cgmTSManMain = new CgmTSManMain(core);
            // The first run comes after mainTimerRefreshDelay and later runs every
            // mainTimerRefreshPeriod, all on the tsman_analysis thread rather than the servlet
            // thread.
            this.mainTimer.schedule(cgmTSManMain, this.mainTimerRefreshDelay, this.mainTimerRefreshPeriod);
        } catch (Exception e) {
            logger.error(String.format("CgmTSManServer->Exception|%s", e.toString()));

            if (mainTimer != null) {
                this.mainTimer.cancel();
            }
            if (cgmTSManMain != null) {
                cgmTSManMain.close();
            }

            throw e;
        }

        logger.info(String.format("-CgmTSManServer"));
    }

    /**
     * Constructor
     */
    public CgmTSManServer(IServerCore1 core) {

        // Set thread name
        Thread.currentThread().setName("tsman_main");

        // Display log message with lvl info
        logger.info(String.format("+CgmTSManServer"));
        Utils.writeToAppLog(LogType.GENERAL, String.format("Application started - version %s", getVersion()));

        //--- Compress the log file if necessary

        compressLogFiles();

        //--- Clear old working directories & files

        Utils.clearWorkingDirectories();

        //--- Get global servercore

        this.core = core;
        // The core comes from the caller instead of JNDI, and servletConfig stays null on this
        // path.
        this.servletConfig = null;

        //--- Analysis timer

        this.mainTimer = new Timer("tsman_analysis");
        this.cgmTSManMain = new CgmTSManMain(core);
        this.mainTimer.schedule(cgmTSManMain, this.mainTimerRefreshDelay, this.mainTimerRefreshPeriod);

        logger.info(String.format("-CgmTSManServer"));
    }

    /**
     * Gets the global servercore from JNDI
     *
     * @return IServerCore1
     */
    private IServerCore1 getServerCore() throws NamingException {

        // Logging
        logger.info("+getServerCore");

        // Get JNDI context
        Context initCtx = new InitialContext();

        // Get JNDI environment
        Context envCtx = (Context) initCtx.lookup("java:comp/env");

        // Resolves java:comp/env followed by global/servercore, using the name the servlet
        // declares; a missing binding throws NamingException to the constructor.
        IServerCore1 result = (IServerCore1) envCtx.lookup("global/" + CgmTSManServlet.SERVERCORE_MODULE_NAME);
        logger.info(String.format("JNDI IServerCore1: %s", result));

        logger.info("-getServerCore");

        return result;
    }

    /**
     * Central method for request processing.
     *
     * @param requestOrig
     * @param responseOrig
     */
    public void invoke(HttpServletRequest requestOrig, HttpServletResponse responseOrig) {

        // Request processing identifier (without day)
        long reqID = System.currentTimeMillis() - (LocalDate.now().toEpochDay() * 24 * 60 * 60 * 1000);

        //--- Log
        logger.info(String.format("+invoke(%s)", reqID));

        // Instant when processing started
        Instant instStart = Instant.now();

        // Variables
        String requestAction = "";
        // The credentials start empty, so a missing or non-Basic Authorization header fails the
        // credential check below instead of throwing on null.
        String authUserName = "";
        String authUserPassword = "";
        MsgStatus msgStatus = null;

        // Any exception below, including invalid Base64 in the header or a failure reading the
        // body, ends in a 500 response carrying the exception message.
        try {

            // Request action
            requestAction = requestOrig.getServletPath().replaceFirst("/", "").toUpperCase();
            // reqID is the epoch milliseconds minus the whole days counted by the local date. For
            // example, epoch day N at N*86,400,000 + 3,600,000 ms gives 3,600,000. It only tags
            // this request's log lines.
            logger.info(String.format("invoke(%s)->requestAction: %s", reqID, requestAction));

            //--- Check method
            String method = requestOrig.getMethod();
            logger.info(String.format("invoke(%s)->method: %s", reqID, method));

            // Any other method gets 405 and returns before the body is read or the credentials are
            // checked.
            if (!method.equalsIgnoreCase("POST")) {
                responseOrig.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method is not allowed.");

                logger.info(String.format("-invoke(%s)->sendError: %s", reqID, "Method is not allowed."));
                return;
            }

            // Get Body
            byte[] requestBody = getRequestBody(requestOrig);

            // Get authorization
            String authorization = requestOrig.getHeader("Authorization");
            // The prefix test ignores case, and the six characters of "Basic " are then cut off
            // and the rest trimmed before decoding.
            if (authorization != null && authorization.toUpperCase().startsWith("BASIC")) {
                String base64Credentials = authorization.substring("Basic ".length()).trim();
                byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
                String credentials = new String(credDecoded, StandardCharsets.UTF_8);
                // A limit of 2 keeps colons in the password: "user:pa:ss" gives name "user" and
                // password "pa:ss", while text with no colon gives a name and an empty password.
                final String[] values = credentials.split(":", 2);
                authUserName = values.length > 0 ? values[0] : "";
                authUserPassword = values.length > 1 ? values[1] : "";
            }

            // The password is logged only as asterisks of the same length; a 6-character password
            // appears as ******.
            logger.info(String.format("invoke(%s)->authUserName: %s, authUserPassword: %s", reqID, authUserName,
                Strings.repeat("*", Objects.toString(authUserPassword, "").length())));

            //--- Check username and password
            if (!(authUserName.trim().equals("<USERNAME>") && authUserPassword.trim().equals("<PASSWORD>"))) {
                // Send error
                String realm = "Protected";
                // A failed check answers 401 with a Basic challenge so the client can retry with
                // credentials; name and password are compared after trimming, so surrounding
                // spaces do not matter.
                responseOrig.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                responseOrig.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

                logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_UNAUTHORIZED",
                    "Username or password is incorrect!"));
                return;
            }

            //--- Log
            Glb.LogHttpServletRequest(requestOrig, new String(requestBody, StandardCharsets.UTF_8));

            //--- Obsluha podle parametrů požadavku
            if (requestAction.equals("AISINIT")) {

                //--- Získání parametrů požadavku do pole
                AisInfo aisInfo = getAisInfoByRequestParams(requestOrig, new String(requestBody, StandardCharsets.UTF_8));

                // Pokud není nic získáno
                if (aisInfo == null) {
                    // MSG
                    msgStatus = MsgStatus.createErr(MsgStatus.ERR_CODE.AISINFO_DATA_NOT_FOUND);
                    // A missing or non-JSON Content-Type, or a body that does not parse, yields a
                    // null AisInfo, which is reported as an error status inside an HTTP 200 rather
                    // than as an HTTP error.
                    String msgJSON = getStatusJSONString(msgStatus);
                    setResponseJSON(responseOrig, msgJSON);

                    // Send HTTP 200 - OK
                    responseOrig.setStatus(HttpServletResponse.SC_OK);

                    // Last logger
                    logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_OK", msgJSON));
                    return;
                }

                // Odeslání aktuliazce požadavku
                msgStatus = this.cgmTSManMain.updateAisInfo(aisInfo);
                // The status from CgmTSManMain goes back as JSON with HTTP 200 whether it reports
                // success or an error.
                String msgJSON = getStatusJSONString(msgStatus);
                setResponseJSON(responseOrig, msgJSON);

                // Send HTTP 200 - OK
                responseOrig.setStatus(HttpServletResponse.SC_OK);

                // Last logger
                logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_OK", msgJSON));
                // This return skips the closing log line; an action other than AISINIT falls past
                // this block, writes no body and only reaches that log.
                return;
            }

        } catch (Exception e) {
            logger.error(String.format("invoke(%s)->Exception|%s", reqID, e.toString()));
            // An IOException from sendError is only logged, since no other way to answer the
            // client remains.
            try {
                // Send error
                responseOrig.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Server error. " + (e.getMessage() == null ? "" : e.getMessage()));

                // Last logger
                logger.info(String.format("-invoke(%s)-> %s %s", reqID, "SC_INTERNAL_SERVER_ERROR",
                    "Server error. " + (e.getMessage() == null ? "" : e.getMessage())));
            } catch (IOException e1) {
                logger.error(String.format("-invoke(%s)->IOException: %s", reqID, e1.toString()));
            }

            // Returning here leaves the logged error as the last trace of this request.
            return;
        }

        // Log
        logger.info(String.format("-invoke(%s)", reqID));
    }

    /**
     * Reads the entire body into memory; an IOException is logged and rethrown, and invoke turns
     * it into a 500.
     */
    private byte[] getRequestBody(HttpServletRequest request) throws IOException {
        byte[] result;

        // Log
        logger.info("+getRequestBody");

        try {
            result = IOUtils.toByteArray(request.getInputStream());
        }
        catch (IOException e) {
            logger.error(String.format("getRequestBody->IOException: %s", e.toString()));

            throw e;
        }

        // Log
        logger.info("-getRequestBody");
        return result;
    }

    /**
     * Get request parameters to object
     *
     * @param request
     * @param requestBody
     *
     * @return
     */
    private AisInfo getAisInfoByRequestParams(HttpServletRequest request, String requestBody) {
        // The body carries the ASW key, so only its length is logged
        logger.info(String.format("+getAisInfoByRequestParams|%s",
            requestBody == null ? 0 : requestBody.length()));

        JSONObject readerToJson;
        // Stays null unless the Content-Type starts with application/json, ignoring case, e.g.
        // "application/json; charset=UTF-8", and the body parses as a JSON object.
        AisInfo result = null;

        // If "application/json"
        if (request.getContentType() != null && request.getContentType().toUpperCase().startsWith("APPLICATION/JSON")) {
            try {
                // A body that is not a JSON object throws JSONException, which is logged and
                // leaves the result null.
                readerToJson = new JSONObject(requestBody);

                //--- Body

                String aisType = readerToJson.optString("aisType");
                // optString returns an empty string for absent keys, so missing fields become ""
                // rather than null.
                String aisUrl = readerToJson.optString("aisUrl");

                String aswKey = readerToJson.optString("aswKey");
                String aswSerial = readerToJson.optString("aswSerial");

                String lsmClid = readerToJson.optString("lsmClid");

                // Only the five constructor fields come from the request; the token stays unset.
                result = new AisInfo(aisType, aisUrl, aswKey, aswSerial, lsmClid);
            } catch (JSONException e) {
                logger.error(String.format("getAisInfoByRequestParams->JSONException: %s", e.toString()));
            }
        }

        // EXIT
        logger.info(String.format("-getAisInfoByRequestParams"));
        return result;
    }

    /**
     * JSONObject does not keep insertion order, so the two keys may appear in either order in the
     * output.
     */
    private String getStatusJSONString(MsgStatus msgStatus) {
        JSONObject jsonResult = new JSONObject();

        // Výstupní struktura - status
        jsonResult.put(MSG_STATUS_CODE, msgStatus.getStatusCode());
        jsonResult.put(MSG_STATUS_TEXT, msgStatus.getStatusText());

        // EXIT
        return jsonResult.toString();
    }

    private void setStatusInJSON(JSONObject jsonObject, MsgStatus msgStatus) {
        jsonObject.put(MSG_STATUS_CODE, msgStatus.getStatusCode());
        jsonObject.put(MSG_STATUS_TEXT, msgStatus.getStatusText());
    }

    /**
     * The content length comes from the UTF-8 byte count, not the string length, so a text with
     * one "č" is one byte longer than its character count; the stream is closed after writing.
     */
    private void setResponseJSON(HttpServletResponse responseOrig, String msgJSON) throws IOException {

        // Výstup jako UTF8
        byte[] outputBytes = msgJSON.getBytes(StandardCharsets.UTF_8);

        // Nastavení kodování
        responseOrig.setContentType("application/json;charset=UTF-8");

        // Délka
        responseOrig.setContentLength(outputBytes.length);

        // Získání streamu pro odpověď
        OutputStream outputStream = responseOrig.getOutputStream();

        // Odeslání dat do odpovědi
        outputStream.write(outputBytes);

        // Uzavření streamu
        outputStream.close();

        // Send HTTP 200 - OK
        responseOrig.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Calling on application closed; stops the analysis timer.
     */
    public void close() {

        logger.info(String.format("+close"));

        // The timer is cancelled before the task is closed so no new run starts on a closed task;
        // Timer.cancel does not interrupt a run that is already in progress.
        if (this.mainTimer != null) {
            this.mainTimer.cancel();
        }
        if (cgmTSManMain != null) {
            cgmTSManMain.close();
        }

        Utils.writeToAppLog(LogType.GENERAL, "Application ended");

        logger.info(String.format("-close"));
    }

    private String getVersion() {
        String result = "?";
        // If app.properties is not on the classpath the stream is null and load throws, so the
        // catch leaves "?"; a file without project_version yields null instead.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("app.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            result = properties.getProperty("project_version");
        }
        catch (Exception e) {
            logger.error(String.format("getVersion->Exception|%s", e.toString()));
        }
        return result;
    }

    /**
     * Compress the log file if necessary
     */
    private void compressLogFiles() {
        logger.info(String.format("+compressLogFiles"));

        // When reached the size of 10MB compress log file
        int maxMbSize = 10;
        // 10 * 1024 * 1024 = 10,485,760 bytes; only a file strictly larger than this is zipped.
        long maxByteSize = maxMbSize * 1024 * 1024;

        // The checks run in the order general, analysis, RTS. An exception from any one, such as
        // Files.size throwing for a missing file, skips the remaining checks and is logged only at
        // info level.
        try {
            // If the general application log exceed the file size, make compression
            if (Files.size(Configuration.getGeneralAppLogFile().toPath()) > maxByteSize) {
                Utils.zipFile(Configuration.getGeneralAppLogFile(), true);
            }

            // If the analysis application log exceed the file size, make compression
            if (Files.size(Configuration.getAnalysisAppLogFile().toPath()) > maxByteSize) {
                Utils.zipFile(Configuration.getAnalysisAppLogFile(), true);
            }

            // If the RTS application log exceed the file size, make compression
            if (Files.size(Configuration.getRtsAppLogFile().toPath()) > maxByteSize) {
                Utils.zipFile(Configuration.getRtsAppLogFile(), true);
            }
        }
        catch (Exception e) {
            logger.info(String.format("compressLogFiles->Exception %s", e.toString()));
        }

        logger.info(String.format("-compressLogFiles"));
    }
    //endregion
}
