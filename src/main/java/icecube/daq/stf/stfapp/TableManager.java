/*
 * Keeps one results grid inside a scroll pane and passes test, DOM and result registrations
 * through to it. addTest registers a test name and its input parameter names. addDom registers the
 * row label, made of the DOM id and wire pair, and remembers it. postResult turns a bare DOM id
 * back into that label, so addDom has to be called for a DOM before its results arrive. getDialog
 * puts the scroll pane in a frame.
 */
package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TableManager {
    private STFOutputPanel resultsPanel;
    private JScrollPane resultsScrollPane;
    private LinkedHashMap nameLookup;

    public TableManager() {
        resultsScrollPane = new JScrollPane();
        // Both scroll bars move ten times their default unit increment per step.
        resultsScrollPane.getHorizontalScrollBar().setUnitIncrement
            (resultsScrollPane.getHorizontalScrollBar().getUnitIncrement()*10);
        resultsScrollPane.getVerticalScrollBar().setUnitIncrement
            (resultsScrollPane.getVerticalScrollBar().getUnitIncrement()*10);

        // The panel gets the scroll pane so a double-clicked cell can show its detail view in this
        // viewport and later restore the grid.
        resultsPanel = new STFOutputPanel("root", resultsScrollPane);
        resultsPanel.setBorder(BorderFactory.createCompoundBorder
                               (BorderFactory.createTitledBorder
                                ("STF Results"),
                                BorderFactory.createEmptyBorder(5,5,5,5)));
        resultsPanel.setBackground(Color.WHITE);
        resultsScrollPane.setViewportView(resultsPanel);
        nameLookup = new LinkedHashMap();
    }

    public synchronized void clear() {
        resultsPanel.clear();
    }

    public JPanel getResultsPanel() {
        return resultsPanel;
    }

    public synchronized void addTest(String testName, String realName, HashMap parameters) {
        resultsPanel.addXComponent(testName);
	// Only the first parameter map stored for a real name is kept. The panel matches realName
	// against the test element name it reads from the result XML.
	resultsPanel.addParameters(realName, parameters);
    }

    public synchronized void addDom(String domid, String wirePair) {
        resultsPanel.addYComponent(domid + " " + wirePair);
        // The label is keyed by the bare DOM id so that postResult can rebuild the exact string
        // given to addYComponent.
        nameLookup.put(domid, domid + " " + wirePair);
    }

    public synchronized void postResult(String testName,
                                        String domid, boolean passed, String resultXML) {
	// The summary cell is stored without XML, so double-clicking it finds null and opens no detail
	// view.
	if (testName.equals("passed all")) {
	    resultsPanel.updateTable(testName, (String)nameLookup.get(domid), passed, null);
	} else {
	    resultsPanel.updateTable(testName, (String)nameLookup.get(domid),
				     passed, resultXML);
	}
    }



    /**
     * Each call builds a new frame around the same scroll pane, titled with the date and time at
     * which it was made.
     */
    public synchronized JFrame getDialog() {
        JFrame dialog = new JFrame("STF  " +
                                   DateFormat.getDateInstance().format(new Date()) +
                                   " " +
                                   DateFormat.getTimeInstance().format(new Date()));
        resultsScrollPane.setPreferredSize(new Dimension(1000,800));

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        dialog.getContentPane().setLayout(gridbag);

        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 0.9;
        gridbag.setConstraints(resultsScrollPane, c);
        dialog.getContentPane().add(resultsScrollPane);

        dialog.pack();
        return dialog;
    }
}
