package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class STFAppTest {

    @Test
    public void testFilesOfOneNameInTwoFoldersAreBothLoaded() throws Exception {
        File dir = Files.createTempDirectory("stf").toFile();
        Fixtures.write(new File(dir, "a/check.xml"), "adc_scan", "<channel>1</channel>");
        Fixtures.write(new File(dir, "b/check.xml"), "dac_scan", "<channel>2</channel>");
        STFApp app = new STFApp();
        app.loadTestFiles(dir.getPath());
        assertEquals(Arrays.asList(new String[] {"check.xml", "check.xml(2)"}),
                     Fixtures.list(app.getTests()));
        assertEquals(new HashSet(Arrays.asList(new String[] {"adc_scan", "dac_scan"})),
                     new HashSet(Arrays.asList(new String[] {app.getRealName("check.xml"),
                                                             app.getRealName("check.xml(2)")})));
    }
}
