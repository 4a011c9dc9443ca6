/*
 * Drives STFAppGUI through its fields and methods against simulated DOMs, much as a user would: it
 * connects, loads and edits tests, runs them, stops a run and clears. Each test is skipped without
 * a display. Outcomes are read from the result log. startLongRun stores the log's length in logged
 * before starting a run, so that tested counts only the DOMs the new run has written, not entries
 * left by earlier runs.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import sim.SimulatedDOM;

public class STFAppGUITest {

    @Test
    public void connectsOddPortsEditsATestRunsAndClears() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        List doms = Fixtures.doms(47300, 2);
        File dir = Fixtures.testFolder();
        STFAppGUI gui = new STFAppGUI();
        gui.run();
        gui.source.setSelectedItem(STFAppGUI.TERMINAL_SERVER);
        gui.address.setText("127.0.0.1");
        gui.basePort.setText("47300");
        gui.numberOfPorts.setText("2");
        gui.parity.setSelectedItem("Odd");
        gui.connect();
        assertEquals(1, gui.domList.getModel().getSize());
        // Odd parity over ports 47300 and 47301 keeps only 47301. Its entry shows the serial that
        // Fixtures.doms recorded, then the port.
        assertEquals("MB-47301 47301", gui.domList.getModel().getElementAt(0));

        gui.testDir.setText(dir.getPath());
        gui.loadTests();
        assertEquals(2, gui.testList.getModel().getSize());
        gui.testList.setSelectedValue("pass.xml", false);
        // Row 0 holds atwd_chip and row 1 holds level, in the order they appear in pass.xml.
        assertEquals("level", gui.parameters.getValueAt(1, 0));
        // The value column is 1; saveParameters writes the edit back to pass.xml on disk.
        gui.parameters.setValueAt("5000", 1, 1);
        gui.saveParameters();
        assertTrue(Fixtures.read(new File(dir, "pass.xml").getPath()).contains("<level>5000</level>"));

        // This runs both tests on the one listed DOM, the one on port 47301.
        gui.domList.setSelectedIndex(0);
        gui.testList.setSelectionInterval(0, 1);
        gui.runTests();
        // Each DOM goes back to iceboot once its overall result is in.
        SimulatedDOM dom = (SimulatedDOM)doms.get(1);
        // Polls at most 600 times at 100 ms each, about 60 s, before the assertion decides.
        for (int i = 0; i < 600 && dom.getState() != 2; i++) Thread.sleep(100);
        assertEquals(2, dom.getState());
        // pass.xml is now logged with F, since its level was changed to 5000 above.
        assertTrue(Fixtures.read(STFApp.RESULT_LOG_NAME)
                   .matches("(?s).*" + dom.getDOMID() + " +pass.xml +F\n.*"));

        gui.clear();
        assertEquals(0, gui.domList.getModel().getSize());
        assertEquals(0, gui.testList.getModel().getSize());
    }

    @Test
    public void stopStartsNoFurtherDOMAndEveryDOMEndsInIceboot() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        List doms = Fixtures.doms(47310, 3);
        STFAppGUI gui = new STFAppGUI();
        Thread run = startLongRun(gui, 47310, doms);
        // Sends Stop through actionPerformed, the way a button press would arrive.
        gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, "Stop"));
        // Waits at most 60 s for runTests to return; the checks below run even if it has not.
        run.join(60000);
        for (int d = 0; d < doms.size(); d++) {
            SimulatedDOM dom = (SimulatedDOM)doms.get(d);
            for (int i = 0; i < 600 && dom.getState() != 2; i++) Thread.sleep(100);
            assertEquals(2, dom.getState());
        }
        // Only the DOM that was already testing when Stop arrived may have results; the other two
        // must never have started.
        assertEquals(1, tested(doms));
    }

    @Test
    public void clearDuringARunWaitsForTheStartedDOMs() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        List doms = Fixtures.doms(47320, 3);
        STFAppGUI gui = new STFAppGUI();
        startLongRun(gui, 47320, doms);
        // No polling follows clear, so everything checked below must already hold when clear
        // returns.
        gui.clear();
        assertEquals(0, gui.domList.getModel().getSize());
        assertEquals(1, tested(doms));
        // Only the part of the log this run added is searched, and it must hold no failed outcome.
        assertFalse(Fixtures.read(STFApp.RESULT_LOG_NAME).substring(logged).contains(" F\n"));
        for (int d = 0; d < doms.size(); d++) assertEquals(2, ((SimulatedDOM)doms.get(d)).getState());
    }

    /** The result log's length before the run. */
    private int logged;

    /**
     * Runs pass.xml 2000 times on each of three DOMs and returns the run's thread once the first
     * DOM is testing.
     */
    private Thread startLongRun(STFAppGUI gui, int base, List doms) throws Exception {
        // The GUI is left on its default source and parity here, unlike the first test, and all
        // three DOMs are expected in its list.
        gui.run();
        gui.address.setText("127.0.0.1");
        gui.basePort.setText("" + base);
        gui.numberOfPorts.setText("3");
        gui.connect();
        gui.testDir.setText(Fixtures.testFolder().getPath());
        gui.loadTests();
        gui.domList.setSelectionInterval(0, 2);
        gui.testList.setSelectedValue("pass.xml", false);
        // 2000 iterations keep the run going long enough for Stop or clear to arrive while it is
        // in progress.
        gui.iterations.setText("2000");
        logged = Fixtures.read(STFApp.RESULT_LOG_NAME).length();
        // runTests runs on its own thread so that this test can watch the log, act mid-run, and
        // later join it.
        Thread run = new Thread(gui::runTests);
        run.start();
        // Waits up to 60 s for the first DOM's results, and returns even if none appear.
        for (int i = 0; i < 600 && tested(doms) == 0; i++) Thread.sleep(100);
        return run;
    }

    /**
     * How many of the DOMs have results in the log since the run began.
     */
    private int tested(List doms) throws Exception {
        String log = Fixtures.read(STFApp.RESULT_LOG_NAME).substring(logged);
        int count = 0;
        for (int i = 0; i < doms.size(); i++) {
            // A DOM counts once however many lines it has, because only the presence of its ID is
            // checked.
            if (log.contains(Fixtures.id(doms, i))) count++;
        }
        return count;
    }
}
