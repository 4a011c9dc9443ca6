package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.domhub.common.DHDriverException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * <p>STFAppCommandLine runs a set of STF tests on a list of DOM pairs
 * started from the command line. Serial numbers that are not found on
 * the database are prompted for by pop-up screens, and the results are
 * shown in a results table. Failure messages are logged.</p>
 */
public class STFAppCommandLine implements Runnable
{
    private String inDir;
    private Logger logger;
    private String dhAddr;
    private STFApp stf;
    private boolean domTest;
    private String terminalAddress;
    private String basePort;
    private String numberOfPorts;
    private int    numIterations;
    private int    numReturned;
    private int    size;
    private float temperature;
    private final TableManager tm = new TableManager();

    /**
     * Sets up the test harness (with terminal server.)
     *
     * @param inDir The pathname to the directory to load test files from.
     *
     * @param domTest True if a real DOM is to be used for the
     * dom module tests.
     *
     * @param numIterations The number of times to run each test.
     *
     * @param temperature the temperature at which to monitor the DOM
     *
     * @param terminalAddress The address of the terminal server.
     *
     * @param basePort The base port of the terminal server.
     *
     * @param numberOfPorts The number of ports of the terminal server.
     */
    public STFAppCommandLine(String inDir, boolean domTest, int numIterations,
                             float temperature,
                             String terminalAddress, String basePort,
                             String numberOfPorts)
    {
        this.inDir = inDir;
        this.temperature = temperature;
        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        dhAddr = null;
        stf = new STFApp();
        this.domTest = domTest;
        this.terminalAddress = terminalAddress;
        this.basePort = basePort;
        this.numberOfPorts = numberOfPorts;
        this.numIterations = numIterations;
        numReturned = 0;
        size = 0;
    }

    /**
     * Sets up the test harness (with a remote DOMHub.)
     *
     * @param inDir The pathname to the directory to load test files from.
     *
     * @param domTest True if a real DOM is to be used for the
     * dom module tests.
     *
     * @param numIterations The number of times to run each test.
     *
     * @param temperature the temperature at which to monitor the DOM
     *
     * @param dhAddr The address of the DOMHub.
     */
    public STFAppCommandLine(String inDir, boolean domTest, int numIterations,
                             float temperature, String dhAddr)
    {
        this.inDir = inDir;
        this.temperature = temperature;
        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        this.dhAddr = dhAddr;
        stf = new STFApp();
        this.domTest = domTest;
        terminalAddress = null;
        basePort = null;
        numberOfPorts = null;
        this.numIterations = numIterations;
        numReturned = 0;
        size = 0;
    }

    /**
     * Sets up the test harness (with the default connection.)
     *
     * @param inDir The pathname to the directory to load test files from.
     *
     * @param domTest True if a real DOM is to be used for the
     * dom module tests.
     *
     * @param numIterations The number of times to run each test.
     *
     * @param temperature the temperature at which to monitor the DOM
     */
    public STFAppCommandLine(String inDir, boolean domTest, int numIterations,
                             float temperature)
    {
        this.inDir = inDir;
        this.temperature = temperature;
        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        dhAddr = null;
        stf = new STFApp();
        this.domTest = domTest;
        terminalAddress = null;
        basePort = null;
        numberOfPorts = null;
        this.numIterations = numIterations;
        numReturned = 0;
        size = 0;
    }

    /**
     * Actually executes everything.
     */
    public void run() {
        // The constructor used decides the connection. A terminal server address takes precedence,
        // then the default connection when no DOMHub address is set, otherwise the remote DOMHub.
        if (terminalAddress != null) {
            try {
                // Non-numeric port strings throw NumberFormatException, which the catch below
                // treats as fatal.
                int bport = Integer.parseInt(basePort);
                int nport = Integer.parseInt(numberOfPorts);
                stf.connect(terminalAddress, bport, nport, STFApp.EVEN_AND_ODD);
            }
            catch (Exception e) {
                logger.error(e);
                // die() ends the JVM, so no later step runs after a failed connection.
                die();
            }
        }
        else if (dhAddr == null) {
            try {
                stf.connect();
            }
            catch (DHDriverException e) {
                logger.error(e);
                die();
            }
            catch (IOException e) {
                logger.error(e);
                die();
            }
        }
        else {
            try {
                stf.connect("//"+dhAddr+"/domhubapp");
            }
            catch (Exception e) {
                logger.error(e);
                die();
            }
        }

        try {
            stf.loadTestFiles(inDir);
        }
        catch (Exception e) {
            logger.error(e);
            die();
        }

        // At least one test and one DOM must have been loaded, or there is nothing to run.
        if (!stf.getTests().hasNext() || !stf.getDOMIDs().hasNext()) {
            logger.error("Missing DOMs or tests--fatal");
            die();
        }

        // Serials are settled before the table is built, because each table row is keyed by
        // stf.getSerial.
        try {
            doSerialCheck(stf);
            if (domTest) {
                doDOMSerialCheck(stf);
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            die();
        }

        Iterator it = stf.getDOMIDs();
        while (it.hasNext()) {
            String currentDOM = (String)it.next();
            tm.addDom(stf.getSerial(currentDOM),
                      stf.getWirePair(currentDOM));
        }
        // This summary row is filled only by the result listener below, once per DOM.
        tm.addTest("passed all", "passed_all", null);

        Iterator it1 = stf.getTests();
        while (it1.hasNext()) {
            String currentTest = (String)it1.next();
            // Each test is entered numIterations times, matching the run list built below.
            for (int i = 0; i < numIterations; i++) {
                try {
                    tm.addTest(currentTest, stf.getRealName(currentTest),
                               stf.getParameters(currentTest));
                }
                catch (Exception e) {
                    // A failure drops only this table entry. The remaining tests are still entered
                    // and run.
                    logger.error("buildResultsPanel failed: "+(e.getMessage()));
                }
            }
        }

        final JFrame rDialog = tm.getDialog();
        rDialog.setVisible(true);

        // Each test repeats numIterations times in a row. For example, tests A and B with 2
        // iterations give A, A, B, B. Every DOM gets its own iterator over this same list.
        final LinkedList tests = new LinkedList();
        Iterator iu = stf.getTests();
        while (iu.hasNext()) {
            String testName = (String)iu.next();
            for (int i = 0; i < numIterations; i++) {
                tests.add(testName);
            }
        }

        // size is the DOM count. The program exits when numReturned reaches it.
        numReturned = 0;
        size = 0;
        Iterator iv = stf.getDOMIDs();
        while (iv.hasNext()) {
            iv.next();
            size++;
        }

        stf.addDataListener(new STFDataListener() {
                public void testPerformed(TestEvent e) {
                    tm.postResult(e.getTest(), e.getSerial(),
                                  e.getResult(),
                                  e.getTestOutput());
                    rDialog.repaint();
                }
            });

        // Exits once every DOM has reported its overall result
        stf.addResultListener(new STFDataListener() {
                // Fires once per DOM with its overall outcome. numReturned is shared with the
                // catch in the reservation loop, which also counts a DOM that fails to start, so
                // the exit is still reached.
                public void testPerformed(TestEvent e) {
                    tm.postResult("passed all", e.getSerial(),
                                  e.getResult(), "");
                    numReturned++;
                    if (numReturned == size) {
                        rDialog.setVisible(false);
                        try {
                            stf.close();
                        }
                        catch (Exception f) {
                        }
                        // Exits with status 0 whether tests passed or failed. The status shows
                        // only that every DOM reported.
                        System.exit(0);
                    }
                }
            });

        Iterator it2 = stf.getDOMIDs();
        while (it2.hasNext()) {
            try {
                final String dom = (String)it2.next();
                // The DOM is reserved before testing. A failure in either call is counted as that
                // DOM's return.
                stf.reserve(dom);
                stf.test(dom, tests.iterator(), domTest, temperature);
            }
            catch (Exception e) {
                logger.error(e);
                numReturned++;
                // If every DOM fails to start, the run ends here with status 0 and no test
                // results.
                if (numReturned == size) {
                    rDialog.setVisible(false);
                    try {
                        stf.close();
                    }
                    catch (Exception f) {
                    }
                    System.exit(0);
                }
            }
        }
    }

    static void doSerialCheck(STFApp stf) throws IOException, SQLException,
                                        DOMProdTestException {
        Iterator it = stf.getDOMIDs();
        while (it.hasNext()) {
            String DOMID = (String)it.next();

            // Prompts when the mainboard is not in the database or has no tag serial. The dialog
            // repeats until a non-empty serial is entered, so it cannot be skipped.
            if (!stf.isMainboardDatabased(DOMID) || !stf.hasTagSerial(DOMID)) {
                boolean done = false;
                while (!done) {
                    SerialGrabber sGrabber = new SerialGrabber("Set DOM-MB Serial", DOMID+
                                                               " "+stf.getWirePair(DOMID));
                    String serial = sGrabber.showDialog();
                    // Closing the window also returns the typed text, so a non-empty entry is
                    // accepted either way.
                    if (serial != null && !serial.equals("")) {
                        stf.databaseMainboard(DOMID, serial);
                        done = true;
                    }
                }
            }
        }
    }

    static void doDOMSerialCheck(STFApp stf) throws IOException, SQLException,
                                           DOMProdTestException {
        Iterator it = stf.getDOMIDs();
        while (it.hasNext()) {
            String DOMID = (String)it.next();

            if (!stf.isDOMDatabased(DOMID) || !stf.hasDOMTagSerial(DOMID)) {
                boolean done = false;
                while (!done) {
                    SerialGrabber sGrabber = new SerialGrabber("Set DOM Serial", DOMID+
                                                               " "+stf.getWirePair(DOMID));
                    String serial = sGrabber.showDialog();
                    if (serial != null && !serial.equals("")) {
                        stf.databaseDOM(DOMID, serial);
                        done = true;
                    }
                }
            }
        }
    }

    /**
     * Errors while closing are logged, and the exit with status 1 still happens.
     */
    private void die() {
        logger.fatal("Unrecoverable error");
        try {
            stf.close();
        }
        catch (Exception e) {
            logger.error(e);
        }
        System.exit(1);
    }

    /**
     * The dialog box used to obtain the serial number from the user.
     */
    private static class SerialGrabber extends JFrame implements ActionListener {
        private TextGrabber domidPanel;
        private TextGrabber serialPanel;
        private SerialGrabber sg;

        /**
         * Simple constructor
         *
         * @param title The text at the top of the box.
         *
         * @param DOMID The DOM ID and wire pair to display.
         */
        public SerialGrabber(String title, String DOMID) {
            super(title);
            getContentPane().setBackground(Color.white);
            // The anonymous window listener uses this reference to reach the frame's
            // actionPerformed.
            sg = this;
            domidPanel = new TextGrabber("DomID", DOMID, false);
            serialPanel = new TextGrabber("Dom Serial", "", true);
            addWindowListener(new WindowListener() {
                    public void windowActivated(WindowEvent e) {
                    }
                    public void windowClosed(WindowEvent e) {
                    }
                    public void windowClosing(WindowEvent e) {
                        // Closing the window is handled like pressing OK. The dialog hides and
                        // showDialog returns the current text.
                        sg.actionPerformed(new ActionEvent(this, 0, "Close "));
                    }
                    public void windowDeactivated(WindowEvent e) {
                    }
                    public void windowDeiconified(WindowEvent e) {
                    }
                    public void windowIconified(WindowEvent e) {
                    }
                    public void windowOpened(WindowEvent e) {
                    }
                });
        }

        /**
         * Pops up the dialog box and waits until it is dismissed.
         */
        public synchronized String showDialog() {
            // Each call adds the components again, so each SerialGrabber is meant to be shown
            // once. The callers create a new one per prompt.
            getContentPane().setLayout(new GridLayout(0, 1, 0, 2));
            JPanel buttonPanel = new JPanel();
            buttonPanel.setBackground(Color.white);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder
                                  (10, 100, 10, 100));
            JButton okButton = new JButton("OK");
            okButton.setBackground(Color.white);
            okButton.addActionListener(this);
            okButton.setMaximumSize(new Dimension(100, 25));
            okButton.setActionCommand("OK");
            buttonPanel.add(okButton);

            getContentPane().add(domidPanel);
            getContentPane().add(serialPanel);
            getContentPane().add(buttonPanel);
            pack();
            setVisible(true);

            try {
                // Blocks the calling thread until actionPerformed calls notifyAll. It must not run
                // on the Swing event thread, which has to stay free to deliver that event.
                wait();
            }
            catch (InterruptedException e) {
            }
            return serialPanel.getText();
        }

        /**
         * Called when the "OK" button is pressed or the window is closed.
         *
         * @param e The ActionEvent that contains information on the
         * button press.
         */
        public synchronized void actionPerformed(ActionEvent e) {
            setVisible(false);
            notifyAll();
        }
    }

    /**
     * The JPanel used within a SerialGrabber to input the serial info.
     */
    private static class TextGrabber extends JPanel {
        private JTextField text;

        /**
         * Basic constructor. If the data to be displayed in an integer,
         * be sure to use the specified constructor.
         *
         * @param title The title of the JPanel.
         *
         * @param initialData The text to initialize the text-box with.
         */
        public TextGrabber(String title, String initialData) {
            setBorder(BorderFactory.createCompoundBorder
                      (BorderFactory.createTitledBorder(title),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setBackground(Color.white);
            text = new JTextField(initialData, 25);
            text.setBackground(Color.white);
            add(text);
        }

        /**
         * Constructor that handles integers instead of Strings (to get
         * rid of ambiguity).
         *
         * @param title The title of the JPanel.
         *
         * @param initialData The integer to initialize the text-box with.
         */
        public TextGrabber(String title, int initialData) {
            setBorder(BorderFactory.createCompoundBorder
                      (BorderFactory.createTitledBorder(title),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setBackground(Color.white);
            // The int is turned into text by concatenation with an empty string.
            text = new JTextField(""+initialData, 25);
            text.setBackground(Color.white);
            add(text);
        }

        /**
         * Constructor that handles integers instead of Strings (to get
         * rid of ambiguity), and a boolean flag for whether the
         * text-box is editable.
         *
         * @param title The title of the JPanel.
         *
         * @param initialData The integer to initialize the text-box with.
         *
         * @param editable True if the text-box is editable, false otherwise.
         */
        public TextGrabber(String title, int initialData, boolean editable) {
            setBorder(BorderFactory.createCompoundBorder
                      (BorderFactory.createTitledBorder(title),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setBackground(Color.white);
            text = new JTextField(""+initialData, 25);
            text.setBackground(Color.white);
            text.setEditable(editable);
            add(text);
        }

        /**
         * Constructor that handles Strings instead of integers (to get
         * rid of ambiguity), and a boolean flag for whether the
         * text-box is editable.
         *
         * @param title The title of the JPanel.
         *
         * @param initialData The String to initialize the text-box with.
         *
         * @param editable True if the text-box is editable, false otherwise.
         */
        public TextGrabber(String title, String initialData, boolean editable) {
            setBorder(BorderFactory.createCompoundBorder
                      (BorderFactory.createTitledBorder(title),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setBackground(Color.white);
            text = new JTextField(initialData, 25);
            text.setBackground(Color.white);
            text.setEditable(editable);
            add(text);
        }

        /**
         * Returns the text contained in the text-box.
         *
         * @return The text as a String.
         */
        public String getText() {
            return text.getText();
        }
    }

    /**
     * Closes the STF application.
     */
    protected void finalize() throws Throwable {
        // Runs only if the object is garbage collected. The exit paths in run and die close stf
        // themselves.
        stf.close();
    }

}
