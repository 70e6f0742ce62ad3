/*
 * Reports the local host name and falls back to a fixed name, so callers never get null.
 */
package com.cz.cgm.tsman.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerUtils {

    private static final Logger logger = LoggerFactory.getLogger(ServerUtils.class);

    /**
     * Host name of this machine; "localhost" when it cannot be resolved.
     */
    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // The failure is logged and swallowed, so callers cannot tell the fallback from a host
            // that is really named localhost.
            logger.error(String.format("getMachineName->Exception|%s", e.toString()));
            return "localhost";
        }
    }
}
