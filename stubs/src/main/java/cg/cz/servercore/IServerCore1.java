// Stand-in for the interface of the host's server core (cg.cz.servercore), which cannot be had
// here: only the members that tsman calls.
package cg.cz.servercore;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public interface IServerCore1 {

    /**
     * Databases the server core serves: dbid -> JSON {"aisType":"...","aisUrl":"..."}.
     */
    Map<String, String> readDatabases() throws SQLException;

    DataSource resolveDataSource(String module, String aisUrl, String aisType, String dbid) throws SQLException;
}
