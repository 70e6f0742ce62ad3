/*
 * Fixed connection settings that NccService concatenates into its token endpoint base URL.
 */
package com.cz.cgm.tsman.ncc;

public class RestProperties {

    // ncc tokenApi
    public static final String ncc_tokenApi = "/ncc/token/get";
    public static final String ncc_protocol = "https";
    public static final String ncc_host = "127.0.0.1";
    public static final int ncc_port = 12343;
}
