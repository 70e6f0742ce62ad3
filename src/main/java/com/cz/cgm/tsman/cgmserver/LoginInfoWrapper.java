/*
 * Implements LoginInfo over a map of request headers, looking up each value by its full 'X-CGM-'
 * header name. The map must use upper-case keys, as ServletLookup builds it, because HashMap
 * lookups are exact and case-sensitive. Absent values come back as null. Only the AIS URL is
 * transformed, by URL-decoding it.
 */
package com.cz.cgm.tsman.cgmserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class LoginInfoWrapper implements LoginInfo
{
    /**
     * Stored as given without copying, so later changes to the map show through the getters.
     */
    Map<String, String> loginInfoHeaders;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Note: in Headers all parameters start with 'X-CGM' prefix !!!
    ///////////////////////////////////////////////////////////////////////////////////////////////
    final static String X_CGM_USERID = "X-CGM-USERID";
    final static String X_CGM_COMPNAME = "X-CGM-COMPNAME";
    final static String X_CGM_CLIENTVER = "X-CGM-CLIENTVER";
    final static String X_CGM_G2EXTENDEDINFO = "X-CGM-G2EXTENDEDINFO";
    final static String X_CGM_CON = "X-CGM-CON";

    final static String X_CGM_DBID = "X-CGM-DBID";

    final static String X_CGM_AUTHUSERID = "X-CGM-AUTHUSERID";
    final static String X_CGM_CLIENTID = "X-CGM-CLIENTID";

    final static String X_CGM_AISTYPE = "X-CGM-AISTYPE";
    final static String X_CGM_AISURL = "X-CGM-AISURL";

    public LoginInfoWrapper(Map<String, String> loginInfoHeaders)
    {
        this.loginInfoHeaders = loginInfoHeaders;
    }

    @Override
    public String getUSERID()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_USERID, null);
    }

    @Override
    public String getCOMPNAME()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_COMPNAME, null);
    }

    @Override
    public String getCLIENTVER()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_CLIENTVER, null);
    }

    @Override
    public String getG2EXTENDEDINFO()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_G2EXTENDEDINFO, null);
    }

    @Override
    public String getCON()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_CON, null);
    }

    @Override
    public String getDBID()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_DBID, null);
    }

    @Override
    public String getAUTHUSERID()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_AUTHUSERID, null);
    }

    @Override
    public String getCLIENTID()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_CLIENTID, null);
    }

    @Override
    public String getAISTYPE()
    {
        return loginInfoHeaders.getOrDefault(X_CGM_AISTYPE, null);
    }

    @Override
    public String getAISURL()
    {
        String result = null;
        String url = loginInfoHeaders.getOrDefault(X_CGM_AISURL, null);

        if (url != null)
        {
            try
            {
                // Decodes percent escapes and turns '+' into a space, so the header value
                // 'a%2Fb+c' becomes 'a/b c'. Every JVM supports UTF-8, so the catch branch is not
                // expected to run.
                result = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                result = null;
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        String result = null;

        // Fields appear in this order: AIS type, decoded AIS URL, DB id, user id, auth user id,
        // computer name, client version, extended info, CON, client id. Missing values print as
        // 'null'.
        result = String.format("LoginInfoWrapper|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                getAISTYPE(),
                getAISURL(),
                getDBID(),
                getUSERID(),
                getAUTHUSERID(),
                getCOMPNAME(),
                getCLIENTVER(),
                getG2EXTENDEDINFO(),
                getCON(),
                getCLIENTID());

        return result;
    }
}
