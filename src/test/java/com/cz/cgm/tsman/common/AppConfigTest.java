/*
 * Exercises AppConfig against the XML file in the app config folder, which is emptied before each
 * test. It covers downloading per-customer remote configuration from a DistributorStandIn on port
 * 12378, reading values with fallbacks, rewriting the file in an indented canonical form, and
 * leaving a file that fails to parse untouched. Each new AppConfig loads and rewrites the file in
 * its constructor, so tests create instances to trigger that and then inspect both getters and
 * file text.
 */
package com.cz.cgm.tsman.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tsman.stubs.DistributorStandIn;

class AppConfigTest {

    /**
     * Template for String.format: %s becomes maxrepofiles of the block for customers sap1 and
     * sap2, and %% yields a literal percent sign in the comment. The second block has no customers
     * attribute and gives 9 to everyone else.
     */
    private static final String REMOTE = "<?xml version='1.0' encoding='UTF-8'?>\n<remoteConfiguration>\n"
            + "  <!-- analysis at 100%% of the pace -->\n"
            + "  <appSettings customers=\"sap1,sap2\">\n"
            + "    <analysis><maxrepofiles>%s</maxrepofiles></analysis>\n"
            + "    <general><sleep days=\"1,2,3,4,5,6,7\"><from>00:00</from><to>23:59</to></sleep></general>\n"
            + "  </appSettings>\n"
            + "  <appSettings><analysis><maxrepofiles>9</maxrepofiles></analysis></appSettings>\n"
            + "</remoteConfiguration>\n";

    @BeforeEach
    void cleanConfig() throws Exception {
        FileUtils.cleanDirectory(Configuration.getAppConfigPath().toFile());
    }

    private static String configFile() throws Exception {
        return new String(Files.readAllBytes(Configuration.getAppConfigFile().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void remoteConfigurationPerCustomer() throws Exception {
        Path distributorFolder = Files.createTempDirectory("distributor");
        // Two versions are offered; only _2, with maxrepofiles 7, must be downloaded.
        Files.write(distributorFolder.resolve("CGM_CIS_RTS-R-C_1.xml"), String.format(REMOTE, 1).getBytes(StandardCharsets.UTF_8));
        Files.write(distributorFolder.resolve("CGM_CIS_RTS-R-C_2.xml"), String.format(REMOTE, 7).getBytes(StandardCharsets.UTF_8));
        DistributorStandIn distributor = new DistributorStandIn(12378, distributorFolder);
        distributor.start();
        try {
            AppConfig appConfig = new AppConfig();
            Path downloaded = Configuration.getAppConfigPath().resolve("CGM_CIS_RTS-R-C_2.xml");
            assertTrue(Files.exists(downloaded));
            assertFalse(Files.exists(Configuration.getAppConfigPath().resolve("CGM_CIS_RTS-R-C_1.xml")));
            // sap2 is in the customers list and gets 7; an unlisted customer falls back to the
            // block without customers and gets 9.
            assertEquals(7, appConfig.getAisAnalMaxRepoFiles("sap2"));
            assertEquals(9, appConfig.getAisAnalMaxRepoFiles("other"));
            // The remote blocks set no numberperhour, so 360 comes from elsewhere in AppConfig.
            assertEquals(360, appConfig.getAisAnalNumberPerHour("sap1"));
            // Days 1 to 7 give seven entries; the fallback block has no sleep element, so its set
            // is empty.
            assertEquals(7, appConfig.getAisGenSleepDays("sap1").getDaysOfWeek().size());
            assertTrue(appConfig.getAisGenSleepDays("other").getDaysOfWeek().isEmpty());
            assertTrue(configFile().contains("<appSettings customers=\"sap1,sap2\">"));

            // The local copy is the newest version, so it is not fetched again and its content holds.
            Files.write(downloaded, String.format(REMOTE, 8).getBytes(StandardCharsets.UTF_8));
            assertEquals(8, new AppConfig().getAisAnalMaxRepoFiles("sap1"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            distributor.stop();
        }
    }

    @Test
    void configIsRewrittenCanonicallyAndBadValuesKeepDefaults() throws Exception {
        // Input mixes good and bad values: non-numeric and negative maxrepofiles, sleep days with
        // a letter and an out-of-range 9, and a from time later than to.
        Files.write(Configuration.getAppConfigFile().toPath(), ("<configuration><appSettings>"
                + "<analysis><maxrepofiles>abc</maxrepofiles><numberperhour>12</numberperhour></analysis>"
                + "<restamping><maxrepofiles>-5</maxrepofiles><usercredentials>dTpw</usercredentials></restamping>"
                + "<general><sleep days=\"5,1,x,9\"><from>18:00</from><to>08:00</to></sleep>"
                + "<remoteConfSupported>false</remoteConfSupported></general>"
                + "</appSettings></configuration>").getBytes(StandardCharsets.UTF_8));

        AppConfig appConfig = new AppConfig();

        // abc is rejected, so analysis keeps 180; -5 is rejected, so restamping keeps 30.
        assertEquals(180, appConfig.getAnalMaxRepoFiles());
        assertEquals(12, appConfig.getAnalNumberPerHour());
        assertEquals(30, appConfig.getRtsMaxRepoFiles());
        assertEquals("dTpw", appConfig.getRtsUserCredentials());
        // "5,1,x,9" becomes "1,5": x and 9 are dropped and the rest sorted.
        assertEquals("1,5", appConfig.getGenSleepDays().getDaysOfWeekStr());
        String config = configFile();
        // Rewritten with an XML declaration and two spaces of indentation per level.
        assertTrue(config.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<configuration>\n  <appSettings>\n    <analysis>\n"), config);
        assertTrue(config.contains("<maxrepofiles>180</maxrepofiles>") && config.contains("<numberperhour>12</numberperhour>"), config);
        // The pair 18:00 to 08:00 is stored swapped as 08:00 to 18:00.
        assertTrue(config.contains("<sleep days=\"1,5\">\n        <from>08:00</from>\n        <to>18:00</to>"), config);
        // An element absent from the input is written out with its default, 300.
        assertTrue(config.contains("<focusedDaysToExpiration>300</focusedDaysToExpiration>"), config);
        assertTrue(config.contains("<remoteConfSupported>false</remoteConfSupported>"), config);
    }

    @Test
    void markupInValuesSurvivesASaveAndAFileThatFailsToParseIsKept() throws Exception {
        // The escaped & and < must be decoded on read and escaped again on save.
        Files.write(Configuration.getAppConfigFile().toPath(), ("<configuration><appSettings><restamping>"
                + "<usercredentials>a&amp;b&lt;c</usercredentials></restamping></appSettings></configuration>").getBytes(StandardCharsets.UTF_8));
        // The first instance rewrites the file; the second reads that rewritten copy and must
        // still get a&b<c.
        new AppConfig();
        assertEquals("a&b<c", new AppConfig().getRtsUserCredentials());

        // The closing configuration tag is missing, so parsing fails and the file must stay
        // exactly as written.
        String broken = "<configuration><appSettings><analysis><maxrepofiles>50</maxrepofiles></analysis></appSettings>";
        Files.write(Configuration.getAppConfigFile().toPath(), broken.getBytes(StandardCharsets.UTF_8));
        new AppConfig();
        assertEquals(broken, configFile());
    }
}
