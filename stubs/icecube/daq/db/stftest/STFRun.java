package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the production-test database client: one run of tests, kept in a plain text file
 * in the working directory (DB_FILE), one tab-separated record a line, so that it lasts between
 * runs and can be read back. ProductUtil keeps its serials in the same file.
 */
public class STFRun {
    public static final String DB_FILE = "stf_db.txt";

    public STFRun() throws IOException {
        new File(DB_FILE).createNewFile();
    }

    /**
     * Keeps a result: "result", DOM ID, test tag, passed or failed (its passed output), the
     * temperature and the integrated-DOM flag.
     */
    public void save(String xml, boolean integratedDom, float temperature)
        throws DOMProdTestException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Element result = doc.getDocumentElement();
            Element test = (Element)result.getElementsByTagName("*").item(0);
            NodeList passed = result.getElementsByTagName("passed");
            boolean pass = passed.getLength() > 0
                && passed.item(0).getTextContent().trim().equals("true");
            write(new String[] {"result", result.getAttribute("domid"), test.getTagName(),
                                pass ? "passed" : "failed", "" + temperature, "" + integratedDom});
        } catch (Exception e) {
            throw new DOMProdTestException("Cannot save result: " + e);
        }
    }

    synchronized void write(String[] fields) throws IOException {
        FileWriter out = new FileWriter(DB_FILE, true);
        out.write(String.join("\t", fields) + "\n");
        out.close();
    }

    /**
     * The last value recorded for kind and id, or null.
     */
    synchronized String find(String kind, String id) {
        String value = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(DB_FILE));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] fields = line.split("\t");
                if (fields.length == 3 && fields[0].equals(kind) && fields[1].equals(id))
                    value = fields[2];
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return value;
    }
}
