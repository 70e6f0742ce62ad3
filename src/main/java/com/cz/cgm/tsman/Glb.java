/*
 * Writes a detailed trace of one incoming HTTP request to the SLF4J log at info level. The trace
 * covers the path parts, the method, the session, content and peer details, the client certificate
 * if one was presented, every header and parameter value, and finally the body text the caller has
 * already read. A single static method does all of it and keeps no state, so it can be called from
 * any request thread. The caller must pass the body in separately because the method never reads
 * the request stream.
 */
package com.cz.cgm.tsman;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Glb
{
    private final static Logger logger = LoggerFactory.getLogger(Glb.class);

    /**
     * requestBody is logged after the try block, even when null, so the body and the closing '-'
     * marker still appear if gathering headers or parameters failed part way.
     */
    public static void LogHttpServletRequest(HttpServletRequest request, String requestBody)
    {
        logger.info(String.format("+LogHttpServletRequest"));

        try {
            logger.info(String.format("getServletPath: %s", request.getServletPath()));
            logger.info(String.format("getRequestURI: %s", request.getRequestURI()));
            logger.info(String.format("getRequestURL: %s", request.getRequestURL()));
            logger.info(String.format("getContextPath: %s", request.getContextPath()));
            logger.info(String.format("getPathInfo: %s", request.getPathInfo()));
            logger.info(String.format("getMethod: %s", request.getMethod()));

            logger.info(String.format("getRequestedSessionId: %s", request.getRequestedSessionId()));
            logger.info(String.format("getContentType: %s", request.getContentType()));
            // getContentLength yields -1 when the length is unknown, so a logged -1 is not an
            // error.
            logger.info(String.format("getContentLength: %s", request.getContentLength()));
            logger.info(String.format("getRemoteAddr: %s", request.getRemoteAddr()));
            logger.info(String.format("getRemotePort: %s", request.getRemotePort()));

            // Servlet containers expose the client's TLS certificate chain under this standard
            // attribute. It is null on plain HTTP or when no certificate was sent, and index 0
            // holds the client's own certificate.
            X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

            if (null != certs && certs.length > 0 && certs[0] != null)
            {
                logger.info("*** Client Certificate ***");
                logger.info(String.format("SubjectDN: %s", certs[0].getSubjectDN()));
                logger.info(String.format("IssuerDN: %s", certs[0].getIssuerDN()));
                logger.info(String.format("SerialNumber: %s", certs[0].getSerialNumber()));
                logger.info(String.format("NotAfter: %s", certs[0].getNotAfter()));
                logger.info(String.format("NotBefore: %s", certs[0].getNotBefore()));
                logger.info("**************************");
            }

            logger.info("Request headers:");
            Enumeration<String> names = request.getHeaderNames();
            while (names.hasMoreElements())
            {
                String name = names.nextElement();
                // getHeaders is used instead of getHeader so that a header repeated in the request
                // logs each of its values on a separate line.
                Enumeration<String> values = request.getHeaders(name); // support multiple values
                if (values != null)
                {
                    while (values.hasMoreElements())
                    {
                        String value = values.nextElement();
                        logger.info(String.format(" %s: %s", name, value));
                    }
                }
            }

            logger.info("Request params:");
            Enumeration<String> paramNames = request.getParameterNames();
            while (paramNames.hasMoreElements())
            {
                String paramName = paramNames.nextElement();
                String[] paramValues = request.getParameterValues(paramName);

                // A single empty value, as in 'flag=', is shown as 'No Value'. Several values get
                // their index appended to the name, so 'id=5&id=7' logs 'id0: 5' and 'id1: 7'.
                if (paramValues.length == 1)
                {
                    String paramValue = paramValues[0];
                    if (paramValue.length() == 0)
                        logger.info(String.format(" %s: %s", paramName, "No Value"));
                    else
                        logger.info(String.format(" %s: %s", paramName, paramValue));
                }
                else
                {
                    for (int i = 0; i < paramValues.length; i++)
                        logger.info(String.format(" %s%s: %s", paramName, i, paramValues[i]));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception inside the try block is logged and swallowed here rather than passed
            // on to the caller.
            logger.error(String.format("LogHttpServletRequest->Exception|%s", e.toString()));
        }

        logger.info(String.format("Request body: %s", requestBody));
        logger.info(String.format("-LogHttpServletRequest"));
    }
}
