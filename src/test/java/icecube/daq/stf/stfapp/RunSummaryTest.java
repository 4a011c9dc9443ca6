/*
 * Checks the layout RunSummary writes to a stream: one 120-character line for each appended
 * outcome, with P or F in its last column.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RunSummaryTest {

    @Test
    public void eachOutcomeIsOneLineWithFixedColumns() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RunSummary summary = new RunSummary(out);
        summary.appendResult("5f0000000fa0", "pulser.xml", false);
        summary.appendResult("5f0000000fa1", "pedestal.xml", true);
        String[] lines = out.toString().split(System.lineSeparator());
        assertEquals(2, lines.length);
        assertEquals(120, lines[0].length());
        // The 25 characters from column 25 hold the 12-character DOM ID, three spaces and the
        // 10-character file name.
        assertEquals("5f0000000fa0   pulser.xml", lines[0].substring(25, 50));
        assertEquals('F', lines[0].charAt(119));
        assertEquals('P', lines[1].charAt(119));
    }
}
