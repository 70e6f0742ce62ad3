// Stand-in for the host's server core (IServerCore1), which cannot be had here. The databases come
// from a properties file (dbid=<JSON {"aisType":"...","aisUrl":"..."}>); each dbid gets an H2
// in-memory database as its DataSource.
package tsman.stubs;

import cg.cz.servercore.IServerCore1;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class ServerCoreStandIn implements IServerCore1 {

    private final String propertiesPath;

    public ServerCoreStandIn(String propertiesPath) {
        this.propertiesPath = propertiesPath;
    }

    @Override
    public Map<String, String> readDatabases() throws SQLException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(propertiesPath), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + propertiesPath, e);
        }
        Map<String, String> result = new TreeMap<>();
        properties.stringPropertyNames().forEach(dbid -> result.put(dbid, properties.getProperty(dbid)));
        return result;
    }

    @Override
    public DataSource resolveDataSource(String module, String aisUrl, String aisType, String dbid) throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + dbid + ";DB_CLOSE_DELAY=-1");
        return dataSource;
    }
}
