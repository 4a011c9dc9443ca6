/*
 * Checks TableManager's results panel. Its grid of outcomes is indexed by test row, in the order
 * tests were added, and DOM column, in the order DOMs were added. A double-click on a cell opens a
 * table of the latest result's inputs and outputs. The second test finds the first cell from the
 * panel's label widths and digs the detail table out of the panel's component tree.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;

import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableModel;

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
        // Tracing the grid: rows are passed all 0, a.xml 1, a.xml(2) 2, and columns are MB-1 0,
        // MB-2 1. This post fills data[2][1].
        tm.postResult("a.xml(2)", "MB-2", false, "<x/>");
        tm.postResult("a.xml", "MB-2", true, "<x/>");
        tm.postResult("passed all", "MB-1", true, "");
        int[][] data = ((STFOutputPanel)tm.getResultsPanel()).data;
        // 1 marks a pass, -1 a failure and 0 a cell that never got a result, such as data[0][1]
        // and data[2][0].
        assertEquals(1, data[0][0]);
        assertEquals(0, data[0][1]);
        assertEquals(1, data[1][1]);
        assertEquals(-1, data[2][1]);
        assertEquals(0, data[2][0]);
    }

    private String result(String channel, String passed) {
        return "<stf:result xmlns:stf=\"urn:stf:test\" domid=\"5f0000000fa0\"><adc_scan><parameters>" +
            "<channel>" + channel + "</channel><comment/><passed>" + passed + "</passed>" +
            "</parameters></adc_scan></stf:result>";
    }

    /**
     * A double-click shows the cell's latest result, an empty value included.
     */
    @Test
    public void doubleClickShowsTheLatestResultOfTheCell() {
        TableManager tm = new TableManager();
        tm.addDom("MB-1", "c0w0dA");
        LinkedHashMap inputs = new LinkedHashMap();
        inputs.put("channel", "1");
        tm.addTest("a.xml", "adc_scan", inputs);
        tm.postResult("a.xml", "MB-1", false, result("1", "false"));
        tm.postResult("a.xml", "MB-1", true, result("2", "true"));
        STFOutputPanel panel = (STFOutputPanel)tm.getResultsPanel();
        FontMetrics metrics = panel.getFontMetrics(ResultsPanel.DEFAULT_FONT);
        // x and y sit one pixel inside the margins the panel leaves for its label strings,
        // measured in its default font, so the click hits the first cell.
        int x = 16 + metrics.stringWidth(panel.yMaxString) + 1;
        int y = 16 + metrics.stringWidth(panel.xMaxString) + 5 + 1;
        JViewport view = (JViewport)panel.getParent();
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 2, false));
        // The second component of the viewport's view is the scroll pane that holds the detail
        // table.
        JScrollPane table = (JScrollPane)((JPanel)view.getView()).getComponent(1);
        TableModel model = ((JTable)table.getViewport().getView()).getModel();
        String rows = "";
        for (int i = 0; i < model.getRowCount(); i++)
            rows += model.getValueAt(i, 0) + " " + model.getValueAt(i, 1) + " " + model.getValueAt(i, 2) + "\n";
        // Each row is name, kind and value. Channel shows 2 from the later post, and the empty
        // comment still gets a row with an empty value.
        assertEquals("channel input 2\ncomment output \npassed output true\n", rows);
    }
}
