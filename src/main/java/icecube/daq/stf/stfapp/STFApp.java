/*
 * Keeps the set of connected DOMs, loads STF test definitions from XML files and runs tests on
 * DOMs in their own threads. The constructor sets up the run and product database helpers, two log
 * listeners that append to files, hub properties and an optional JDBC connection used to look up
 * DOM names. Each connect variant fills doms through addDOM, which drops duplicate DOMIDs and
 * gives every new DOM a serial built from the database. Tests must be loaded with loadTestFiles
 * before test() can resolve names; test() then gives each STFTester the listeners registered at
 * that moment. close() and clear() give back reservations, dispose DOMs and power down the hubs
 * that were recorded.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.ProductUtil;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.stf.domio.DOM;
import icecube.daq.stf.domio.DOMHubDOM;
import icecube.daq.stf.domio.DorDOM;
import icecube.daq.stf.domio.TerminalDOM;
import icecube.daq.stf.dorutil.DOR;
import icecube.daq.stf.dorutil.DORCard;
import icecube.daq.stf.dorutil.DORPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * doms is locked on its own monitor because connect threads add to it while callers read it, and
 * result saves lock this object because tester threads call addResultToDatabase concurrently.
 */
public class STFApp implements DatabaseManager{

    /**
     * Created in the working directory. The results log records every test result and the fail log
     * records only failed ones, as set by each LogListener's logPass flag.
     */
    public static final String RESULT_LOG_NAME = "stf_results.txt";
    public static final String FAIL_LOG_NAME = "stf_fail.txt";

    /**
     * Values for the ab argument of the terminal-server connect. ODD_ONLY skips even ports,
     * EVEN_ONLY skips odd ports, and EVEN_AND_ODD or any other value keeps all ports.
     */
    public static final int ODD_ONLY  = 1;
    public static final int EVEN_ONLY = 2;
    public static final int EVEN_AND_ODD = 0;

    private Logger logger = Logger.getLogger("icecube.daq.stf.stfapp");

    /**
     * Holds at most one DOM per DOMID, because every add goes through addDOM.
     */
    private LinkedList doms;

    /**
     * Ordered by STFTest's own ordering. loadTestFiles and clear replace this set rather than
     * emptying it.
     */
    private TreeSet tests;

    /**
     * Copied into each tester when test() starts it, so a listener added later does not reach
     * testers that are already running.
     */
    private LinkedList resultListeners;
    private LinkedList dataListeners;

    /**
     * Holds RMI names, not stubs, and only for hubs whose power-up succeeded. close() looks each
     * name up again.
     */
    private LinkedList domHubComs;

    /**
     * Only the testers started since the last initializeTest() are here, and stopTest() reaches
     * only these.
     */
    private LinkedList  testers;

    private boolean isDorEnabled;

    private ProductUtil prodUtil;

    /**
     * Set to null by close(). test() and addResultToDatabase create a new run when they find it
     * null.
     */
    private STFRun stfRun = null;

    private LogListener rListener;
    private LogListener fListener;

    /**
     * Loaded from /usr/local/etc/dh.properties when that file is readable, and left empty
     * otherwise. The ignoreDOM key is read by connect() and power().
     */
    private Properties dhProps;

    /**
     * Null when the name database could not be reached, and getDOMName then returns null for every
     * DOM.
     */
    private Connection dnConnection;

    /**
     * Exits the JVM with status -1 if the run cannot be created or a log file cannot be opened, so
     * a constructed object always has both log listeners.
     */
    public STFApp(){
	this.doms = new LinkedList();
	this.tests = new TreeSet();
	this.resultListeners = new LinkedList();
	this.dataListeners = new LinkedList();
	this.domHubComs = new LinkedList();
	this.testers = new LinkedList();
	this.isDorEnabled = false;

	try {
	    stfRun = new STFRun();
	} catch (Exception e) {
	    logger.fatal(e);
	    System.exit(-1);
	}

	prodUtil = new ProductUtil(stfRun);

	String dir = System.getProperty("user.dir");
	// Adds a trailing slash so the log file names below join onto the directory path.
	dir = (dir.endsWith("/") ? dir : dir + "/");
	try {
	    // Opened in append mode, so results from earlier sessions stay in the files.
	    rListener = new LogListener(new FileOutputStream(dir + RESULT_LOG_NAME, true), true);
	    fListener = new LogListener(new FileOutputStream(dir + FAIL_LOG_NAME, true), false);
	} catch (FileNotFoundException e) {
	    logger.fatal("Cannot write log to working directory -- quitting " + e);
	    System.exit(-1);
	}
	dhProps = new Properties();

	try{
	    File propFile = new File("/usr/local/etc/dh.properties");
	    // Any error reading this file is swallowed, which leaves dhProps empty so no DOM is
	    // ignored.
	    if (propFile.exists() && propFile.canRead())
		try (FileInputStream in = new FileInputStream(propFile)){
		    dhProps.load(in);
		}
	    logger.debug("Found properties file /usr/local/etc/dh.properties");
	} catch(Exception e){}

	dnConnection = null;
	try{
	    Properties props = new Properties();
	    // The per-user file in the home directory takes precedence. If neither file exists,
	    // opening it throws and the catch below leaves dnConnection null.
	    File propFile = new File(System.getProperty("user.home") + "/.domcal.properties");
	    if (!propFile.exists())
		propFile = new File("/usr/local/etc/domcal.properties");
	    try (FileInputStream in = new FileInputStream(propFile)){
		props.load(in);
	    }

	    // Each setting falls back to the default written here when its key is missing.
	    String driver = props.getProperty("icecube.daq.domcal.db.driver", "com.mysql.jdbc.Driver");
	    Class.forName(driver);

	    String url = props.getProperty("icecube.daq.domcal.db.url", "jdbc:mysql://localhost/fat");
	    String user = props.getProperty("icecube.daq.domcal.db.user", "dfl");
	    String passwd = props.getProperty("icecube.daq.domcal.db.passwd", "PASSWORD_PLACEHOLDER");
	    dnConnection = DriverManager.getConnection(url, user, passwd);
	} catch(Exception e){
	    logger.warn("Error initializing DOM name connection");
	    dnConnection = null;
	}
	// Registered as data listeners so that every tester receives both file logs.
	addDataListener(rListener);
	addDataListener(fListener);
    }

    /**
     * Looks up the hub over RMI and power-cycles all of its channels, with one second of power
     * off. It then adds a DOMHubDOM for each DOM in the hub's status list.
     */
    public void connect(String dhServerName)
	throws RemoteException, NotBoundException, MalformedURLException, IOException, DHDriverException, ChannelUnavailableException
    {
	logger.info("Connecting to DOMHub " + dhServerName);
	DOMHubCom hubCom = (DOMHubCom) Naming.lookup(dhServerName);

	hubCom.powerDownAllChannels();
	try{
	    Thread.sleep (1000);
	} catch (InterruptedException e) { }
	try{
	    hubCom.powerUpAllChannels();
	} catch(DHDriverException e){
	    logger.error(e);
	    // The hub is not recorded on this path, so close() will not power it down, and none of its
	    // DOMs are added.
	    return;
	}

	domHubComs.add(dhServerName);

	DOMStatusList dsl = hubCom.getDOMStatusList();

	logger.info("Found " + dsl.getDOMCount() + " DOMs on " + dhServerName);
	for (int i = 0; i < dsl.getDOMCount(); i++){
	    logger.info("Found DOM with DOMID " + dsl.getDOMStatus(i).getDOMID());
	    addDOM(new DOMHubDOM(dsl.getDOMStatus(i).getDOMID(), hubCom));
	}

	// Checks the whole doms list, so DOMs from earlier connections also keep this warning from
	// appearing.
	if (doms.size() == 0){
	    logger.warn("No DOMs available");
	}
    }

    /**
     * Starts one thread per port in [basePort, basePort + numberOfPorts). For example, basePort
     * 5000, numberOfPorts 4 and ODD_ONLY give ports 5001 and 5003.
     */
    public void connect(String IP, int basePort, int numberOfPorts, int ab){
	logger.info("Connecting to Terminal Server at " + IP);

	HashSet dthreads = new HashSet();

	for (int i = basePort; i < numberOfPorts + basePort; i++){
	    if((ab == ODD_ONLY)&&(i % 2 == 0)) continue;
	    if((ab == EVEN_ONLY)&&(i % 2 == 1)) continue;
	    Thread t = new Thread(new TRunnable(IP, i));
	    t.start();
	    dthreads.add(t);
	}
	// Polls every 500 ms until all threads have finished, giving up after 30 s. Threads still
	// running after that go on and can add DOMs later, which is why getDOMIDs locks doms.
	long time = System.currentTimeMillis();

	boolean fin = false;
	while(! fin){
	    try{
		Thread.sleep(500);
	    } catch(InterruptedException e) { }
	    if ((System.currentTimeMillis() - time) > 30000 ){
		logger.error("connect() timed out.");
		logger.error("***WARNING*** At least one DOM is missing from this run! ***WARNING***");
		break;
	    }
	    fin = true;
	    Iterator it = dthreads.iterator();
	    while(it.hasNext()){
		if (((Thread) it.next()).isAlive()) fin = false;
	    }
	}
	if (doms.size() == 0){
	    logger.warn("No DOMs available");
	}
    }

    public void connect() throws DHDriverException, IOException{

	// Pick off ignored DOMS
	String idoms = dhProps.getProperty("ignoreDOM");
	// Entries are split on spaces, commas, CR and LF.
	LinkedList ignoreStrings = new LinkedList();
	if (idoms != null){
	    StringTokenizer st = new StringTokenizer(idoms, " ,\n\r");
	    while(st.hasMoreTokens()){
		String dom = st.nextToken();
		ignoreStrings.add(dom);
		logger.debug("Ignoring dom " + dom);
	    }
	}

	// Indexed as [card 0-7][pair 0-3][0 for A, 1 for B].
	boolean[][][] ignore = new boolean[8][4][2];
	for (int i = 0; i < 8; i++)
	    for (int j = 0 ; j < 4 ; j++)
		for (int k = 0 ; k < 2 ; k++)
		    ignore[i][j][k] = false;

	Iterator it = ignoreStrings.listIterator();
	while(it.hasNext()){
		String current = (String) it.next();
		// An entry is a card digit, a pair digit and then a or b, e.g. "12b" sets ignore[1][2][1].
		// Characters after the third are ignored. A non-digit, or a digit out of range such as
		// "92a", throws, and that entry is skipped after the stack trace is printed.
		if (current.length() < 3) continue;
		try{
		    int c = Integer.parseInt(""+current.toCharArray()[0]);
		    int p = Integer.parseInt(""+current.toCharArray()[1]);

		    if ((""+current.toCharArray()[2]).equalsIgnoreCase("a"))
			ignore[c][p][0] = true;
		    else if ((""+current.toCharArray()[2]).equalsIgnoreCase("b"))
			ignore[c][p][1] = true;
		} catch (Exception e) { e.printStackTrace(); }
	}

	logger.info("Connecting directly to local DOR interfaces");

	// A missing or unsupported driver throws IOException, while having no cabled pairs only logs
	// and returns with nothing powered.
	if (!DOR.isDriverAvailable()) {
	    logger.warn("Dom Hub Driver not detected.  Quitting.");
	    throw new IOException("Dom Hub Driver not detected.  Quitting.");
	}

	if(!DOR.isBufsizSupported()){
	    logger.warn("Dom Hub Driver is detected, but obsolete and unsupported");
        throw new IOException("Dom Hub Driver is detected, but obsolete and unsupported");
	}

	if (!DOR.hasCabledPairs()){
	    logger.warn("No pairs detected.  Quitting.");
	    return;
	}

	try{
	    // A failure here is only logged and the connection goes ahead.
	    DOR.setBlocking(false);
	} catch (IOException e){
	    logger.warn("Unable to set nonblocking mode!");
	}

	// Powers every pair on. Pairs that still report no power are skipped below.
	DOR.power(true);
	isDorEnabled = true;

	boolean fin = false;
	HashSet dthreads = new HashSet();
	Iterator cardIt = DOR.getCards().iterator();
	while(cardIt.hasNext()){
	    DORCard card = (DORCard) cardIt.next();
	    int c = card.getNumber();
	    Iterator pairIt = card.getPairs().iterator();
	    while(pairIt.hasNext()){
		DORPair pair = (DORPair) pairIt.next();
		if (!pair.isPowered()) continue;
		int p = pair.getNumber();
		// Each DOM that is present and not ignored is opened on its own thread, so slow DOMs open
		// in parallel and each one ends in addDOM.
		if (pair.hasDom0() && !ignore[c][p][0]){
		    logger.info("Adding domA on card " + pair.getCardNumber() + " pair " + pair.getNumber());
		    Thread t = new Thread(new DRunnable(pair, 0));
		    dthreads.add(t);
		    t.start();
		}
		if (pair.hasDom1() && !ignore[c][p][1]){
		    logger.info("Adding domB on card " + pair.getCardNumber() + " pair " + pair.getNumber());
		    Thread t = new Thread(new DRunnable(pair, 1));
		    dthreads.add(t);
		    t.start();
		}
	    }

	}

	// Uses the same 30 s wait as the terminal connect, and threads left running can still add DOMs
	// afterwards.
	long time = System.currentTimeMillis();
	fin = false;
	while(! fin){
	    try{
		Thread.sleep(500);
	    } catch(InterruptedException e) { }
	    if ((System.currentTimeMillis() - time) > 30000 ){
		logger.error("connect() timed out.");
		logger.error("***WARNING*** At least one DOM is missing from this run! ***WARNING***");
		break;
	    }
	    fin = true;
	    Iterator threadIt = dthreads.iterator();
	    while(threadIt.hasNext()){
		if (((Thread) threadIt.next()).isAlive()) fin = false;
	    }
	}
	if (doms.size() == 0){
	    logger.warn("No DOMs available");
	}
    }
    public boolean isDriverAvailable(){
	return DOR.isDriverAvailable();
    }

    public boolean arePairsAvailable() throws DHDriverException{
	return DOR.hasCabledPairs();
    }

    /**
     * Returns an iterator over a copy, so callers do not hold the doms lock while they iterate.
     */
    public Iterator getDOMIDs(){
	LinkedList out = new LinkedList();
	// A connect thread that outlived connect() may still add to doms.
	synchronized(doms){
	    Iterator it = doms.listIterator();
	    while (it.hasNext()){
		String DOMID = ((DOM) it.next()).getDOMID();
		out.add(DOMID);
	    }
	}
	return out.listIterator();
    }

    /**
     * Gives modified names, which are the keys that getSTFTestByName and test() accept, in the
     * TreeSet's order.
     */
    public Iterator getTests(){
	LinkedList out = new LinkedList();
	Iterator it = tests.iterator();
	while (it.hasNext()){
	    String name = ((STFTest) it.next()).getModifiedName();
	    out.add(name);
	}
	return out.listIterator();
    }

    /**
     * Reads the test's XML file from disk again on every call, so edits made by setParameters show
     * up.
     */
    public HashMap getParameters(String stfTest)
	throws ParserConfigurationException, SAXException, IOException{
	STFTest test = getSTFTestByName(stfTest);
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	dbf.setNamespaceAware(true);
	DocumentBuilder db = dbf.newDocumentBuilder();
	Document doc = db.parse(test.getPath());
	return readParameters(doc);
    }

    /**
     * The input parameters of a parsed test file, as getParameters gives them.
     */
    static HashMap readParameters(Document doc){
	// getElementsByTagName("*") returns every descendant element of the first parameters element
	// in document order, not just its children. Each value is the node value of that element's
	// first child.
	Element parameters = (Element) doc.getElementsByTagName("parameters").item(0);
	NodeList paramList = parameters.getElementsByTagName("*");
	// The LinkedHashMap keeps document order. If a tag name repeats, the key stays in its first
	// position and takes the last value.
	HashMap out = new LinkedHashMap();
	for (int i = 0; i < paramList.getLength(); i++){
	    Element currentElement = (Element) paramList.item(i);
	    String value = currentElement.getChildNodes().item(0).getNodeValue();
	    out.put(currentElement.getTagName(), value);
	}
	return out;
    }

    /**
     * For each key it sets the first child node of the first element with that tag anywhere in the
     * document, not only under parameters. It then writes the whole document back over the same
     * file.
     */
    public void setParameters(String stfTest, HashMap parameters)
	throws ParserConfigurationException, TransformerException,
	       TransformerConfigurationException, SAXException, IOException{

	STFTest test = getSTFTestByName(stfTest);
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	dbf.setNamespaceAware(true);
	DocumentBuilder db = dbf.newDocumentBuilder();
	Document doc = db.parse(test.getPath());
	Iterator it = parameters.keySet().iterator();
	while (it.hasNext()){
	    String elementId = (String) it.next();
	    String value = (String) parameters.get(elementId);
	    doc.getElementsByTagName(elementId).item(0)
		.getChildNodes().item(0).setNodeValue(value);
	}
	Source xml = new DOMSource(doc);
	Result file = new StreamResult(new File(test.getPath()));
	TransformerFactory.newInstance().newTransformer().transform(xml, file);
    }

    public void loadTestFiles(String testDir)
	throws ParserConfigurationException, FileNotFoundException{
	// An empty path is rejected before the separator is appended, since appending it would give a
	// path to the root.
	if (testDir.length() == 0)
	    throw new FileNotFoundException();
	final String separator = System.getProperty("file.separator");
	if (!testDir.endsWith(separator)) testDir = testDir + separator;
	// Replaces the previous tests, so loading again drops tests from the last directory and
	// uniqueName starts with no taken names.
	tests = new TreeSet();
	loadTests(testDir);
    }

    /**
     * Writes a value only when it differs, setting reservation 2 and run state 3. release()
     * reverses just these values and leaves any others alone.
     */
    public void reserve(String DOMID) throws IOException{
	logger.info("Reserving " + DOMID + " for STF");
	DOM dom = getDOMByDOMID(DOMID);
	if (dom.getReservation() != 2)
	    dom.setReservation((byte) 2);
	if (dom.getRunState() != 3)
	    dom.setRunState((byte) 3);
    }

    public void release(String DOMID) throws IOException{
	logger.info("Releasing " + DOMID + " reservation for STF");
	DOM dom = getDOMByDOMID(DOMID);
	if (dom.getReservation() == 2)
	    dom.setReservation((byte) 0);
	if (dom.getRunState() == 3)
	    dom.setRunState((byte) 2);
    }

    /**
     * Maps a modified name to the tag name that verifyTest read from the file's stf:setup element.
     */
    public String getRealName(String testName){
	STFTest currentTest = getSTFTestByName(testName);
	return currentTest.getName();
    }

    public void initializeTest(){
	testers = new LinkedList();
    }

    /**
     * Every test name is resolved before the thread starts, so an unknown DOMID or test name
     * throws NullPointerException and no test runs. The thread is named "<DOMID> Test Execution".
     */
    public void test(String DOMID, Iterator tests, boolean isDomTest, float temperature)
	throws IOException, DOMProdTestException, SQLException{

	// Makes a new run after close() has cleared it.
	if(stfRun == null)
	    stfRun = new STFRun();

	DOM dom = getDOMByDOMID(DOMID);
	if (dom == null) throw new NullPointerException(DOMID);

	LinkedList testList = new LinkedList();

	while (tests.hasNext()){
	    STFTest test = getSTFTestByName((String) tests.next());
	    if (test == null)
		throw new NullPointerException();
	    testList.add(test);
	}

	STFTester tester = new STFTester(dom, this, testList.iterator(), temperature, isDomTest);
	testers.add(tester);
	Iterator dataIt = dataListeners.iterator();
	while(dataIt.hasNext()){
	    tester.addDataListener((STFDataListener) dataIt.next());
	}
	Iterator resultIt = resultListeners.iterator();
	while(resultIt.hasNext()){
	    tester.addResultListener((STFDataListener) resultIt.next());
	}

	logger.info("Starting test thread for " + DOMID);
	new Thread(tester, DOMID + " Test Execution").start();
    }

    public void addDataListener(STFDataListener listener){
	dataListeners.add(listener);
    }

    public void addResultListener(STFDataListener listener){
	resultListeners.add(listener);
    }

    /**
     * Puts the two file log listeners back, so results are always logged to file.
     */
    public void removeAll(){
	dataListeners = new LinkedList();
	resultListeners = new LinkedList();
	addDataListener(rListener);
	addDataListener(fListener);
    }

    /**
     * Releases and disposes the DOMs and then drops DOMs, tests and hub names. Testers and
     * listeners are kept.
     */
    public void clear(){
	try{
	    close();
	} catch (DHDriverException e){
	    logger.error("Caught DHDriverException " + e.getMessage());
	}
	doms = new LinkedList();
	tests = new TreeSet();
	domHubComs = new LinkedList();
    }

    /**
     * Finds the pair by card and pair number and throws IllegalArgumentException when there is no
     * match. Powering off disposes and removes the DOMs on that pair. Powering on adds its DOMs
     * one after another on this thread.
     */
    public void power(int card, int pair, boolean power) throws DHDriverException{
	List cards = DOR.getCards();
	Iterator it = cards.iterator();
	while (it.hasNext()){
	    DORCard ccard = (DORCard) it.next();
	    if (ccard.getNumber() == card){
		List pairs = ccard.getPairs();
		Iterator pairIt = pairs.iterator();
		while (pairIt.hasNext()){
		    DORPair cpair = (DORPair) pairIt.next();
		    if (cpair.getNumber() == pair){

			// Do nothing!
			if (power == cpair.isPowered()) return;

			if (cpair.isPowered()){
			    List removeDoms = new LinkedList();
			    Iterator domIt = doms.iterator();
			    while(domIt.hasNext()){
				DOM cdom = (DOM) domIt.next();
				// Splits on the letters c, w and d in either case, plus CR, LF and space, and
				// takes the first two tokens as card and pair. For example "c3w1dA" gives card 3,
				// pair 1.
				StringTokenizer st =
				    new StringTokenizer(cdom.getWirePair(), "cwdCWD\r\n ");
				if (!st.hasMoreTokens()){
				    logger.error("Bad cardno " + cdom.getWirePair());
				    break;
				}
				int c = Integer.parseInt(st.nextToken());
				if (!st.hasMoreTokens()){
				    logger.error("Bad pairno " + cdom.getWirePair());
				    break;
				}
				int p = Integer.parseInt(st.nextToken());
				if ((card == c)&&(pair == p)){
				    cdom.dispose();
				    removeDoms.add(cdom);
				}
			    }
			    // DOMs are removed after the loop because removing them while the iterator is in
			    // use would throw ConcurrentModificationException.
			    Iterator removeIt = removeDoms.iterator();
			    while(removeIt.hasNext())
				doms.remove(removeIt.next());
			    // The pair is switched off only after its DOMs have been disposed.
			    cpair.power(false);
			    return;
			} else {

			    // Pick off ignored DOMS
			    try{
				DOR.setBlocking(false);
			    } catch (IOException e){
				logger.error("Unable to set nonblocking mode!");
			    }
			    cpair.power(true);
			    String idoms = dhProps.getProperty("ignoreDOM");
			    LinkedList ignoreStrings = new LinkedList();
			    if (idoms != null){
				StringTokenizer st = new StringTokenizer(idoms, " ,\n\r");
				while(st.hasMoreTokens()){
				    String dom = st.nextToken();
				    ignoreStrings.add(dom);
				    logger.debug("Ignoring dom " + dom);
				}
			    }

			    boolean[][][] ignore = new boolean[8][4][2];
			    for (int i = 0; i < 8; i++)
				for (int j = 0 ; j < 4 ; j++)
				    for (int k = 0 ; k < 2 ; k++)
					ignore[i][j][k] = false;

			    Iterator ignoreIt = ignoreStrings.listIterator();
			    while(ignoreIt.hasNext()){
				String current = (String) ignoreIt.next();
				if (current.length() < 3) continue;
				try{
				    int c = Integer.parseInt("" + current.toCharArray()[0]);
				    int p = Integer.parseInt("" + current.toCharArray()[1]);

				    if ((""+current.toCharArray()[2]).equalsIgnoreCase("a"))
					ignore[c][p][0] = true;
				    else if ((""+current.toCharArray()[2]).equalsIgnoreCase("b"))
					ignore[c][p][1] = true;
				} catch (Exception e) { e.printStackTrace(); }
			    }

			    // The card and pair arguments index the ignore array directly.
			    if (cpair.hasDom0() && !ignore[card][pair][0]){
				logger.info("Adding domA on card " + cpair.getCardNumber() + " pair "
					    + cpair.getNumber());
				try{
				    addDOM(new DorDOM(cpair.getDevFile(0),
						      cpair.getSerialCom(0), cpair, 0));
				} catch (IOException e){
				    logger.error("Failure adding DOM at "
						 + cpair.getDevFile(0));
				}
			    }
			    if (cpair.hasDom1() && !ignore[card][pair][1]){
				logger.info("Adding domB on card " + cpair.getCardNumber() + " pair "
					    + cpair.getNumber());
				try{
				    addDOM(new DorDOM(cpair.getDevFile(1),
						      cpair.getSerialCom(1), cpair, 1));
				} catch (IOException e){
				    logger.error("Failure adding DOM at " + cpair.getDevFile(1));
				}
			    }
			    return;
			}

		    }
		}
	    }
	}

	// Reached only when no card or pair matched, since every matching path returns.
	throw new IllegalArgumentException("card " + card + " pair " + pair);
    }

    /**
     * Clears stfRun first, so a later save starts a new run. Each DOM gets its reservation and run
     * state restored; an IOException is logged and the DOM is still disposed. The doms list itself
     * is left for clear() to empty.
     */
    public void close() throws DHDriverException{
	stfRun = null;

	Iterator it = doms.iterator();
	while (it.hasNext()){
	    DOM dom = (DOM) it.next();
	    try {
		if (dom.getReservation() == 2)
		    dom.setReservation((byte) 0);
		if (dom.getRunState() == 3)
		    dom.setRunState((byte) 2);
		dom.dispose();
	    } catch(IOException e){
		logger.error("STFApp shutdown error: " + e);
		dom.dispose();
	    }
	}

	// Hub errors are only logged, so one hub that cannot be reached does not stop the others from
	// being powered down.
	it = domHubComs.iterator();
	while (it.hasNext()){
	    try{
		DOMHubCom hubCom = (DOMHubCom) Naming.lookup((String) it.next());
		hubCom.powerDownAllChannels();
	    } catch (Exception e){
		logger.error("STFApp shutdown unsuccessful " + e);
	    }
	}
    }

    public void stopTest(){
	Iterator it = testers.iterator();
	while (it.hasNext()){
	    ((STFTester) it.next()).stop();
	}
    }

    public String getWirePair(String DOMID){
	DOM currentDOM = getDOMByDOMID(DOMID);
	return currentDOM.getWirePair();
    }

    /**
     * Throws DOMProdTestException when prodUtil is null instead of returning false.
     */
    public boolean isMainboardDatabased(String domid)
	throws SQLException, DOMProdTestException, IOException{
	if (prodUtil != null) return prodUtil.verifyMainboardId(domid);
	else throw new DOMProdTestException("Cannot access database");
    }

    /**
     * Records the serial in the database first and then on the in-memory DOM, so a database
     * failure leaves the DOM unchanged.
     */
    public void databaseMainboard(String domid, String tagSerial) throws DOMProdTestException, SQLException{
	if (prodUtil != null){
	    prodUtil.addMainboard(domid, tagSerial);
	    getDOMByDOMID(domid).setSerial(tagSerial);
	} else {
	    throw new DOMProdTestException("Cannot access database");
	}
    }

    private String getDOMName(String DOMID){
	if (dnConnection != null){
	    String name;
	    // Only the first matching row is read. No row, or any SQL error, gives null, and so does
	    // an empty name. Closing the statement closes its result set.
	    String sql = "select * from doms where mbid=?;";
	    try(PreparedStatement stmt = dnConnection.prepareStatement(sql)){
		stmt.setString(1, DOMID);
		ResultSet s = stmt.executeQuery();
		s.first();
		name = s.getString("name");
	    } catch(Exception e){
		return null;
	    }
	    if (name == null) return null;
	    if (name.equals("")) return null;
	    return name;
	}
	return null;
    }

    /**
     * Returns the mainboard tag serial, or the DOMID when there is none, followed by " name" if a
     * name is found. For example DOMID "abc" with name "Foo" and no serial gives "abc Foo".
     */
    private String getTagSerial(String DOMID){
	String dstr = "";
	String name = getDOMName(DOMID);
	if (name != null) dstr += " " + name;

	if (prodUtil != null){
	    String serial = prodUtil.getMainboardTagSerial(DOMID);
	    if (serial == null) return DOMID + dstr;
	    if (serial.equals("")) return DOMID + dstr;
	    return serial + dstr;
	} else return DOMID + dstr;
    }

    public String getSerial(String domId){
	return getDOMByDOMID(domId).getSerial();
    }

    /**
     * Returns false if the DOM is not in the database, the check throws, or the serial is null or
     * empty. It returns true when prodUtil is null.
     */
    public boolean hasDOMTagSerial(String DOMID){
	if (prodUtil != null){
	    try {
		if (!prodUtil.verifyDOMId(DOMID)) return false;
	    } catch (Exception e){
		return false;
	    }
	    String serial = prodUtil.getDOMTagSerial(DOMID);
	    if (serial == null) return false;
	    if (serial.equals("")) return false;
	    else return true;
	}
	return true;
    }

    public boolean isDOMDatabased(String domid)
	throws SQLException, DOMProdTestException, IOException{
	if (prodUtil != null) return prodUtil.verifyDOMId(domid);
	else throw new DOMProdTestException("Cannot access database");
    }

    public void databaseDOM(String domid, String tagSerial) throws DOMProdTestException, SQLException{
	if (prodUtil != null) {
	    prodUtil.addDOM(domid, tagSerial);
	    getDOMByDOMID(domid).setSerial(tagSerial);
	} else {
	    throw new DOMProdTestException("Cannot access database");
	}
    }

    /**
     * Works like hasDOMTagSerial but checks the mainboard record and serial.
     */
    public boolean hasTagSerial(String DOMID){
	if (prodUtil != null){
	    try {
		if (!prodUtil.verifyMainboardId(DOMID)) return false;
	    } catch (Exception e){
		return false;
	    }
	    String serial = prodUtil.getMainboardTagSerial(DOMID);
	    if (serial == null) return false;
	    if (serial.equals("")) return false;
	    else return true;
	}
	return true;
    }

    /**
     * Maps a serial back to its DOMID and returns the argument unchanged when no DOM has that
     * serial, so a DOMID passed in comes back as itself.
     */
    public String getDOMID(String serial) {
	Iterator it = doms.iterator();
	while (it.hasNext()){
	    DOM currentDOM = (DOM) it.next();
	    if (serial.equals(currentDOM.getSerial())){
		return currentDOM.getDOMID();
	    }
	}
	return serial;
    }

    public void addResultToDatabase(String xml, boolean integratedDom, float temperature) throws DOMProdTestException{
	// Tester threads save results concurrently, so saves go through the run one at a time. A
	// result that comes in after close() or clear() starts a new run, as test() does.
	synchronized(this){
	    try{
		if(stfRun == null)
		    stfRun = new STFRun();
	    } catch (Exception e){
		throw new DOMProdTestException(e.toString());
	    }
	    stfRun.save(xml, integratedDom, temperature);
	}
    }

    /**
     * Works like getTagSerial but uses the DOM tag serial.
     */
    private String getDOMTagSerial(String DOMID){
	String dstr = "";
	String name = getDOMName(DOMID);
	if (name != null) dstr += " " + name;

	if (prodUtil != null){
	    String serial = prodUtil.getDOMTagSerial(DOMID);
	    if (serial == null) return DOMID + dstr;
	    if (serial.equals("")) return DOMID + dstr;
	    return serial + dstr;
	} else return DOMID + dstr;
    }

    /**
     * The first DOM with a given DOMID is kept, and later duplicates are not added or disposed.
     * The serial comes from the DOM tag serial if one exists and otherwise from the mainboard
     * serial or the DOMID. The database lookups run while doms is locked, so other connect threads
     * wait.
     */
    private void addDOM(DOM dom){
	boolean found = false;
	synchronized(doms){
	    Iterator it = doms.iterator();
	    while (it.hasNext() && !found){
		if (dom.getDOMID().equals(((DOM) it.next()).getDOMID()))
		    found = true;
	    }
	    if (!found){
		doms.add(dom);
		if (hasDOMTagSerial(dom.getDOMID()))
		    dom.setSerial(getDOMTagSerial(dom.getDOMID()));
		else
		    dom.setSerial(getTagSerial(dom.getDOMID()));
	    }
	}
    }

    /**
     * Returns null when no DOM has this ID.
     */
    private DOM getDOMByDOMID(String DOMID){
	synchronized(doms){
	    Iterator it = doms.iterator();
	    while (it.hasNext()){
		DOM currentDOM = (DOM) it.next();
		if (currentDOM.getDOMID().equals(DOMID)){
		    return currentDOM;
		}
	    }
	}
	return null;
    }

    /**
     * Matches on the modified name and returns null when no test has it.
     */
    private STFTest getSTFTestByName(String test){
	Iterator it = tests.iterator();
	while (it.hasNext()){
	    STFTest currentTest = (STFTest) it.next();
	    if (currentTest.getModifiedName().equals(test))
		return currentTest;
	}
	return null;
    }

    private void loadTests(String testDir) throws ParserConfigurationException{
	HashSet xmlFiles = findXMLFiles(testDir, "");
	Iterator it = xmlFiles.iterator();
	while (it.hasNext()){
	    verifyTest((File) it.next());
	}
    }

    /**
     * A file counts as a test only if it has a stf:setup element. The test name is the tag of that
     * element's first descendant element. A parse error, or a setup element with no child,
     * silently skips the file.
     */
    private void verifyTest(File inFile)
	throws ParserConfigurationException{

	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	dbf.setNamespaceAware(true);
	DocumentBuilder db = dbf.newDocumentBuilder();
	try{
	    Document doc = db.parse(inFile);
	    Element test = (Element) doc.getElementsByTagName("stf:setup").item(0);
	    if (test != null){
		Element testType = (Element) test.getElementsByTagName("*").item(0);
		String testName = testType.getTagName();
		// Only the bare file name is used, so files with the same name in different subdirectories
		// get suffixes, in the order of the HashSet's iteration.
		tests.add(new STFTest(testName, uniqueName(inFile.getName()), inFile.getAbsolutePath()));
		logger.info("Added test " + testName);
	    }
	} catch(Exception e){

	}
    }

    /**
     * Keeps the file name if no loaded test has it as its getModifiedName(). Otherwise it adds the
     * first free suffix from (2) upward, checked against modified names, e.g. "a.xml(2)", then
     * "a.xml(3)".
     */
    private String uniqueName(String fileName){
	boolean found = false;
	Iterator it = tests.iterator();
	while(!found && it.hasNext()){
	    if (fileName.equals(((STFTest) it.next()).getModifiedName()))
		found = true;
	}
	if (!found) return fileName;
	int count = 2;
	while(true){
	    String newName = fileName + "(" + count + ")";
	    boolean done = false;
	    Iterator testIt = tests.iterator();
	    while(!done && testIt.hasNext()){
		if (newName.equals(((STFTest) testIt.next()).getModifiedName()))
		    done = true;
	    }
	    if (!done) return newName;
	    count++;
	}
    }

    /**
     * Recurses into subdirectories. When the path is a file, only that file is considered, and it
     * is returned if it ends in ".xml".
     */
    private HashSet findXMLFiles(String dirLocation, String subdir){
	HashSet xmlFiles = new HashSet();
	File dir = new File(dirLocation);
	File[] files;
	if (dir.isDirectory())
	    files = dir.listFiles();
	else {
	    files = new File[1];
	    files[0] = dir;
	}
	for (int i = 0; i < files.length; i++){
	    if (files[i].isDirectory()){
		HashSet recursSet = findXMLFiles(files[i].getAbsolutePath(),
						 subdir + files[i].getName() + "/");
		Iterator it = recursSet.iterator();
		while (it.hasNext()){
		    xmlFiles.add(it.next());
		}
	    } else if (files[i].getName().endsWith(".xml")){
		xmlFiles.add(files[i]);
	    }
	}
	return xmlFiles;
    }

    /**
     * Writes results through a RunSummary opened on the given stream.
     */
    private static class LogListener implements STFDataListener{

	private RunSummary runSummary;
	private boolean logPass;

	public LogListener(OutputStream out, boolean logPass){
	    runSummary = new RunSummary(out);
	    this.logPass = logPass;
	}

	public void testPerformed(TestEvent e){
	    // With logPass true every result is written. With logPass false only failed results are
	    // written.
	    if ((logPass)||(!e.getResult()))
		runSummary.appendResult(e.getDOM(), e.getTest(), e.getResult());
	}

	/**
	 * The summary is closed only when this listener is garbage collected.
	 */
	protected void finalize() throws Throwable{
	    runSummary.close();
	}
    }

    /**
     * dom is the index passed to the pair: 0 for DOM A and 1 for DOM B, as the connect log lines
     * show.
     */
    private class DRunnable implements Runnable{

	int dom;
	DORPair pair;

	public DRunnable(DORPair pair, int dom){
	    this.pair = pair;
	    this.dom = dom;
	}

	public void run(){
	    try{
		addDOM(new DorDOM(pair.getDevFile(dom), pair.getSerialCom(dom), pair, dom));
	    } catch (IOException e){
		// An open failure is only logged, and the DOM is left out.
		logger.error("Failure adding DOM at " + pair.getDevFile(dom));
	    }
	}
    }

    /**
     * Any exception while opening the port is logged as a warning, and that port adds no DOM.
     */
    private class TRunnable implements Runnable{

	String ip;
	int port;

	public TRunnable(String ip, int port){
	    this.ip = ip;
	    this.port = port;
	}

	public void run(){
	    try{
		TerminalDOM dom = new TerminalDOM(ip + ":" + port, ip, port);
		addDOM(dom);
	    } catch (Exception  e){
		logger.warn("Error adding DOM at " + ip + ":" + port);
	    }
	}
    }

}
