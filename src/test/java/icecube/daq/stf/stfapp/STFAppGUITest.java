package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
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
        assertEquals("MB-47301 47301", gui.domList.getModel().getElementAt(0));

        gui.testDir.setText(dir.getPath());
        gui.loadTests();
        assertEquals(2, gui.testList.getModel().getSize());
        gui.testList.setSelectedValue("pass.xml", false);
        assertEquals("level", gui.parameters.getValueAt(1, 0));
        gui.parameters.setValueAt("5000", 1, 1);
        gui.saveParameters();
        assertTrue(Fixtures.read(new File(dir, "pass.xml").getPath()).contains("<level>5000</level>"));

        gui.domList.setSelectedIndex(0);
        gui.testList.setSelectionInterval(0, 1);
        gui.runTests();
        // Each DOM goes back to iceboot once its overall result is in.
        SimulatedDOM dom = (SimulatedDOM)doms.get(1);
        for (int i = 0; i < 600 && dom.getState() != 2; i++) Thread.sleep(100);
        assertEquals(2, dom.getState());
        assertTrue(Fixtures.read(STFApp.RESULT_LOG_NAME)
                   .matches("(?s).*" + dom.getDOMID() + " +pass.xml +F\n.*"));

        gui.clear();
        assertEquals(0, gui.domList.getModel().getSize());
        assertEquals(0, gui.testList.getModel().getSize());
    }
}
