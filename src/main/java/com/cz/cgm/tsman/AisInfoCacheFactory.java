/*
 * Builds a new, empty AisInfoCache on each call and logs entry and exit; separate calls return
 * separate caches that share no entries.
 */
package com.cz.cgm.tsman;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AisInfoCacheFactory {

    //region Private fields
    private final Logger logger = LoggerFactory.getLogger(AisInfoCacheFactory.class);
    //endregion

    //region Public methods
    public AisInfoCache getAisInfoCache() {
        logger.info(String.format("+getAisInfoCache"));

        AisInfoCache result = new AisInfoCache();

        logger.info(String.format("-getAisInfoCache"));
        return result;
    }
    //endregion
}
