/*
 * Runs as a timer task that, on each run, goes through the database entries reported by the server
 * core, looks up each one's AIS info and token in a cache, and processes PDFs in the "eParafa"
 * repository for that AIS. It first analyzes files whose signature state is Unknown. It then
 * re-timestamps files whose timestamp expires within a configured number of days, using either the
 * cached token or Base64 user credentials from configuration. Both flows download each file to a
 * temp path, read its last timestamp with PdfTimestampExtractor, map the result to metadata
 * through setFileMetadataByPdfExtractorResult, and write that metadata back to the repository.
 * Per-SAP-id sleep windows halt the work, and the lastAnalysis and lastRestamp instants, kept
 * between runs, pace each flow against a per-hour limit. close() hands the cache's AIS list to the
 * configuration before closing both.
 */
package com.cz.cgm.tsman;

import cg.cz.servercore.IServerCore1;

import com.cz.cgm.tsman.common.AppConfig;
import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.common.LogType;
import com.cz.cgm.tsman.common.SleepDays;
import com.cz.cgm.tsman.common.Utils;
import com.cz.cgm.tsman.core.AisInfoWrapper;
import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;
import com.cz.cgm.tsman.erepository.service.ERepositoryService;
import com.cz.cgm.tsman.erepository.timestamp.PdfDocumentExtender;
import com.cz.cgm.tsman.erepository.timestamp.PdfTimestampExtractor;
import com.cz.cgm.tsman.erepository.timestamp.PdfTimestampExtractorResult;
import com.cz.cgm.tsman.erepository.timestamp.TokenTimestampCredential;
import com.cz.cgm.tsman.erepository.timestamp.UserPasswordTimestampCredential;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * Instance state (cache, config, last-operation instants) lives as long as the object, so a Timer
 * calling run() repeatedly shares it across runs.
 */
public class CgmTSManMain extends TimerTask {

    private final Logger logger = LoggerFactory.getLogger(CgmTSManMain.class);

    /**
     * Repository name used as the filter in both the analysis and the restamping metadata queries.
     */
    private static final String REPOZITORY_EPARAFA = "eParafa";
    /**
     * Read once when the class loads, from the system property tsman.restampingUrl, with a
     * built-in default; changing the property afterwards has no effect on a running instance.
     */
    private static final String RESTAMPING_URL = System.getProperty("tsman.restampingUrl", "https://qts.vendor.example/tsapi/rts");

    private IServerCore1 core;
    private AisInfoCacheFactory aisInfoCacheFactory;
    /**
     * Holds AIS info and tokens keyed by AIS type and URL; run() refreshes and reads it, and
     * updateAisInfo() writes into it from outside the timer.
     */
    private AisInfoCache aisInfoCache;
    /**
     * Replaced in run() once it is older than a day, so readers must not keep their own reference
     * to it.
     */
    private AppConfig appConfig;

    /**
     * Null until the first restamp; passed to Utils.dynamicDelay with the hourly limit and then
     * set to the current time, so restamp pacing carries over across databases and across runs.
     */
    private Instant lastRestamp = null;
    /**
     * Same role as lastRestamp, but for analysis; keeping the two separate lets each flow keep its
     * own hourly rate.
     */
    private Instant lastAnalysis = null;

    /**
     * Seeds the cache with the AIS list stored in the configuration, so tokens saved by an earlier
     * close() are available before the first run.
     */
    public CgmTSManMain(IServerCore1 core) {
        logger.info(String.format("+CgmTSManMain"));

        this.core = core;
        this.aisInfoCacheFactory = new AisInfoCacheFactory();
        this.aisInfoCache = aisInfoCacheFactory.getAisInfoCache();

        this.appConfig = new AppConfig();
        aisInfoCache.updateAisInfo(appConfig.getAisInfoList());

        logger.info(String.format("-CgmTSManMain"));
    }

    @Override
    public void run() {
        logger.info(String.format("+run"));
        try {

            // Reloads the configuration when it has never been loaded or was loaded more than
            // 86400 seconds (1 * 60 * 60 * 24) ago. The cache's current AIS list is handed to the
            // old config before it is closed, so a fresh AppConfig starts from the latest tokens.
            if ((appConfig.getLastLoad() == null)
                    || (Duration.between(appConfig.getLastLoad(), Instant.now()).getSeconds() > (1 * (60 * 60 * 24)))) {
                appConfig.setAisInfoList(aisInfoCache.getAisInfoList());
                appConfig.close();

                appConfig = new AppConfig();
            }

            // Each map value is parsed by AisInfoWrapper into the AIS type and URL that key the
            // cache and go into the repository request headers.
            Map<String, String> coreDatabases = core.readDatabases();
            for (Map.Entry<String, String> coreDbItem : coreDatabases.entrySet()) {
                // Catches Exception and Error per entry, so one failing database is logged and the
                // loop moves on to the next entry.
                try {
                    AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(coreDbItem.getValue());
                    logger.info(String.format("run->aisInfo|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl()));

                    // Refreshes the token before the lookup below, so aisInfo holds the newest
                    // token the cache has for this AIS.
                    aisInfoCache.refreshToken(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl());

                    AisInfo aisInfo = aisInfoCache.getAisInfo(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl());

                    // Stays empty when no AIS info is cached; the configuration getters below are
                    // then asked for the settings of that empty id.
                    String aisSapId = "";
                    if (aisInfo != null) {
                        aisSapId = Utils.deriveSapId(aisInfo.getToken());
                    }
                    logger.info(String.format("run->sapId|%s", aisSapId));

                    // Checked before any work so a database in its sleep window is skipped
                    // entirely, including the test-file analysis.
                    SleepDays sleepDays = appConfig.getAisGenSleepDays(aisSapId);
                    if (isTimeToSleep(sleepDays)) {
                        logger.info(String.format("run->Sleeping!|%s|%s", aisSapId, sleepDays));
                        continue;
                    }

                    int aisAnalMaxRepoFiles = appConfig.getAisAnalMaxRepoFiles(aisSapId);
                    int aisAnalNumberPerHour = appConfig.getAisAnalNumberPerHour(aisSapId);
                    // Analysis runs only when both the file limit and the hourly rate are
                    // positive; a zero or negative value in either turns it off for this SAP id.
                    if ((aisAnalMaxRepoFiles > 0 ) && (aisAnalNumberPerHour > 0 )) {
                        doRepoFilesAnalysis(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), aisAnalMaxRepoFiles, aisAnalNumberPerHour);
                    }

                    // Runs on every database iteration that gets this far, independent of the
                    // analysis limits.
                    doTestFileAnalysis();

                    // Rechecked because analysis can take long enough for the clock to enter the
                    // sleep window before restamping starts.
                    if (isTimeToSleep(sleepDays)) {
                        logger.info(String.format("run->Sleeping!|%s|%s", aisSapId, sleepDays));
                        continue;
                    }

                    int aisRtsMaxRepoFiles = appConfig.getAisRtsMaxRepoFiles(aisSapId);
                    int aisRtsNumberPerHour = appConfig.getAisRtsNumberPerHour(aisSapId);

                    // A valid cached token is preferred; the token is passed and the credentials
                    // argument left empty, and doRepoFilesRestamping chooses its credential type
                    // from whether the token is empty.
                    if ((aisInfo != null) && Utils.tokenIsValid(aisInfo.getToken())) {
                        logger.info(String.format("run->aisInfo|%s|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), "Valid token."));

                        if ((aisRtsMaxRepoFiles > 0 ) && (aisRtsNumberPerHour > 0 )) {
                            doRepoFilesRestamping(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), aisInfo.getToken(), "",
                                    aisRtsMaxRepoFiles, aisRtsNumberPerHour);
                        }
                    } else {
                        logger.info(String.format("run->aisInfo|%s|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), "No valid token or 'aisInfo' is null."));

                        // Fallback when there is no usable token: restamping with configured user
                        // credentials happens only when those credentials are non-empty and both
                        // restamp limits are positive.
                        if ((appConfig.getRtsUserCredentials().isEmpty() == false) && (aisRtsMaxRepoFiles > 0 ) && (aisRtsNumberPerHour > 0 )) {
                            logger.info(String.format("run->aisInfo|%s|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), "User credentials are filled."));

                            doRepoFilesRestamping(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), "", appConfig.getRtsUserCredentials(),
                                    aisRtsMaxRepoFiles, aisRtsNumberPerHour);
                        }
                    }
                } catch (Exception | Error e) {
                    logger.info(String.format("run->Exception|%s", e.toString()));
                }
            }
        } catch (Exception e) {
            logger.error(String.format("run->Exception|%s", e.toString()));
            return;
        }
        logger.info(String.format("-run"));
    }

    /**
     * Delegates to the cache and returns its status unchanged; the change is written to the
     * configuration only at the next day-old reload or at close().
     */
    public MsgStatus updateAisInfo(AisInfo aisInfo) {
        logger.info(String.format("+updateAisInfo"));

        MsgStatus msgStatus = aisInfoCache.updateAisInfo(aisInfo);

        logger.info(String.format("-updateAisInfo"));
        return msgStatus;
    }

    /**
     * Hands the cache's AIS list to the configuration and closes the configuration before the
     * cache, so the list is taken while the cache is still open.
     */
    public void close() {
        logger.info(String.format("+close"));

        appConfig.setAisInfoList(aisInfoCache.getAisInfoList());
        appConfig.close();

        if (aisInfoCache != null) {
            aisInfoCache.close();
        }

        logger.info(String.format("-close"));
    }

    /**
     * Fetches the first page (offset 0) of at most maxFilesLimit file metadata records with state
     * Unknown. For each record it downloads the file, analyzes its timestamps, and writes the new
     * state and expiration back. Files that cannot be found, are unsupported, corrupted or too
     * large to analyze are marked Unrecognized so the Unknown filter no longer selects them. Other
     * errors leave the record unchanged, so it is picked up again on a later run.
     */
    private void doRepoFilesAnalysis(String aisType, String aisUrl, int maxFilesLimit, int maxNumberPerHour) {
        logger.info(String.format("+doRepoFilesAnalysis|%s|%s|%s|%s", aisType, aisUrl, maxFilesLimit, maxNumberPerHour));

        ERepositoryService eRepositoryService = new ERepositoryService();

        // These headers tell the repository service which AIS the request belongs to; the same
        // header object is reused for every call in this method.
        final HttpHeaders requestHeader = new HttpHeaders();
        requestHeader.add("X-CGM-AISTYPE", aisType);
        requestHeader.add("X-CGM-AISURL", aisUrl);

        List<FileMetadataDto> listFileMetadata = new ArrayList<>();
        try {
            MetadataFilterDto metadataFilterDto = new MetadataFilterDto();
            metadataFilterDto.setRepository(REPOZITORY_EPARAFA);
            metadataFilterDto.setSignatureStateInclude(FileSignatureState.Unknown);
            // On failure the list stays empty, so the loop below does nothing for this database.
            listFileMetadata = eRepositoryService.getListFileMetadataPaged(metadataFilterDto, requestHeader, maxFilesLimit, 0).getBody();
        } catch (Exception e) {
            logger.info(String.format("doRepoFilesAnalysis->getListFileMetadataPaged->Exception|%s", e.getMessage()));
        }
        // The ids are joined into one log line only when there is something to process, to keep
        // empty runs quiet.
        if (listFileMetadata.size()>0) {
            Utils.writeToAppLog(LogType.GENERAL, String.format("Files to analyze|Ais:%s|Url:%s|Count:%s", aisType, aisUrl, listFileMetadata.size()));
            List<String> listFilesId = new ArrayList<>();
            listFileMetadata.forEach(item -> listFilesId.add(item.getFileId()));
            logger.info(String.format("doRepoFilesAnalysis->listFilesId|%s", String.join(",",listFilesId)));
        }

        for (FileMetadataDto item : listFileMetadata) {
            try {
                // The sleep window is re-read for every file from the cache's current token, so a
                // long batch stops as soon as the window begins; with no cached AIS info this
                // check is skipped.
                AisInfo aisInfo = aisInfoCache.getAisInfo(aisType, aisUrl);
                if (aisInfo != null) {
                    String aisSapId = Utils.deriveSapId(aisInfo.getToken());

                    SleepDays sleepDays = appConfig.getAisGenSleepDays(aisSapId);
                    if (isTimeToSleep(sleepDays)) {
                        logger.info(String.format("doRepoFilesAnalysis->Sleeping!|%s|%s", aisSapId, sleepDays));
                        break;
                    }
                }

                // Waits according to the hourly rate and the previous analysis time, then stamps
                // the time after the wait, so the spacing is measured between file starts.
                Utils.dynamicDelay(maxNumberPerHour, lastAnalysis);
                lastAnalysis = Instant.now();

                LogType appLogType = LogType.ANALYSIS;
                Utils.writeToAppLog(appLogType, String.format("File before|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));

                // Declared outside the tries so the cleanup calls can reach them; tempFilePath
                // stays null if temp-file creation fails.
                FileIdentifierDto fileFromRepo = null;
                Path tempFilePath = null;

                try {
                    logger.info(String.format("doRepoFilesAnalysis->getFileFromRepository|%s", item.getFileId()));

                    FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                    fileIdentifierDto.setRepository(item.getRepository());
                    fileIdentifierDto.setFileId(item.getFileId());

                    fileFromRepo = eRepositoryService.getFileFromRepository(fileIdentifierDto, requestHeader).getBody();
                } catch (Exception e) {
                    logger.info(String.format("doRepoFilesAnalysis->Exception|%s", e.getMessage()));
                    // Download errors whose message contains either of these phrases are logged as
                    // "not found": the record is set to Unrecognized with no expiration and saved,
                    // so the Unknown query no longer returns it. Any other download error leaves
                    // the record as it is.
                    if (e.getMessage().contains("nebyl nalezen") || e.getMessage().contains("nenalezen")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        // For MEDICUS the tag field is cleared as well, since for that AIS type it
                        // holds the signature list XML written by
                        // setFileMetadataByPdfExtractorResult.
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not found)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else {
                        Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    }
                    continue;
                }

                try {
                    // The temp file goes in the analysis directory, named with the repository file
                    // id as prefix and the original extension as suffix, e.g. id "123" and
                    // extension "pdf" give a name starting "123" and ending ".pdf".
                    tempFilePath = Files.createTempFile(Configuration.getAnalysisPath(), fileFromRepo.getFileId(), "." + fileFromRepo.getFileExtension());
                    Utils.saveFile(fileFromRepo.getFileContent(), tempFilePath);
                } catch (Exception e) {
                    logger.info(String.format("doRepoFilesAnalysis->createTempFile->Exception|%s", e.getMessage()));
                    Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    Utils.tryDeleteFileIfExists(tempFilePath);

                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor_Request|Ais:%s|Id:%s", aisType, item.getFileId()));

                    PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
                    // The extractor works on a path, which is why the content is first written to
                    // disk.
                    PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(tempFilePath.toString());
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor_Result|Ais:%s|Id:%s|%s", aisType, item.getFileId(), pdfExtractorResult.toString()));

                    // The item is changed in place and then sent whole to updateFileMetadata, so
                    // the repository gets the new state, expiration and, for MEDICUS, the tag.
                    setFileMetadataByPdfExtractorResult(item, pdfExtractorResult, aisType);

                    eRepositoryService.updateFileMetadata(item, requestHeader);
                    Utils.writeToAppLog(appLogType, String.format("File after|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));

                } catch (Exception | Error e) {
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor->Exception %s", e.toString()));
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor->Exception2 %s", e.getMessage()));

                    // String.valueOf guards against a null message. The three matched messages all
                    // lead to Unrecognized and differ only in the log label; anything else is
                    // logged as an error and the record keeps its Unknown state.
                    if (String.valueOf(e.getMessage()).contains("Not supported document")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not supported)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else if (String.valueOf(e.getMessage()).contains("PDF startxref not found")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(is corrupted)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    }else if (String.valueOf(e.getMessage()).contains("Java heap space")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(detection impossible)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else {
                        Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    }
                } finally {
                    // Removes the temp file whether the analysis succeeded or failed.
                    Utils.tryDeleteFileIfExists(tempFilePath);
                }
            } catch (Exception e) {
                logger.info(String.format("doRepoFilesAnalysis->Exception %s", e.toString()));
            }
        }
        logger.info(String.format("-doRepoFilesAnalysis"));
    }

    /**
     * Selects up to maxFilesLimit records signed with a timestamp that expires between now and now
     * plus the configured focus days. Each one is re-checked against its actual content, extended
     * through RESTAMPING_URL into a second temp file, re-analyzed, and uploaded together with its
     * refreshed metadata. A non-empty token selects token credentials; otherwise userCredentials
     * is decoded as Base64 "user:password".
     */
    private void doRepoFilesRestamping(String aisType, String aisUrl, String token, String userCredentials, int maxFilesLimit, int maxNumberPerHour)  {
        logger.info(String.format("+doRepoFilesRestamping|%s|%s|%s|%s", aisType, aisUrl, maxFilesLimit, maxNumberPerHour));

        ERepositoryService eRepositoryService = new ERepositoryService();

        final HttpHeaders requestHeader = new HttpHeaders();
        requestHeader.add("X-CGM-AISTYPE", aisType);
        requestHeader.add("X-CGM-AISURL", aisUrl);

        // The window bounds are fixed once per call and reused in the pre-check below. For
        // example, with 30 focus days only timestamps expiring within the next 30 days are
        // selected.
        LocalDateTime signatureExpirationFrom = LocalDateTime.now();
        LocalDateTime signatureExpirationTo = LocalDateTime.now().plusDays(appConfig.getFocusedDaysToExpiration());
        FileSignatureState signatureStateInclude = FileSignatureState.SignedWithTimestamp;

        List<FileMetadataDto> listFileMetadata = new ArrayList<>();
        try {
            MetadataFilterDto metadataFilterDto = new MetadataFilterDto();
            metadataFilterDto.setRepository(REPOZITORY_EPARAFA);
            metadataFilterDto.setSignatureStateInclude(signatureStateInclude);
            metadataFilterDto.setSignatureExpirationFrom(signatureExpirationFrom);
            metadataFilterDto.setSignatureExpirationTo(signatureExpirationTo);
            listFileMetadata = eRepositoryService.getListFileMetadataPaged(metadataFilterDto, requestHeader, maxFilesLimit, 0).getBody();
        } catch (Exception e) {
            logger.info(String.format("doRepoFilesRestamping->getListFileMetadataPaged->Exception|%s", e.getMessage()));
        }
        if (listFileMetadata.size()>0) {
            Utils.writeToAppLog(LogType.GENERAL, String.format("Files to restamping|Ais:%s|Url:%s|Count:%s", aisType, aisUrl, listFileMetadata.size()));
            List<String> listFilesId = new ArrayList<>();
            listFileMetadata.forEach(item -> listFilesId.add(item.getFileId()));
            logger.info(String.format("doRepoFilesRestamping->listFilesId|%s", String.join(",",listFilesId)));
        }

        for (FileMetadataDto item : listFileMetadata) {
            try {
                // The SAP id comes from the token argument and is not re-read from the cache, so
                // it stays the same for the whole batch.
                String aisSapId = Utils.deriveSapId(token);
                SleepDays sleepDays = appConfig.getAisGenSleepDays(aisSapId);
                if (isTimeToSleep(sleepDays)) {
                    logger.info(String.format("doRepoFilesRestamping->Sleeping!|%s|%s", aisSapId, sleepDays));
                    break;
                }

                // Uses lastRestamp, separate from lastAnalysis, so restamp pacing does not depend
                // on how many files were analyzed.
                Utils.dynamicDelay(maxNumberPerHour, lastRestamp);
                lastRestamp = Instant.now();

                LogType appLogType = LogType.RTS;
                Utils.writeToAppLog(appLogType, String.format("File before|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));

                FileIdentifierDto fileFromRepo = null;
                Path sourceTempFilePath = null;
                Path resultTempFilePath = null;

                try {
                    logger.info(String.format("doRepoFilesRestamping->getFileFromRepository|%s", item.getFileId()));

                    FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                    fileIdentifierDto.setRepository(item.getRepository());
                    fileIdentifierDto.setFileId(item.getFileId());

                    fileFromRepo = eRepositoryService.getFileFromRepository(fileIdentifierDto, requestHeader).getBody();
                } catch (Exception e) {
                    logger.info(String.format("doRepoFilesRestamping->Exception|%s", e.getMessage()));
                    if (e.getMessage().contains("nebyl nalezen") || e.getMessage().contains("nenalezen")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not found)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else {
                        Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    }
                    continue;
                }
                try {
                    // The source and the result go into separate configured directories with the
                    // same naming scheme; the result file is created empty for the extender to
                    // write into.
                    sourceTempFilePath = Files.createTempFile(Configuration.getRtsSourcePath(), fileFromRepo.getFileId(), "." + fileFromRepo.getFileExtension());
                    Utils.saveFile(fileFromRepo.getFileContent(), sourceTempFilePath);

                    resultTempFilePath = Files.createTempFile(Configuration.getRtsResultPath(), fileFromRepo.getFileId(), "." + fileFromRepo.getFileExtension());

                } catch (Exception e) {
                    logger.info(String.format("doRepoFilesRestamping->createTempFiles->Exception %s", e.toString()));
                    Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    // Either path may still be null here; both are passed so that whichever was
                    // created gets removed.
                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    Utils.tryDeleteFileIfExists(resultTempFilePath);

                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesRestamping->checkBeforeRst->epdfTimestampExtractor_Request|Ais:%s|Id:%s", aisType, item.getFileId()));

                    PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
                    // The downloaded file is analyzed before restamping because the repository
                    // metadata may not match the file's real timestamp.
                    PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(sourceTempFilePath.toString());
                    logger.info(String.format("doRepoFilesRestamping->checkBeforeRst->pdfTimestampExtractor_Result|Ais:%s|Id:%s|%s", aisType, item.getFileId(), pdfExtractorResult.toString()));

                    setFileMetadataByPdfExtractorResult(item, pdfExtractorResult, aisType);

                    // Restamping is skipped when the file is not timestamped, has no expiration,
                    // or its real expiration falls outside the query window. For example, metadata
                    // said 10 days left but the file already carries a timestamp valid for years:
                    // isAfter(signatureExpirationTo) holds, so only the corrected metadata is
                    // saved.
                    if ((item.getSignatureState() != FileSignatureState.SignedWithTimestamp) ||
                            (item.getSignatureExpiration() == null) ||
                            (item.getSignatureExpiration().isBefore(signatureExpirationFrom)) ||
                            (item.getSignatureExpiration().isAfter(signatureExpirationTo))
                            ) {
                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(unexpected metadata)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));

                        Utils.tryDeleteFileIfExists(sourceTempFilePath);
                        Utils.tryDeleteFileIfExists(resultTempFilePath);

                        continue;
                    }
                } catch (Exception | Error e) {
                    logger.info(String.format("doRepoFilesRestamping->checkBeforeRst->pdfTimestampExtractor->Exception %s", e.toString()));

                    // Same classification as in analysis; an unmatched error is logged as
                    // "analysis error" and the record keeps its metadata, so it is selected again
                    // on a later run.
                    if (String.valueOf(e.getMessage()).contains("Not supported document")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not supported)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else if (String.valueOf(e.getMessage()).contains("PDF startxref not found")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(is corrupted)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    }else if (String.valueOf(e.getMessage()).contains("Java heap space")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        if (aisType.equalsIgnoreCase("MEDICUS")) {
                            item.setTag("");
                        }

                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(detection impossible)|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else {
                        Utils.writeToAppLog(appLogType, String.format("File after(analysis error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    }

                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    Utils.tryDeleteFileIfExists(resultTempFilePath);

                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesRestamping->extendPdfSignature_Request|Ais:%s|Id:%s", aisType, item.getFileId()));

                    // A non-empty token is sent as a token credential; otherwise the configured
                    // user credentials are used.
                    if (!token.isEmpty()) {
                        TokenTimestampCredential tokenCredential = new TokenTimestampCredential(token, "");

                        PdfDocumentExtender pdfDocumentExtender = new PdfDocumentExtender();
                        pdfDocumentExtender.extendPdfSignature(RESTAMPING_URL, tokenCredential, sourceTempFilePath.toString(), resultTempFilePath.toString());
                    } else {
                        // userCredentials is Base64 of "user:password"
                        byte[] credDecoded = Base64.getDecoder().decode(userCredentials);
                        String credentials = new String(credDecoded, StandardCharsets.UTF_8);
                        // The limit of 2 keeps any further colons in the password: "user:pa:ss"
                        // gives "user" and "pa:ss". Without a colon the password is empty. Invalid
                        // Base64 throws IllegalArgumentException, which the catch below logs as a
                        // restamp error.
                        String[] values = credentials.split(":",2);
                        String userName = (values.length > 0) ? values[0] : "";
                        String userPassword = (values.length > 1) ? values[1] : "";

                        UserPasswordTimestampCredential userPasswordCredential = new UserPasswordTimestampCredential(userName, userPassword, "");

                        PdfDocumentExtender pdfDocumentExtender = new PdfDocumentExtender();
                        pdfDocumentExtender.extendPdfSignature(RESTAMPING_URL, userPasswordCredential, sourceTempFilePath.toString(), resultTempFilePath.toString());
                    }

                } catch (Exception | Error e) {
                    logger.info(String.format("doRepoFilesRestamping->extendPdfSignature->Exception %s", e.toString()));

                    // Expiry at signing is told apart only in the log label; in both cases the
                    // metadata is not changed, so the file stays in the window and is retried on a
                    // later run.
                    if (String.valueOf(e.getMessage()).contains("is expired at signing")) {
                        Utils.writeToAppLog(appLogType, String.format("File after(restamp expired error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    } else {
                        Utils.writeToAppLog(appLogType, String.format("File after(restamp error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                    }

                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    Utils.tryDeleteFileIfExists(resultTempFilePath);

                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesRestamping->checkAfterRst->pdfTimestampExtractor_Request|Ais:%s|Id:%s", aisType, item.getFileId()));

                    PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
                    // The extended result is analyzed again so the uploaded metadata shows the new
                    // timestamp, not the one that was about to expire.
                    PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(resultTempFilePath.toString());
                    logger.info(String.format("doRepoFilesRestamping->checkAfterRst->pdfTimestampExtractor_Result|Ais:%s|Id:%s|%s", aisType, item.getFileId(), pdfExtractorResult.toString()));

                    setFileMetadataByPdfExtractorResult(item, pdfExtractorResult, aisType);

                    // The new file and its metadata are sent in one call; if that call fails, the
                    // repository still holds the old file and its old metadata.
                    eRepositoryService.updateFileInRepository(resultTempFilePath, item, requestHeader);

                    Utils.writeToAppLog(appLogType, String.format("File after|Ais:%s|Url:%s|Id:%s|SigState:%s|SigExp:%s", aisType, aisUrl, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                } catch (Exception | Error e) {
                    logger.info(String.format("doRepoFilesRestamping->Exception %s", e.toString()));
                    Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Url:%s|Id:%s", aisType, aisUrl, item.getFileId()));
                } finally {
                    // Removes both temp files after the upload attempt, whatever its outcome.
                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    Utils.tryDeleteFileIfExists(resultTempFilePath);
                }
            } catch (Exception e) {
                logger.info(String.format("doRepoFilesRestamping->Exception %s", e.toString()));
            }
        }

        logger.info(String.format("-doRepoFilesRestamping"));
    }

    /**
     * Diagnostic step: if a regular file named cgmtsmantest.pdf exists in the analysis directory,
     * it is analyzed and the result is only logged; nothing is written to any repository and the
     * file is left in place.
     */
    private void doTestFileAnalysis() {
        logger.info(String.format("+doTestFileAnalysis"));

        String TESTFILE_NAME = "cgmtsmantest.pdf";

        final Path testFilePath = Configuration.getAnalysisPath().resolve(TESTFILE_NAME);
        if (testFilePath.toFile().exists() && !testFilePath.toFile().isDirectory()) {
            try {
                PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
                PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(testFilePath.toString());
                logger.info(String.format("doTestFileAnalysis->pdfExtractorResult|%s|%s", TESTFILE_NAME, pdfExtractorResult.toString()));
            } catch (Exception e) {
                logger.info(String.format("doRepoFilesAnalysis->Exception %s", e.toString()));
            }
        }

        logger.info(String.format("-doTestFileAnalysis"));
    }

    /**
     * Sets the item's state from the extractor's value. Unknown and NotSigned clear the
     * expiration. Both signed states need a last timestamp date; without one the item becomes
     * Unrecognized with no expiration. Any other state leaves the expiration as it was. For
     * MEDICUS the tag is replaced with the XML of the extracted signature list, whatever the
     * state.
     */
    private void setFileMetadataByPdfExtractorResult(FileMetadataDto fileMetadata, PdfTimestampExtractorResult pdfExtractorResult, String aisType) {
        FileSignatureState signatureState = FileSignatureState.fromValue(pdfExtractorResult.getFileSignatureState());
        fileMetadata.setSignatureState(signatureState);

        if (signatureState == FileSignatureState.Unknown) {
            fileMetadata.setSignatureExpiration(null);
        } else if (signatureState == FileSignatureState.NotSigned) {
            fileMetadata.setSignatureExpiration(null);
        } else if (signatureState == FileSignatureState.SignedWithoutTimestamp) {
            Date lastTimestampDate = pdfExtractorResult.getLastTimestampDate();
            if (lastTimestampDate != null) {
                // The date is converted in the JVM's default zone; under a UTC+1 zone, for
                // example, an instant at 22:00 UTC becomes 23:00 local, which is the value
                // compared with the LocalDateTime window in restamping.
                LocalDateTime signatureExpiration = LocalDateTime.ofInstant(lastTimestampDate.toInstant(), ZoneId.systemDefault());
                fileMetadata.setSignatureExpiration(signatureExpiration);
            } else {
                fileMetadata.setSignatureState(FileSignatureState.Unrecognized);
                fileMetadata.setSignatureExpiration(null);
            }
        } else if (signatureState == FileSignatureState.SignedWithTimestamp) {
            Date lastTimestampDate = pdfExtractorResult.getLastTimestampDate();
            if (lastTimestampDate != null) {
                LocalDateTime signatureExpiration = LocalDateTime.ofInstant(lastTimestampDate.toInstant(), ZoneId.systemDefault());
                fileMetadata.setSignatureExpiration(signatureExpiration);
            } else {
                fileMetadata.setSignatureState(FileSignatureState.Unrecognized);
                fileMetadata.setSignatureExpiration(null);
            }
        }

        if (aisType.equalsIgnoreCase("MEDICUS")) {
            String xmlToMedicus = pdfExtractorResult.getMedicusSignatureList().toXml();
            fileMetadata.setTag(xmlToMedicus);
        }
    }

    /**
     * Returns true when today is one of the configured days and the current time falls in that
     * day's window. With only timeTo set, the window runs from midnight until that time. With only
     * timeFrom set, it runs from that time to the end of the day. With both set, the time must lie
     * strictly between them on today's date. With neither set, the result is false.
     */
    private boolean isTimeToSleep(SleepDays sleepDays) {
        logger.info(String.format("+isTimeToSleep|%s", sleepDays.toString()));

        boolean result = false;

        LocalDateTime actualLocalDateTime = LocalDateTime.now();
        DayOfWeek actualDayOfWeek = actualLocalDateTime.getDayOfWeek();

        // The labelled block lets the loop stop at the first entry that matches today, so
        // duplicate days in the list change nothing.
        checkDays: {
            try {
                for (DayOfWeek item : sleepDays.getDaysOfWeek() ) {
                    if (item.getValue() == actualDayOfWeek.getValue()) {

                        if ((sleepDays.getTimeFrom() == null) && (sleepDays.getTimeTo() != null)){
                            // Example: with timeTo 06:00 and the clock at 05:30, today at 06:00 is
                            // still ahead, so the result is true.
                            if (actualLocalDateTime.isBefore(LocalDate.now().atTime(sleepDays.getTimeTo()))) {
                                result = true;
                            }
                        }

                        if ((sleepDays.getTimeTo() == null) && (sleepDays.getTimeFrom() != null)){
                            if (actualLocalDateTime.isAfter(LocalDate.now().atTime(sleepDays.getTimeFrom()))) {
                                result = true;
                            }
                        }

                        if ((sleepDays.getTimeFrom() != null) && (sleepDays.getTimeTo() != null)){
                            // Both comparisons are strict, so at exactly timeFrom or timeTo the
                            // result stays false.
                            if (actualLocalDateTime.isAfter(LocalDate.now().atTime(sleepDays.getTimeFrom()))) {
                                if (actualLocalDateTime.isBefore(LocalDate.now().atTime(sleepDays.getTimeTo()))) {
                                    result = true;
                                }
                            }
                        }

                       break checkDays;
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("isTimeToSleep->Exception|%s", e.toString()));
            }
        }
        logger.info(String.format("-isTimeToSleep|%s", result));

        return result;
    }
}
