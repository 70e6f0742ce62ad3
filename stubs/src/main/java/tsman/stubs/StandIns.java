// Starts every stand-in server that tsman talks to, on 127.0.0.1: the eRepository (12377), the
// NCC token service (12343, HTTPS), the distributor of remote configuration (12378) and the
// timestamp authority (port given here). Runs until the process is stopped.
//
// Arguments: <eRepository folder> <distributor folder> [tsa port=12380] [tsa certificate validity
// days=3650] [tsa user=tsa] [tsa password=tsa]
package tsman.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandIns {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StandIns <eRepository folder> <distributor folder> [tsa port] [tsa validity days] [tsa user] [tsa password]");
            System.exit(2);
        }
        Path eRepositoryFolder = Files.createDirectories(Paths.get(args[0]));
        Path distributorFolder = Files.createDirectories(Paths.get(args[1]));
        int tsaPort = args.length > 2 ? Integer.parseInt(args[2]) : 12380;
        int tsaValidityDays = args.length > 3 ? Integer.parseInt(args[3]) : 3650;
        String tsaUser = args.length > 4 ? args[4] : "tsa";
        String tsaPassword = args.length > 5 ? args[5] : "tsa";

        new ERepositoryStandIn(12377, eRepositoryFolder).start();
        new NccStandIn(12343).start();
        new DistributorStandIn(12378, distributorFolder).start();
        new TsaStandIn(tsaPort, tsaValidityDays, tsaUser, tsaPassword).start();
        System.out.println(String.format("Stand-ins started: eRepository http://127.0.0.1:12377 (%s), NCC https://127.0.0.1:12343,"
                + " distributor http://127.0.0.1:12378 (%s), timestamp authority http://127.0.0.1:%s", eRepositoryFolder, distributorFolder, tsaPort));
    }
}
