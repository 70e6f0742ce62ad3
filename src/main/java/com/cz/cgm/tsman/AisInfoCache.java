package com.cz.cgm.tsman;

import com.cz.cgm.tsman.core.AisInfoKey;
import com.cz.cgm.tsman.ncc.NccAisInfo;
import com.cz.cgm.tsman.ncc.NccService;

import cz.jalmenex.nevil.token.TokenParser;
import cz.jalmenex.nevil.token.dto.ModulePayload;
import cz.jalmenex.nevil.token.dto.TenantPayload;
import cz.jalmenex.nevil.token.dto.TokenPayload;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache with information about AIS (token on authorized access).
 */
public class AisInfoCache extends ConcurrentHashMap {

    //region Private fields
    private final Logger logger = LoggerFactory.getLogger(AisInfoCache.class);

    // When object was created
    private LocalDateTime starting = LocalDateTime.now();
    //endregion

    //region Public method
    /**
     * Calling on application closed
     */
    public void close() {
        // Removes every cached entry, tokens included. Later lookups return null until entries are
        // added again.
        logger.info(String.format("+close"));

        // Clear
        super.clear();

        logger.info(String.format("-close"));
    }

    /**
     * Create the AIS key for cache based on AIS type and url
     *
     * @param aisType
     * @param aisUrl
     * @return
     */
    private AisInfoKey getAisInfoCacheKey(String aisType, String aisUrl) {
        // Entries are stored under the (aisType, aisUrl) pair itself, so two pairs whose hashes
        // collide keep their own entries. Values are AisInfo.
        return new AisInfoKey(aisType, aisUrl);
    }

    /**
     *
     * @param aisType
     * @param aisUrl
     * @return
     */
    public AisInfo getAisInfo(String aisType, String aisUrl) {
        // Returns the cached instance itself, or null when the pair was never added. Callers
        // therefore see later token refreshes on it.
        logger.info(String.format("+getAisInfo"));

        // Return AIS from cache by aisType and aisUrl
        AisInfo result = (AisInfo) super.get(getAisInfoCacheKey(aisType, aisUrl));

        logger.info(String.format("-getAisInfo"));
        return result;
    }

    /**
     * Update info about a list of applications
     * @param listAisInfo
     * @return
     */
    public MsgStatus updateAisInfo(List<AisInfo> listAisInfo) {
        // Each item is validated on its own and its status is dropped. Invalid items are skipped,
        // and the result is always OK, even for an empty list.
        for (AisInfo item : listAisInfo) {
            updateAisInfo(item);
        }

        return MsgStatus.createOK();
    }

    /**
     * Get AIS application info list
     * @return
     */
    public List<AisInfo> getAisInfoList() {
        logger.info(String.format("+getAisInfoList"));
        List<AisInfo> result = new ArrayList<>();

        // Get info from all applications
        Iterator iterator = super.keySet().iterator();
        while (iterator.hasNext()) {
            // Keys are the AisInfoKey pairs that get expects.
            Object key = iterator.next();
            AisInfo aisInfo = (AisInfo) super.get(key);
            // The copies are built with the constructor, which leaves the token null, so the list
            // never carries tokens.
            result.add(new AisInfo(aisInfo.getAisType(), aisInfo.getAisUrl(), aisInfo.getAswKey(),
                    aisInfo.getAswSerial(), aisInfo.getLsmClid()));
        }

        logger.info(String.format("-getAisInfoList"));
        return result;
    }

    /**
     * Add or update AIS application cache (if exists)
     *
     * @param aisInfo
     * @return
     */
    public MsgStatus updateAisInfo(AisInfo aisInfo) {
        // A new pair stores the given instance itself. For an existing pair the fields are merged:
        // null or empty values keep the old ones, so an update can never clear a field.
        logger.info(String.format("+updateAisInfo"));

        // If AIS type is null or empty
        if (aisInfo.getAisType() == null || aisInfo.getAisType().isEmpty()) {
            // MSG
            return MsgStatus.createErr(MsgStatus.ERR_CODE.AISTYPE_REQUIRED);
        }

        // If AIS url is null or empty
        if (aisInfo.getAisUrl() == null || aisInfo.getAisUrl().isEmpty()) {
            // MSG
            return MsgStatus.createErr(MsgStatus.ERR_CODE.AISURL_REQUIRED);
        }

        // Get AIS config from cache by key (aisType, aisUrl); if AIS does not exist, it is added
        // to cache in the same atomic step
        AisInfo aisInfoOld = (AisInfo) super.putIfAbsent(getAisInfoCacheKey(aisInfo.getAisType(), aisInfo.getAisUrl()), aisInfo);
        if (aisInfoOld != null) { // If AIS is in the cache, update ASW and LSM properties

            // Update ASW
            if (aisInfo.getAswKey() != null && aisInfo.getAswKey().length() > 0
                    &&
                    aisInfo.getAswSerial() != null && aisInfo.getAswSerial().length() > 0) {
                // Key and serial are replaced only together, when both are non-empty. A cached
                // entry never mixes a key from one update with a serial from another.
                aisInfoOld.setAswKey(aisInfo.getAswKey());
                aisInfoOld.setAswSerial(aisInfo.getAswSerial());
            }

            // Update LSM
            if (aisInfo.getLsmClid() != null && aisInfo.getLsmClid().length() > 0) {
                aisInfoOld.setLsmClid(aisInfo.getLsmClid());
            }

            // Update Token
            if (aisInfo.getToken() != null && aisInfo.getToken().length() > 0) {
                aisInfoOld.setToken(aisInfo.getToken());
            }

        }

        logger.info(String.format("-updateAisInfo"));

        // Execution was successful
        return MsgStatus.createOK();
    }

    /**
     * 
     * Refresh token method is called before authorized access.
     * 
     * 
     * 1, Get config from cache
     *    Return nothing if config is not in cache. Authorized access will end up with permission error.
     * 
     * 2, Determine the need for new token.
     *    The condition = expiration is less than 1 hour away.
     *    Return nothing if new is not needed. Authorized access can proceed with existing token.
     * 
     * 
     * 4, Request token from NCC
     *    Request new token - try to get unused token, if not exists (no error) then try to circulate them
     * 
     * 5, Check content of new token
     *    Deserialize JWT to object
     *    Returns nothing if tenant's modules does not contain QTS. Authorized access will end up with permission error.
     *    Write new token into config cache.
     *    Return nothing. Authorized access can proceed with new token.
     * 
     * @param aisType
     * @param aisUrl
     */
    public void refreshToken(String aisType, String aisUrl) {
        // Exceptions from parsing or from the token request are logged and swallowed. In that case
        // the cached token is left as it was.
        logger.info(String.format("+refreshToken|%s|%s", aisType, aisUrl));

        // Get config from cache
        AisInfo aisInfo = (AisInfo) super.get(getAisInfoCacheKey(aisType, aisUrl));
        if (aisInfo != null) {

            // Get old token
            String tokenOld = aisInfo.getToken();

            try {

                //--- Determine the need for new token.
                //    The condition = expiration is less than 1 hour away.
                boolean loadNewToken = true;
                // Expiration limit = now + 1 hour
                LocalDateTime expirationAtLimit = LocalDateTime.now().plusMinutes(60);

                // The token is refreshed when it expires within 60 minutes. Example: at 10:00 the
                // limit is 11:00, so a token expiring at 10:45 is replaced and one expiring at
                // 11:30 is kept. A null token always triggers a request.
                if (tokenOld != null) {

                    // Parse old token
                    final TokenPayload tokenPayload = TokenParser.parse(tokenOld);

                    // Expiration
                    final LocalDateTime expiresAt = tokenPayload.getExpiresAt();
                    logger.info(String.format("refreshToken->OldTokenExpiresAt|%s", expiresAt.toString()));

                    // If old token will expire earlier than (now + 1 hour) then load new token
                    loadNewToken = expiresAt.isBefore(expirationAtLimit);
                } else {
                    logger.info(String.format("refreshToken->OldToken is null"));
                }

                logger.info(String.format("refreshToken->loadNewToken|%s", loadNewToken));

                // If necessary...
                if (loadNewToken) {

                    // Create NCC AIS info
                    NccAisInfo nccAisInfo = new NccAisInfo(aisInfo.getAisType(), aisInfo.getAisUrl(),
                            aisInfo.getAswKey(), aisInfo.getAswSerial(), aisInfo.getLsmClid());

                    //--- Request new token
                    //    Request new token - try to get unused token, if not exists (no error) then try to circulate them

                    // Request token from authorization server
                    final boolean circulate = false;
                    // First ask for an unused token. A circulated token is requested below only if
                    // this one also expires before the limit.
                    String tokenNew = new NccService().getToken(nccAisInfo, circulate);

                    logger.info(String.format("refreshToken->NccServiceGetToken|%s", circulate));

                    //--- Check content of new token
                    // Deserialize JWT to object
                    TokenPayload tokenPayload = TokenParser.parse(tokenNew);
                    TenantPayload tenantPayload = tokenPayload.getTenant();
                    // Expiration
                    final LocalDateTime expiresAt = tokenPayload.getExpiresAt();
                    logger.info(String.format("refreshToken->NewTokenExpiresAt|%s", expiresAt.toString()));

                    // If new token will expire earlier than (now + 1 hour) then request a circulated token
                    if (expiresAt.isBefore(expirationAtLimit)) {
                        // The circulated token is used even if it too expires before the limit,
                        // because its expiry is not checked again.
                        tokenNew = new NccService().getToken(nccAisInfo, true);
                        logger.info(String.format("refreshToken->NccServiceGetToken|%s", true));

                        // Deserialize the circulated token
                        tokenPayload = TokenParser.parse(tokenNew);
                        tenantPayload = tokenPayload.getTenant();
                    }

                    // Modules of the tenant
                    final Collection<ModulePayload> modules = tenantPayload.getModules();

                    // Returns nothing if tenant's modules does not contain QTS
                    final boolean containsQTS = modules.stream()
                            .filter(m -> m.getCode()
                                    .equals("QTS"))
                            .findFirst()
                            .isPresent();
                    logger.info(String.format("refreshToken->TokenContainsQTS|%s", containsQTS));

                    // Without a module coded QTS the new token is discarded and the old one stays
                    // in the cache.
                    if (containsQTS) {
                        // Write new token into config cache.
                        aisInfo.setToken(tokenNew);
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("refreshToken->Exception|%s", e.toString()));
            }
        } else {
            logger.info(String.format("refreshToken->getAisInfoCacheKey|%s|%s|%s", aisType, aisUrl,
                "'aisInfo' not found in cache"));
        }

        logger.info(String.format("-refreshToken"));
    }

    /**
     * Basic info about object
     *
     * @return
     */
    @Override
    public String toString() {
        String result;

        // Get class name
        result = getClass().getName();

        // Add class properties
        result += " | " + String.format("starting: %s", starting);
        // starting is when this cache instance was created.
        result += " | " + String.format("size: %s", super.size());

        return result;
    }
    //endregion
}
