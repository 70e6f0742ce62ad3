/*
 * Checks that ServletLookup, initialised after a ServerCoreStandIn is bound in JNDI, resolves a
 * DataSource from the AIS headers of a request, and that this DataSource gives a working
 * connection that answers SELECT 1.
 */
package com.cz.cgm.tsman.cgmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;

import tsman.stubs.ServerCoreStandIn;

class ServletLookupTest {

    @Test
    void dataSourceOfTheRequestedAis() throws Exception {
        Path databases = Files.createTempFile("servercore", ".properties");
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/global/servercore",
                new ServerCoreStandIn(databases.toString()));
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/aisinit");
        // The AIS URL header is sent percent-encoded, alongside the AIS type and the database id.
        request.addHeader("X-CGM-AISURL", "http%3A%2F%2F127.0.0.1%2Fais1");
        request.addHeader("X-CGM-AISTYPE", "MEDICUS");
        request.addHeader("X-CGM-DBID", "db1");
        DataSource dataSource = servletLookup.getDataSource(request);

        // Connection and result set close through try-with-resources; next() must be called before
        // the single row can be read.
        try (Connection connection = dataSource.getConnection(); ResultSet resultSet = connection.createStatement().executeQuery("SELECT 1")) {
            resultSet.next();
            assertEquals(1, resultSet.getInt(1));
        }
    }
}
