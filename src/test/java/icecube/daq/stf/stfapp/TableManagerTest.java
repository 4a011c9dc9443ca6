package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;

import org.junit.Test;

public class TableManagerTest {

    @Test
    public void resultsLandInTheCellOfTheirTestAndSerial() {
        TableManager tm = new TableManager();
        tm.addDom("MB-1", "c0w0dA");
        tm.addDom("MB-2", "c0w0dB");
        tm.addTest("passed all", "passed_all", null);
        tm.addTest("a.xml", "adc_scan", new LinkedHashMap());
        tm.addTest("a.xml(2)", "adc_scan", new LinkedHashMap());
        tm.postResult("a.xml(2)", "MB-2", false, "<x/>");
        tm.postResult("a.xml", "MB-2", true, "<x/>");
        tm.postResult("passed all", "MB-1", true, "");
        int[][] data = ((STFOutputPanel)tm.getResultsPanel()).data;
        assertEquals(1, data[0][0]);
        assertEquals(0, data[0][1]);
        assertEquals(1, data[1][1]);
        assertEquals(-1, data[2][1]);
        assertEquals(0, data[2][0]);
    }
}
