/*
 * Runs the STF main class in a JVM of its own through Fixtures.runSTF and judges it by its exit
 * status and the files it leaves. These are the result and failure logs and the console log that
 * runSTF names after the argument count. One test drives a full run against simulated DOMs, and
 * the other two check that a run with no tests or with no reachable hub ends with status 1.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

public class STFAppCommandLineTest {

    @Test
    public void terminalServerRunLogsEveryOutcomeAndExitsOnceEveryDOMReported() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        List doms = Fixtures.doms(47200, 2);
        String dir = Fixtures.testFolder().getPath();
        // The arguments are the test folder, "false", "1", "20", the address, the base port and
        // the port count, so both DOMs get both tests.
        assertEquals(0, Fixtures.runSTF(dir, "false", "1", "20", "127.0.0.1", "47200", "2"));
        String results = Fixtures.read(STFApp.RESULT_LOG_NAME);
        String failures = Fixtures.read(STFApp.FAIL_LOG_NAME);
        for (int i = 0; i < 2; i++) {
            // (?s) lets .* cross line ends, so each outcome line may sit anywhere in the log.
            assertTrue(results.matches("(?s).*" + Fixtures.id(doms, i) + " +pass.xml +P\n.*"));
            assertTrue(results.matches("(?s).*" + Fixtures.id(doms, i) + " +fail.xml +F\n.*"));
            assertTrue(failures.matches("(?s).*" + Fixtures.id(doms, i) + " +fail.xml +F\n.*"));
            // Passed outcomes must reach only the result log, never the failure log.
            assertTrue(!failures.contains(Fixtures.id(doms, i) + "   pass.xml"));
        }
    }

    @Test
    public void noTestsIsFatal() throws Exception {
        Fixtures.doms(47210, 1);
        String empty = Files.createTempDirectory("stf").toString();
        assertEquals(1, Fixtures.runSTF(empty, "false", "1", "20", "127.0.0.1", "47210", "1"));
        // The log is stf-7.log because runSTF names it after the number of arguments, seven here.
        assertTrue(Fixtures.read("stf-7.log").contains("Missing DOMs or tests--fatal"));
    }

    @Test
    public void noDOMHubIsFatal() throws Exception {
        assertEquals(1, Fixtures.runSTF(Fixtures.testFolder().getPath(), "false", "1", "20",
                                        "127.0.0.1:1"));
        // Five arguments give stf-5.log, and the failed connection must show up there as a
        // ConnectException.
        assertTrue(Fixtures.read("stf-5.log").contains("ConnectException"));
    }
}
