/*
 * Connects servlet requests to a server core found through JNDI and hands out DataSources wrapped
 * for logging. init must run before the other methods, because it looks up the core, and the
 * data-source and readDatabases calls all go through that reference. getDataSource collects the
 * 'X-CGM-' headers into a LoginInfoWrapper and asks the core to resolve a DataSource from the AIS
 * URL, AIS type and DB id. The result is wrapped by datasource-proxy so that each query is logged
 * at debug level and counted.
 */
package com.cz.cgm.tsman.cgmserver;

import cg.cz.servercore.IServerCore1;

import com.cz.cgm.tsman.CgmTSManServlet;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JLogLevel;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletLookup implements IServerCore1
{
    static final String SERVERCORE_MODULE_NAME = "ncc";

    private final Logger logger = LoggerFactory.getLogger(ServletLookup.class);

    IServerCore1 core;

    public void init()
    {
        try
        {
            // If the lookup fails, the NamingException is only logged and core stays null for
            // later calls.
            core = (IServerCore1) new InitialContext().lookup("java:comp/env/global/" + CgmTSManServlet.SERVERCORE_MODULE_NAME);
        } catch (NamingException e)
        {
            logger.error(String.format("init->NamingException|%s", e.toString()));
        }
    }

    public void destroy()
    {
        core = null;
    }

    public DataSource setDataSource(HttpServletRequest httpServletRequest) throws SQLException
    {
        return getDataSource(httpServletRequest);
    }

    public DataSource getDataSource(HttpServletRequest request) throws SQLException
    {
        HashMap<String, String> loginInfoHeaders = new HashMap<>();

        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null)
        {
            while (headerNames.hasMoreElements())
            {
                String headerName = headerNames.nextElement();
                // getHeader returns only the first value of a repeated header.
                String headerValue = request.getHeader(headerName);

                logger.debug(String.format("Header - %s:%s", headerName, headerValue));

                // Names are upper-cased both for the prefix test and as the map key, so
                // 'x-cgm-dbid' matches the X-CGM-DBID lookup in LoginInfoWrapper. If two names
                // differ only in case, the later one overwrites the earlier.
                if (headerName.toUpperCase().startsWith("X-CGM-"))
                {
                    loginInfoHeaders.put(headerName.toUpperCase(), headerValue);
                }
            }
        }

        LoginInfo loginInfo = new LoginInfoWrapper(loginInfoHeaders);

        DataSource ds = core.resolveDataSource(SERVERCORE_MODULE_NAME,
                loginInfo.getAISURL(),
                loginInfo.getAISTYPE(),
                loginInfo.getDBID());

        DataSource proxyDs = ProxyDataSourceBuilder.create(ds)
                .logQueryBySlf4j(SLF4JLogLevel.DEBUG)
                .countQuery()
                .build();

        return proxyDs;
    }

    public DataSource getDataSourceFromUrlType(String aisUrl, String aisType) throws SQLException
    {
        // This variant takes the URL and type directly as arguments instead of reading them from
        // headers.
        DataSource ds = core.resolveDataSource(SERVERCORE_MODULE_NAME,
                aisUrl, aisType, "");

        DataSource proxyDs = ProxyDataSourceBuilder.create(ds)
                .logQueryBySlf4j(SLF4JLogLevel.DEBUG)
                .countQuery()
                .build();

        return proxyDs;
    }

    public String resolveDbid(String module,
                              String aisUrl, String aisType, String dbid) throws SQLException
    {
        return null;
    }

    @Override
    public DataSource resolveDataSource(String module,
                                        String aisUrl, String aisType, String dbid) throws SQLException
    {
        return null;
    }

    @Override
    public Map<String, String> readDatabases() throws SQLException
    {
        return core.readDatabases();
    }
}
