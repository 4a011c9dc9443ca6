package icecube.daq.stf.stfapp;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Writes 1-line summary reports of test runs to an output stream.
 */
public class RunSummary
{
    private PrintWriter out;

    private DateFormat format = 
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    /**
     * Wraps the given OutputStream for writing the report.
     */
    public RunSummary(OutputStream outstr)
    {
        // Autoflush is on, so each println reaches the stream immediately.
        out = new PrintWriter(outstr, true);
        // The report time is UTC. Tester threads share a summary, so appendResult is synchronized
        // around this format.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Appends a line to the report with the time, pair, test, and P/F outcome
     *
     * @param domId DOM pair identifier
     * @param name short name of the Stf test
     * @param pass status of the test
     *
     */
    public synchronized void appendResult(String domId, String name, boolean pass)
    {
        // Builds a 120-character line of spaces with fixed columns: the date at 0, the DOM id at
        // 25, the name at 40 (at most 78 characters, ending by column 117) and P/F at column 119.
        StringBuffer line = new StringBuffer(120);
        for (int i = 0; i < 120; i++) {
            line.insert(i, " ");
        }
        String dstr = format.format(new GregorianCalendar
                            (TimeZone.getTimeZone("UTC")).getTime());
        line.replace(0, dstr.length(), dstr);
        // A DOM id longer than 15 characters runs into column 40, where the name then overwrites
        // it.
        line.replace(25, 25 + domId.length(), domId);
        String fmtname = (name.length() < 78) ? name : name.substring(0, 78);
        line.replace(40, 40 + fmtname.length(), fmtname);
        line.replace(119, 120, (pass ? "P" : "F"));
        out.println(line);
        out.flush();
    }

    public void close()
    {
        out.flush();
        out.close();
    }
}
