/*
 * Builds the STF window and routes its buttons to one STFApp and one TableManager that live as
 * long as the window. The serials vector maps each row of the DOM list back to a serial, so
 * showDOMs runs again after anything that can change the set of DOMs. runTests adds a data
 * listener that posts each test result into the grid, and a result listener that posts the "passed
 * all" row, releases the DOM and calls reported(). The running count, guarded by this object's
 * lock, lets clear() wait until every started DOM has reported before it clears STFApp.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.domhub.common.DHDriverException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * The window that STF starts with no arguments: connects to DOMs, loads and edits tests, runs the
 * selected tests on the selected DOMs with a results grid, and switches DOR pairs. Connect, run,
 * power and clear run off the Swing event thread, since they wait on DOMs and on serial dialogs.
 */
public class STFAppGUI implements Runnable, ActionListener {
    public static final String TERMINAL_SERVER = "Terminal server";
    public static final String DOMHUB = "DOMHub";
    public static final String DOR_CARDS = "Local DOR cards";
    /**
     * PARITY_NAMES and PARITIES are parallel: the combo box index picks the constant, so "Odd" at
     * index 1 gives STFApp.ODD_ONLY, and the two arrays must keep the same order.
     */
    private static final String[] PARITY_NAMES = {"Both", "Odd", "Even"};
    private static final int[] PARITIES =
        {STFApp.EVEN_AND_ODD, STFApp.ODD_ONLY, STFApp.EVEN_ONLY};

    private Logger logger = Logger.getLogger("icecube.daq.stf.stfapp");
    private STFApp stf = new STFApp();
    private TableManager tm = new TableManager();
    private JFrame frame = new JFrame("STF");
    /**
     * The results window of the latest run; runTests disposes it before showing a new one.
     */
    private JFrame grid;

    /**
     * The source item text is compared with the three constants in connect; DOR_CARDS is only
     * offered when the driver is available.
     */
    JComboBox source = new JComboBox();
    JTextField address = new JTextField("localhost", 12);
    JTextField basePort = new JTextField(6);
    JTextField numberOfPorts = new JTextField(3);
    JComboBox parity = new JComboBox(PARITY_NAMES);
    JList domList = new JList();
    /**
     * Holds the serial of each DOM list row at the same index; runTests turns selected indices
     * into DOM IDs through it.
     */
    private Vector serials = new Vector();
    JTextField testDir = new JTextField(15);
    JList testList = new JList();
    /**
     * The test whose parameters fill the table, or null when zero or several tests are selected or
     * the lookup failed; Save does nothing while it is null.
     */
    private String shownTest;
    DefaultTableModel parameters = new DefaultTableModel(new String[] {"Parameter", "Value"}, 0) {
            // Only the Value column can be edited, so the names used as keys on Save stay as
            // loaded.
            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }
        };
    private JTable parameterTable = new JTable(parameters);
    JTextField iterations = new JTextField("1", 4);
    JTextField temperature = new JTextField("20.0", 5);
    JCheckBox domTest = new JCheckBox("DOM test");
    JTextField card = new JTextField("0", 2);
    JTextField pair = new JTextField("0", 2);
    /**
     * Volatile because the run loop reads it without taking the lock.
     */
    private volatile boolean stopped;
    // DOMs started whose overall result has not come in, and runTests while it starts them
    private int running;

    /**
     * Builds the whole window once; the DOR cards source and the On and Off buttons depend on the
     * driver being present.
     */
    public void run() {
        source.addItem(TERMINAL_SERVER);
        source.addItem(DOMHUB);
        if (stf.isDriverAvailable()) source.addItem(DOR_CARDS);
        JPanel connectPanel = titled(new JPanel(), "Connect");
        connectPanel.add(source);
        add(connectPanel, "Address", address);
        add(connectPanel, "Base port", basePort);
        add(connectPanel, "Ports", numberOfPorts);
        connectPanel.add(parity);
        button(connectPanel, "Connect");

        JPanel testPanel = titled(new JPanel(new BorderLayout()), "Tests");
        JPanel loadPanel = new JPanel();
        add(loadPanel, "Folder", testDir);
        button(loadPanel, "Load");
        testPanel.add(loadPanel, BorderLayout.NORTH);
        testPanel.add(new JScrollPane(testList), BorderLayout.CENTER);
        testList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) showParameters();
                }
            });

        JPanel parameterPanel = titled(new JPanel(new BorderLayout()), "Parameters");
        parameterPanel.add(new JScrollPane(parameterTable), BorderLayout.CENTER);
        JPanel savePanel = new JPanel();
        button(savePanel, "Save");
        parameterPanel.add(savePanel, BorderLayout.SOUTH);

        JPanel runPanel = titled(new JPanel(), "Run");
        add(runPanel, "Iterations", iterations);
        add(runPanel, "Temperature", temperature);
        runPanel.add(domTest);
        button(runPanel, "Run");
        button(runPanel, "Stop");
        button(runPanel, "Clear");

        JPanel powerPanel = titled(new JPanel(), "Power");
        add(powerPanel, "Card", card);
        add(powerPanel, "Pair", pair);
        boolean pairs = false;
        try {
            // arePairsAvailable is only asked when the driver is there, and a driver error leaves
            // both power buttons disabled.
            pairs = stf.isDriverAvailable() && stf.arePairsAvailable();
        } catch (DHDriverException e) {
            logger.error(e);
        }
        button(powerPanel, "On").setEnabled(pairs);
        button(powerPanel, "Off").setEnabled(pairs);

        JPanel center = new JPanel(new GridLayout(1, 3));
        center.add(titled(new JScrollPane(domList), "DOMs"));
        center.add(testPanel);
        center.add(parameterPanel);
        JPanel south = new JPanel(new BorderLayout());
        south.add(runPanel, BorderLayout.CENTER);
        south.add(powerPanel, BorderLayout.EAST);
        frame.getContentPane().add(connectPanel, BorderLayout.NORTH);
        frame.getContentPane().add(center, BorderLayout.CENTER);
        frame.getContentPane().add(south, BorderLayout.SOUTH);
        // Closing is handled here so stf.close runs before the JVM exits; the exit happens even if
        // close throws.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    try {
                        stf.close();
                    }
                    catch (Exception f) {
                        logger.error(f);
                    }
                    System.exit(0);
                }
            });
        frame.setSize(1100, 600);
        frame.setVisible(true);
    }

    /**
     * Buttons that wait on DOMs get a thread of their own.
     */
    public void actionPerformed(ActionEvent e) {
        // The action command is the button label set in button(); any command other than Load,
        // Save, Stop, Connect, Run or Clear falls through to power, with "On" giving true and
        // "Off" false.
        final String command = e.getActionCommand();
        if (command.equals("Load")) {
            loadTests();
        } else if (command.equals("Save")) {
            saveParameters();
        } else if (command.equals("Stop")) {
            stop();
        } else {
            // Stop stays on the event thread so it is not held up behind a running command; the
            // new thread is named after the command.
            new Thread(new Runnable() {
                    public void run() {
                        if (command.equals("Connect")) connect();
                        else if (command.equals("Run")) runTests();
                        else if (command.equals("Clear")) clear();
                        else power(command.equals("On"));
                    }
                }, command).start();
        }
    }

    void connect() {
        try {
            String kind = (String)source.getSelectedItem();
            if (kind.equals(DOR_CARDS)) {
                stf.connect();
            } else if (kind.equals(DOMHUB)) {
                // A DOMHub is looked up by name on the given host, for example "hub1" becomes
                // "//hub1/domhubapp".
                stf.connect("//" + address.getText().trim() + "/domhubapp");
            } else {
                // A non-numeric port field throws NumberFormatException, which is shown as an
                // error dialog; the DOM list is refreshed either way.
                stf.connect(address.getText().trim(), Integer.parseInt(basePort.getText().trim()),
                            Integer.parseInt(numberOfPorts.getText().trim()),
                            PARITIES[parity.getSelectedIndex()]);
            }
        } catch (Exception e) {
            error(e);
        }
        showDOMs();
    }

    void loadTests() {
        try {
            // The list is rebuilt even if loading fails, showing whatever tests STFApp still
            // holds.
            stf.loadTestFiles(testDir.getText().trim());
        } catch (Exception e) {
            error(e);
        }
        Vector tests = new Vector();
        for (Iterator it = stf.getTests(); it.hasNext(); ) tests.add(it.next());
        testList.setListData(tests);
    }

    void showParameters() {
        // The table is emptied first so it stays empty unless exactly one test is selected.
        parameters.setRowCount(0);
        shownTest = null;
        if (testList.getSelectedIndices().length != 1) return;
        try {
            HashMap map = stf.getParameters((String)testList.getSelectedValue());
            // shownTest is set only after getParameters succeeds, so a failed lookup leaves Save
            // with nothing to write.
            shownTest = (String)testList.getSelectedValue();
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String name = (String)it.next();
                parameters.addRow(new Object[] {name, map.get(name)});
            }
        } catch (Exception e) {
            error(e);
        }
    }

    void saveParameters() {
        if (shownTest == null) return;
        // Commits a value still being typed; without this the edited cell would not yet be in the
        // model and would be lost.
        if (parameterTable.isEditing()) parameterTable.getCellEditor().stopCellEditing();
        // A LinkedHashMap keeps the table's row order in the saved parameters.
        HashMap map = new LinkedHashMap();
        for (int i = 0; i < parameters.getRowCount(); i++) {
            map.put(parameters.getValueAt(i, 0), parameters.getValueAt(i, 1));
        }
        try {
            stf.setParameters(shownTest, map);
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Runs the selected tests on the selected DOMs as the command line does, releasing each DOM
     * when its overall result comes in. After Stop no further DOM is started.
     */
    void runTests() {
        // runTests counts itself in running so clear waits until this start loop ends; the finally
        // block's reported() takes that count back. Resetting stopped lets a new run start after
        // an earlier Stop.
        synchronized (this) {
            stopped = false;
            running++;
        }
        try {
            // Both fields are parsed before anything changes, so a bad number only shows an error
            // dialog.
            int numIterations = Integer.parseInt(iterations.getText().trim());
            float temp = Float.parseFloat(temperature.getText().trim());
            boolean isDomTest = domTest.isSelected();
            LinkedList doms = new LinkedList();
            // Selected rows are turned into DOM IDs before showDOMs rebuilds the list below.
            int[] selected = domList.getSelectedIndices();
            for (int i = 0; i < selected.length; i++) {
                doms.add(stf.getDOMID((String)serials.get(selected[i])));
            }
            // The serial checks can change serials, so the list is rebuilt and the same row
            // indices selected again.
            STFAppCommandLine.doSerialCheck(stf);
            if (isDomTest) STFAppCommandLine.doDOMSerialCheck(stf);
            showDOMs();
            domList.setSelectedIndices(selected);

            tm.clear();
            Iterator it = doms.iterator();
            while (it.hasNext()) {
                String dom = (String)it.next();
                tm.addDom(stf.getSerial(dom), stf.getWirePair(dom));
            }
            // "passed all" is the first grid row and holds each DOM's overall result.
            tm.addTest("passed all", "passed_all", null);
            LinkedList tests = new LinkedList();
            it = testList.getSelectedValuesList().iterator();
            while (it.hasNext()) {
                String test = (String)it.next();
                // Each test is repeated numIterations times in a row: tests A and B with 2
                // iterations give A, A, B, B, both in the grid and in the list handed to every
                // DOM.
                for (int i = 0; i < numIterations; i++) {
                    tm.addTest(test, stf.getRealName(test), stf.getParameters(test));
                    tests.add(test);
                }
            }
            if (grid != null) grid.dispose();
            grid = tm.getDialog();
            grid.setVisible(true);

            stf.removeAll();
            stf.initializeTest();
            stf.addDataListener(new STFDataListener() {
                    public void testPerformed(TestEvent e) {
                        tm.postResult(e.getTest(), e.getSerial(), e.getResult(),
                                      e.getTestOutput());
                        tm.getResultsPanel().repaint();
                    }
                });
            stf.addResultListener(new STFDataListener() {
                    public void testPerformed(TestEvent e) {
                        tm.postResult("passed all", e.getSerial(), e.getResult(), "");
                        tm.getResultsPanel().repaint();
                        try {
                            stf.release(e.getDOM());
                        } catch (IOException f) {
                            logger.error(f);
                        }
                        // Called once for each DOM that started, balancing the running++ below.
                        reported();
                    }
                });
            it = doms.iterator();
            // Stopped is checked again inside the lock that stop() also takes, so either the
            // tester starts and is counted before stop's stopTest runs, or the DOM is released
            // without starting.
            while (it.hasNext() && !stopped) {
                String dom = (String)it.next();
                try {
                    stf.reserve(dom);
                    boolean started = false;
                    synchronized (this) {
                        if (!stopped) {
                            stf.test(dom, tests.iterator(), isDomTest, temp);
                            started = true;
                            running++;
                        }
                    }
                    if (!started) stf.release(dom);
                } catch (Exception e) {
                    // A DOM that cannot be reserved or started is logged and the loop moves on to
                    // the next one.
                    logger.error(e);
                }
            }
        } catch (Exception e) {
            error(e);
        } finally {
            // Runs even when parsing or setup failed, so clear never waits on a run that started
            // nothing.
            reported();
        }
    }

    /**
     * The DOMs already testing end after their current test, as STFTester.stop does.
     */
    synchronized void stop() {
        // Does not wait; clear() does the waiting.
        stopped = true;
        stf.stopTest();
    }

    private synchronized void reported() {
        running--;
        // Wakes clear() so it can check running again.
        notifyAll();
    }

    /**
     * Stops a run and waits until every DOM that it started has reported before releasing all.
     */
    void clear() {
        // For a run that started three DOMs, running is 4 during the start loop, 3 after it ends,
        // and reaches 0 after the third overall result; only then is STFApp cleared.
        stop();
        synchronized (this) {
            while (running > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt is logged and the wait goes on while running is above zero.
                    logger.error(e);
                }
            }
        }
        stf.clear();
        tm.clear();
        tm.getResultsPanel().repaint();
        showDOMs();
        testList.setListData(new Vector());
        parameters.setRowCount(0);
        shownTest = null;
    }

    void power(boolean on) {
        try {
            // Card and pair numbers come from the text fields; the DOM list is refreshed
            // afterwards, since switching a pair adds or removes its DOMs.
            stf.power(Integer.parseInt(card.getText().trim()),
                      Integer.parseInt(pair.getText().trim()), on);
        } catch (Exception e) {
            error(e);
        }
        showDOMs();
    }

    /**
     * Lists each DOM by serial and wire pair; serials keeps the serial of each row.
     */
    private void showDOMs() {
        Vector rows = new Vector();
        // A new Vector replaces the old one, so each row index matches its serial index.
        serials = new Vector();
        Iterator it = stf.getDOMIDs();
        while (it.hasNext()) {
            String dom = (String)it.next();
            serials.add(stf.getSerial(dom));
            rows.add(stf.getSerial(dom) + " " + stf.getWirePair(dom));
        }
        domList.setListData(rows);
    }

    private void error(Exception e) {
        logger.error(e);
        JOptionPane.showMessageDialog(frame, e.toString(), "STF", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns the same component with its own type, so it can be passed on directly.
     */
    private <T extends JComponent> T titled(T component, String title) {
        component.setBorder(BorderFactory.createTitledBorder(title));
        return component;
    }

    private void add(JPanel panel, String label, JComponent field) {
        panel.add(new JLabel(label));
        panel.add(field);
    }

    /**
     * The label doubles as the action command that actionPerformed matches.
     */
    private JButton button(JPanel panel, String label) {
        JButton button = new JButton(label);
        button.addActionListener(this);
        panel.add(button);
        return button;
    }
}
