package com.cz.cgm.tsman;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point that forwards every POST request to one CgmTSManServer created in init.
 */
public class CgmTSManServlet extends HttpServlet {

    private final Logger logger = LoggerFactory.getLogger(CgmTSManServlet.class);

    // Module name configured in JNDI
    public static final String SERVERCORE_MODULE_NAME = "servercore";

    private CgmTSManServer server;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {

        // Display log message with lvl info
        logger.info(String.format("+init"));

        // Called first so the container's config is stored before the server is created.
        super.init(servletConfig);

        this.server = new CgmTSManServer(servletConfig);

        // Display log message with lvl info
        logger.info(String.format("-init"));
    }

    @Override
    public void destroy() {

        // Display log message with lvl info
        logger.info(String.format("+destroy"));

        super.destroy();

        // Stops the analysis timer and closes CgmTSManMain.
        this.server.close();

        // Display log message with lvl info
        logger.info(String.format("-destroy"));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        logger.info("+doPost");

        // Only POST is overridden. Other methods get the default HttpServlet handling and never
        // reach invoke.
        this.server.invoke(request, response);

        logger.info("-doPost");
    }
}
