/*
 * Runs a list of STFTest objects on one DOM on the thread given this Runnable. For each test it
 * parses the setup file, builds a result document, sends a RUN command and reads reply lines until
 * "OK\r\n", then fires a data event and hands the XML to the database, even when the test threw,
 * in which case the XML is null. After the loop it gives the SerialCom back and fires a single
 * overall event to the result listeners, on every path, including when getting the SerialCom
 * fails.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.stf.domio.DOM;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs a list of tests on one reserved DOM through its SerialCom, one RUN command a test. Each
 * outcome goes to the data listeners and the database; the DOM's overall outcome goes to the
 * result listeners once its SerialCom is back.
 */
public class STFTester implements Runnable {

    private Logger logger = Logger.getLogger("icecube.daq.stf.stfapp");
    private DOM dom;
    private DatabaseManager database;
    private Iterator tests;
    private float temperature;
    private boolean isDomTest;
    private LinkedList dataListeners = new LinkedList();
    private LinkedList resultListeners = new LinkedList();
    /**
     * Volatile because stop() is called from another thread while run() reads it between tests.
     */
    private volatile boolean stopped = false;

    public STFTester(DOM dom, DatabaseManager database, Iterator tests,
                     float temperature, boolean isDomTest) {
        this.dom = dom;
        this.database = database;
        this.tests = tests;
        this.temperature = temperature;
        this.isDomTest = isDomTest;
    }

    public void addDataListener(STFDataListener listener) {
        dataListeners.add(listener);
    }

    public void addResultListener(STFDataListener listener) {
        resultListeners.add(listener);
    }

    /**
     * Ends the run after the test in progress.
     */
    public void stop() {
        stopped = true;
    }

    public void run() {
        // Starts true and is ANDed with each test's outcome, so one failure makes the overall
        // result false.
        boolean passedAll = true;
        try {
            // If the DOM gives no SerialCom, the exception skips every test and the overall result
            // is false.
            SerialCom serialCom = dom.getSerialCom();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the result root reuse the namespace URI of the stf:setup
            // element.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            while (!stopped && tests.hasNext()) {
                STFTest test = (STFTest)tests.next();
                String xml = null;
                boolean passed = false;
                try {
                    // The inputs go out as name=value in the file's order; the reply is one
                    // "name value" line an output, up to OK.
                    Document setup = db.parse(test.getPath());
                    HashMap inputs = STFApp.readParameters(setup);
                    Document result = db.newDocument();
                    // A setup file without an stf:setup element makes item(0) null; the exception
                    // fails that test with null XML.
                    Element root = result.createElementNS(setup.getElementsByTagName("stf:setup")
                                                          .item(0).getNamespaceURI(), "stf:result");
                    root.setAttribute("domid", dom.getDOMID());
                    Element parameters = result.createElement("parameters");
                    result.appendChild(root).appendChild(result.createElement(test.getName()))
                        .appendChild(parameters);
                    // Inputs follow the test name in the map's order, for example test t with a=1
                    // and b=2 sends "RUN t a=1 b=2" and a carriage return; each input is also
                    // recorded under parameters.
                    String command = "RUN " + test.getName();
                    Iterator it = inputs.keySet().iterator();
                    while (it.hasNext()) {
                        String name = (String)it.next();
                        command += " " + name + "=" + inputs.get(name);
                        addParameter(parameters, name, (String)inputs.get(name));
                    }
                    logger.info(dom.getDOMID() + ": " + command);
                    serialCom.send(command + "\r");
                    boolean error = false;
                    String passedOutput = null;
                    // The loop ends only on an exact "OK\r\n", compared before trimming; any other
                    // line is parsed.
                    for (String line = serialCom.receive("\r\n"); !line.equals("OK\r\n");
                         line = serialCom.receive("\r\n")) {
                        line = line.trim();
                        int space = line.indexOf(' ');
                        if (line.startsWith("ERR")) {
                            logger.error(dom.getDOMID() + " " + test.getModifiedName() + ": " + line);
                            // An ERR line fails the test, but reading goes on to OK so the next
                            // command does not meet leftover reply lines.
                            error = true;
                        } else if (space > 0) {
                            addParameter(parameters, line.substring(0, space),
                                         line.substring(space + 1));
                            if (line.substring(0, space).equals("passed"))
                                passedOutput = line.substring(space + 1);
                        }
                    }
                    // Passes only with no ERR line and a last passed output of exactly "true".
                    passed = !error && "true".equals(passedOutput);
                    StringWriter out = new StringWriter();
                    TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(result), new StreamResult(out));
                    xml = out.toString();
                } catch (Exception e) {
                    logger.error(dom.getDOMID() + " " + test.getModifiedName() + " failed: " + e);
                }
                passedAll = passedAll && passed;
                TestEvent event = new TestEvent(dom.getDOMID(), test.getModifiedName(), passed,
                                                dom.getSerial(), xml);
                fire(dataListeners, event);
                try {
                    database.addResultToDatabase(xml, isDomTest, temperature);
                } catch (Exception e) {
                    logger.error("Saving " + test.getModifiedName() + " for " + dom.getDOMID() +
                                 " failed: " + e);
                }
            }
            // The SerialCom goes back only after the loop; a failure here makes the overall result
            // false.
            dom.returnSerialCom(serialCom);
        } catch (Exception e) {
            logger.error("Test run on " + dom.getDOMID() + " failed: " + e);
            passedAll = false;
        }
        // Tests left over after stop() did not pass.
        fire(resultListeners, new TestEvent(dom.getDOMID(), null, passedAll && !tests.hasNext(),
                                            dom.getSerial(), null));
    }

    /**
     * Each value becomes an element named after the parameter, so a name that is not a valid XML
     * name throws and fails the test.
     */
    private void addParameter(Element parameters, String name, String value) {
        Document doc = parameters.getOwnerDocument();
        parameters.appendChild(doc.createElement(name)).appendChild(doc.createTextNode(value));
    }

    /**
     * Listeners run on the tester's thread, in the order they were added.
     */
    private void fire(LinkedList listeners, TestEvent event) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((STFDataListener)it.next()).testPerformed(event);
        }
    }
}
