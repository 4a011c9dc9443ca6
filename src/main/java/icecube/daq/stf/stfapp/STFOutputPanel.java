package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Subclass of <code>ResultsPanel</code> that is customized
 * to handle output from the STF.
 */
public class STFOutputPanel extends ResultsPanel {
    public static Dimension PLOT_DIMENSION = new Dimension(600, 150);
    private LinkedList coordinates; // the locations of each test
                                    // result relative to this container
    private LinkedHashMap inputParametersMap; // test name -> input parameter map
    private JScrollPane parentScrollPane; // the scroll pane this
                                          // panel resides in

    public STFOutputPanel(String name, JScrollPane parentScrollPane) {
        super(name);
        this.parentScrollPane = parentScrollPane;
        coordinates = new LinkedList();
        inputParametersMap = new LinkedHashMap();

        addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 1) {
                        String xml = getXML(e.getX(), e.getY());
                        if (xml != null) {
                            showOutputDialog(xml);
                        }
                    }
                }
                public void mouseEntered(MouseEvent e) {
                }
                public void mouseExited(MouseEvent e) {
                }
                public void mousePressed(MouseEvent e) {
                }
                public void mouseReleased(MouseEvent e) {
                }

                private String getXML(int x, int y) {
                    String xml = null;
                    boolean found = false;
                    Iterator it = coordinates.iterator();
                    while (it.hasNext() && !found) {
                        XMLCoordinate c =
                            (XMLCoordinate)it.next();
                        // A cell's hit box is 14 by 14 pixels from its registered top-left corner.
                        // With 16-pixel spacing, a 2-pixel gap between neighbours matches nothing
                        // and yields null. Only clear() removes entries; each new one goes first,
                        // so if a cell is reported twice the latest XML is returned.
                        if (x - c.getX() >= 0 &&
                            x - c.getX() < SQUARE_SIZE && y - c.getY() >= 0 &&
                            y - c.getY() < SQUARE_SIZE) {
                            xml = c.getXML();
                            found = true;
                        }
                    }
                    return xml;
                }
            }
            );
    }

    /**
     * Clear out the table.
     */
    public synchronized void clear() {
        super.clear();
        // Registered input parameters survive a clear.
        coordinates = new LinkedList();
        repaint();
    }

    /**
     * Add a set of input parameters for a given test.
     * @param testName the name of the test
     * @param inputParameters a map keyed by input parameter name
     */
    public synchronized void addParameters(String testName,
                                           HashMap inputParameters) {
        // Only the first parameter map for a test name is kept; later calls are ignored. The key
        // must equal the tag name that getTestName finds in the result XML.
        if (!inputParametersMap.containsKey(testName)) {
            inputParametersMap.put(testName, inputParameters);
        }
    }

    /**
     * Send new data to the table.
     * @param testType the test name
     * @param domid the dom input string (<nick name> <wire pair>)
     * @param newData <code>true</code> if the test passed
     * @param resultXML the XML document that holds the input and output
     *  parameters of the test (May be <code>null</code>).
     */
    public synchronized void updateTable(String testType, String domid,
                                         boolean newData, String resultXML) {
        // extend the table if necessary
        if (numX > data.length || numY > data[0].length) {
            // take a snapshot of the old data
            int[][] tempData = new int[numX][numY];
            // New cells start at 0. The copy below uses the old bounds, so numX and numY must not
            // be below the current dimensions.
            for (int i=0; i<tempData.length; i++) {
                for (int j=0; j<tempData[0].length; j++) {
                    tempData[i][j] = 0;
                }
            }

            for (int i=0; i<data.length; i++) {
                for (int j=0; j<data[0].length; j++) {
                    tempData[i][j] = data[i][j];
                }
            }
            data = tempData;
        }
        // testType and domid must already be registered as components. Otherwise get returns null
        // and unboxing it throws.
        registerOutput((Integer)xComp.get(testType),
                       (Integer)yComp.get(domid),
                       resultXML);
        // Cell values: 1 passed, -1 failed, 0 no result yet.
        if (newData) {
            data[((Integer)xComp.get(testType)).intValue()]
                [((Integer)yComp.get(domid)).intValue()] = 1;
        } else {
            data[((Integer)xComp.get(testType)).intValue()]
                [((Integer)yComp.get(domid)).intValue()] = -1;
        }
        repaint();
    }

    /**
     * Record a test result (with its XML document) at its position
     * in the table.
     * @param x the x-component of the table
     * @param y the y-component of the table
     * @param xml the XML document containing the test output
     */
    private void registerOutput(int x, int y, String xml) {
        int spacing = SQUARE_SIZE+ROW_SPACING;
        FontMetrics metrics = getFontMetrics(DEFAULT_FONT);
        // Column x starts one spacing per column, plus the width of yMaxString. For x=2 and a
        // label 50 pixels wide: 3*16+50 = 98.
        int xCoord = (x+1)*spacing + metrics.stringWidth(yMaxString);
        // Rows sit below the column labels: the width of xMaxString plus 5, then one spacing per
        // row.
        int yCoord = (y+1)*spacing + (metrics.stringWidth(xMaxString) + 5);
        coordinates.addFirst(new XMLCoordinate(xCoord, yCoord, xml));
    }

    /**
     * Show the test panel to display the results of a test
     * @param xml the xml document containing the test results
     */
    private void showOutputDialog(String xml) {
        TestPanel tp = new TestPanel(this, parentScrollPane);
        tp.fill(xml);
        tp.setView();
    }


    /**
     * Internal class to display a test result in the viewable area of
     * the results table
     */
    static class TestPanel extends JPanel {
        JScrollPane target;
        Component originalView;
        private final STFOutputPanel owner;

        public TestPanel(STFOutputPanel owner, JScrollPane target) {
            this.owner = owner;
            this.target = target;
            this.originalView = target.getViewport().getView();
        }

        public void setView() {
            // The view is captured at the moment of swapping, so the revert button restores
            // whatever the viewport held then.
            originalView = target.getViewport().getView();
            target.setViewportView(this);
        }

        public void fill(String xml) {
            // set up the layout
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            setBackground(Color.white);
            setLayout(gridbag);

            // the button panel
            JButton revert =
                new JButton("Revert to grid view");
            revert.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        target.setViewportView(originalView);
                    }
                }
                );
            JPanel bpane = new JPanel();
            bpane.setBorder(BorderFactory.createEtchedBorder());
            bpane.add(revert);
            gridbag.setConstraints(bpane, c);
            add(bpane);

            c.gridwidth = GridBagConstraints.REMAINDER;

            // the table
            JTable tablePane = getTable(xml);
            JScrollPane tsp = new JScrollPane(tablePane);

            // The viewport is sized to the whole table, so all rows show without inner scrolling.
            tablePane.setPreferredScrollableViewportSize(
                                                         tablePane.getPreferredSize());
            gridbag.setConstraints(tsp, c);
            add(tsp);

            // add the plot if applicable
            JPanel ppanel = OutputPlot.getPlot(xml);
            if (ppanel != null) {
                JScrollPane psp = new JScrollPane(ppanel);
                gridbag.setConstraints(psp, c);
                add(psp);
            }

            // the buffer
            JPanel buffer = new JPanel();
            buffer.setBackground(Color.white);
            // Only the buffer takes extra vertical space, which keeps the rows above at their
            // preferred height and at the top.
            c.weighty = 1.0;
            gridbag.setConstraints(buffer, c);
            add(buffer);
        }


        /**
         * Get the completed input/output table.
         * @param xml the xml document containing the test results
         * @return the table containing the test data
         */
        private JTable getTable(String xml) {
            String[] colNames = {"Parameter", "Input/Output", "Value"};
            // Linked maps keep document order. A repeated tag name keeps its first position but
            // takes the last value.
            HashMap inParams = new LinkedHashMap();
            HashMap outParams = new LinkedHashMap();

            // get the parameters
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            try {
                // Stops the parser from resolving external entities named by the document.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));
                Element parameters =
                    (Element)doc.getElementsByTagName("parameters").item(0);

                // "*" returns every descendant element in document order, nested ones included.
                NodeList paramList = parameters.getElementsByTagName("*");

                // place the parameter names and values in the correct tables
                for (int i=0; i<paramList.getLength(); i++) {
                    Element currentElement = (Element)paramList.item(i);
                    // An empty element has no child and shows an empty value.
                    String value = currentElement.hasChildNodes() ?
                        currentElement.getChildNodes().item(0).getNodeValue() : "";
                    String currentName = currentElement.getTagName();
                    // check whether or not this is an input parameter
                    HashMap currentMap =
                        (HashMap)owner.inputParametersMap.get
                        (owner.getTestName(xml));
                    if (currentMap != null && currentMap.containsKey(currentName)) {
                        inParams.put(currentElement.getTagName(), value);
                    } else {
                        outParams.put(currentElement.getTagName(), value);
                    }
                }

            } catch (Exception e) {
                return null;
            }

            // create the table
            String[][] data =
                new String[inParams.size() + outParams.size()][];
            int idx = 0;
            for (Iterator it = inParams.keySet().iterator();
                 it.hasNext(); ) {
                String key = (String)it.next();
                data[idx++] = new String[] {key, "input",
                                            (String)inParams.get(key)};
            }
            for (Iterator it = outParams.keySet().iterator();
                 it.hasNext(); ) {
                String key = (String)it.next();
                data[idx++] = new String[] {key, "output",
                                            (String)outParams.get(key)};
            }


            // set up the actual table
            JTable outTable =
                new JTable(new NoEditTableModel(data, colNames));
            // Preferred widths: name 100, direction 30, value 300.
            for (int i=0; i<3; i++) {
                TableColumn current = outTable.getColumnModel().getColumn(i);
                if (i == 0) {
                    current.setPreferredWidth(100);
                } else if (i == 1) {
                    current.setPreferredWidth(30);
                } else if (i == 2) {
                    current.setPreferredWidth(300);
                }
            }
            return outTable;
        }
    }



    /**
     * Extract the test name from the xml document that resulted
     * from a test.
     * @param xml the contents of the test XML document
     * @return the name of the test or <code>null</code> if the xml
     *  could not be interpreted.
     */
    private String getTestName(String xml) {
        // get the parameters
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);

        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            // The namespace-aware DOM still matches the qualified name, so the prefix must
            // literally be "stf". The test name is the tag of the first element beneath it.
            Element test =
                (Element)doc.getElementsByTagName("stf:result").item(0);
            Element testType =
                (Element)test.getElementsByTagName("*").item(0);

            return testType.getTagName();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Class for plotting integer waveform arrays for viewing
     * alongside the table.
     */
    private static class OutputPlot extends JPanel {

        /**
         * Margins left free for labels: 15 pixels below the plot and 40 pixels to its left.
         */
        public static final int xLabelReservedSpace = 15; // x-axis
        public static final int yLabelReservedSpace = 40; // y-axis

        private int[] data; // normalized to fit in the plot panel
        private double normConstant; // normalization constant
        private int origWidth; // original width of plot data
                               // before adding or removing data


        /**
         * Plot constructor
         */
        public OutputPlot(int[] data, double normConstant, int origWidth) {
            this.data = data;
            this.normConstant = normConstant;
            this.origWidth = origWidth;
            setBackground(Color.WHITE);
            // The preferred size is the drawn points plus the label margins: 560+40 by 150+15.
            setPreferredSize(new Dimension(data.length + yLabelReservedSpace,
                                           PLOT_DIMENSION.height + xLabelReservedSpace));
        }

        /**
         * Paint the component
         * @param g the graphics object to draw on
         */
        public synchronized void paintComponent(Graphics g) {

            // draw the grid
            drawGrid(g);

            // draw the data
            g.setColor(Color.BLACK);
            for (int i=0; i<data.length; i++) {
                // Screen y grows downward, so a value v is drawn at row 149 - v. Each column draws
                // a vertical segment from the previous value to the current one.
                if (i > 0) {
                    g.drawLine(i + yLabelReservedSpace,
                               PLOT_DIMENSION.height - 1 - data[i-1],
                               i + yLabelReservedSpace,
                               PLOT_DIMENSION.height - 1 - data[i]);
                } else {
                    // The first sample has no predecessor and is drawn as a single dot.
                    g.drawRect(i + yLabelReservedSpace,
                               PLOT_DIMENSION.height - 1 - data[i],
                               1, 0);
                }
            }
        }

        /**
         * Get the plot
         * @param xml the xml doc containing the waveform data
         * @return the plot
         */
        public static JPanel getPlot(String xml) {
            WrappedInt[] dataSet = getPlotData(xml);
            JPanel out = new JPanel(new GridLayout(0, 1, 0, 2));
            boolean isModified = false;
            for (int i=0; i<dataSet.length; i++) {
                int[] data = dataSet[i].getIntArray();
                if (data != null) {
                    out.add(createPlot(data,
                                       PLOT_DIMENSION.width - yLabelReservedSpace,
                                       dataSet[i].getString()));
                    isModified = true;
                }
            }

            // Null when no waveform was found, so the caller adds no plot pane. Plots stack in one
            // column with a 2-pixel gap.
            return isModified ? out : null;
        }


        /**
         * Render the grid on the waveform plot
         * @param g the graphics context to render into
         */
        private void drawGrid(Graphics g) {

            // assumes integer values for the axis labels
            g.setFont(DEFAULT_FONT);
            FontMetrics metrics =
                getFontMetrics(g.getFont());
            int height = metrics.getHeight();

            // grid divides the x- and y-axes into fifths
            double xGridInterval = origWidth/5.0;
            // In data units per grid step. yNumPixels therefore always comes out at 150/5 = 30
            // pixels. With normConstant 20 the labels read 0, 600, 1200, 1800 and 2400.
            double yGridInterval = normConstant*PLOT_DIMENSION.height/5.0;
            double yNumPixels =
                yGridInterval/normConstant;

            g.setColor(Color.LIGHT_GRAY);

            // draw grid and y-axis labels
            for (int i=0; i<5; i++) {
                g.drawLine(yLabelReservedSpace,
                           PLOT_DIMENSION.height - 1 - (int)(yNumPixels*i),
                           yLabelReservedSpace + data.length,
                           PLOT_DIMENSION.height - 1 - (int)(yNumPixels*i));
                // Drawn from x=0 in the left margin and shifted down by half a text height to sit
                // beside its line.
                g.drawString("" + (int)(i*yGridInterval),
                             0,
                             PLOT_DIMENSION.height - 1 + height/2 -
                             (int)(yNumPixels*i));
            }


            // draw grid and x-axis labels
            for (int i=0; i<5; i++) {

                // Maps a raw sample index to a pixel column. With origWidth 840 and 560 drawn
                // points, the step is 168, so i=1 sits at 560*168/840 = 112 pixels and is labelled
                // "168".
                int inum = data.length*(int)(i*xGridInterval)/origWidth;

                g.drawLine(yLabelReservedSpace + inum,
                           PLOT_DIMENSION.height - 1,
                           yLabelReservedSpace + inum,
                           0);
                int width = metrics.stringWidth("" + (int)(i*xGridInterval));
                g.drawString("" + (int)(i*xGridInterval),
                             yLabelReservedSpace - width/2 + inum,
                             PLOT_DIMENSION.height - 1 + xLabelReservedSpace);
            }

            // draw right and top borders
            g.drawLine(yLabelReservedSpace + data.length - 1,
                       PLOT_DIMENSION.height - 1,
                       yLabelReservedSpace + data.length - 1,
                       0);
            g.drawLine(yLabelReservedSpace,
                       0,
                       yLabelReservedSpace + data.length - 1,
                       0);
        }


        /**
         * Extract the data intended for the plot from the Reply XML
         * document.
         * @param xml the XML document
         * @return the plot data sets found (empty if there are none) or
         *  <code>null</code> if the string could not be parsed.
         */
        private static WrappedInt[] getPlotData(String xml) {
            LinkedList plotData = new LinkedList();
            int[] data = null; // place the preliminary data in this
                               // array
            String plotName = null;

            // get the parameters
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));

                NodeList elements = doc.getElementsByTagName("*");


                for (int i=0; i<elements.getLength(); i++) {
                    Element currentElement = (Element)elements.item(i);
                    NodeList n = currentElement.getChildNodes();

                    try {
                        // this part of the code to check for a special case:
                        //   <foo>
                        //       1 2 3 4 5 6
                        //       7 8 9 10 1 2 . . .
                        //   </foo>

                        String text = n.item(0).getNodeValue();

                        StringTokenizer st =
                            new StringTokenizer(text, " \n\r");
                        // An element counts as a waveform only if its first child text starts with
                        // ten integers separated by spaces or line breaks. A shorter list or a
                        // non-number throws and the element is skipped.
                        for (int j=0; j<10; j++) {
                            Integer.parseInt(st.nextToken());
                        }
                        plotName = currentElement.getTagName();

                        // put the values in order
                        LinkedList integers = new LinkedList();
                        st = new StringTokenizer(text, " \n\r");
                        while (st.hasMoreTokens()) {
                            // Any later token that is not an integer also throws, which drops the
                            // whole element.
                            integers.add(new Integer(st.nextToken()));
                        }

                        // get the data into an array
                        data = new int[integers.size()];
                        int j=0;
                        for (Iterator it = integers.iterator(); it.hasNext(); j++) {
                            data[j] = ((Integer)it.next()).intValue();
                        }

                        plotData.add(new WrappedInt(data, plotName));

                    } catch (Exception e) {
                        // not a list of integers; skip this element
                    }

                }

            } catch (Exception e) {
                return null;
            }
            Object[] o = plotData.toArray();
            WrappedInt[] wi = new WrappedInt[o.length];
            for (int i=0; i<o.length; i++) {
                wi[i] = (WrappedInt)o[i];
            }

            return wi;
        }


        // a class to wrap an int array with a String name
        private static class WrappedInt {
            private int[] data;
            private String name;

            public WrappedInt(int[] data, String name) {
                this.data = data;
                this.name = name;
            }

            public int[] getIntArray() {
                return data;
            }

            public String getString() {
                return name;
            }
        }





        /**
         * Create the plotable data.
         * @param data the data to plot
         * @param width the width of the panel to place it in
         * @param name the title of the plot
         * @return the plot as a <code>JPanel</code>
         */
        private static JPanel createPlot(int[] data, int width, String name) {

            // The constant and origWidth come from the raw data, before resampling, so the axis
            // labels stay in raw units and raw sample indices.
            double normConstant = getNormConstant(data);
            int origWidth = data.length;

            data = normalizeData(data, width);


            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createCompoundBorder
                            (BorderFactory.createTitledBorder(name),
                             BorderFactory.createEmptyBorder(5,5,5,5)));
            panel.setBackground(Color.WHITE);
            panel.add(new OutputPlot(data, normConstant, origWidth));
            return panel;
        }


        /**
         * Get the normalization constant for the data
         * @param data the data plotted
         * @return the normalization constant
         */
        private static double getNormConstant(int[] data) {

            // determine highest useable value (LSBs) of data
            int max = -1;
            for (int i=0; i<data.length; i++) {
                if (data[i] > max) {
                    max = data[i];
                }
            }

            // The divisor of height minus 5 leaves 5 pixels of headroom above the peak.
            return (double)max/(PLOT_DIMENSION.height - 5);
        }


        /**
         * Normalize the data to fit in the plot panel
         * @param data the preliminary data
         * @param width the width of the plot panel
         * @return the data, extended to the width it should occupy
         *  in the panel and normalized so it all fits in the
         *  panel. The order of the data is not switched.
         */
        private static int[] normalizeData(int[] data, int width) {
            int[] raw = data;
            // remove or add data to fill the width
            if (data.length > width) {
                int[] tempData = new int[width];
                int overload = data.length - width;
                // Downsampling: count gains ratio for every kept sample and a sample is dropped
                // once count reaches 1. For 840 samples into 560, ratio is 0.5, so the pattern is
                // keep, drop, keep, keep, drop, which keeps 2 of every 3.
                double ratio = (double)overload/width;
                double count = ratio;
                int tempCount = 0;
                for (int i=0; i<data.length; i++) {
                    if (count >= 1.0) {
                        count -= 1.0;
                    } else {
                        tempData[tempCount] = data[i];
                        tempCount++;
                        count += ratio;
                    }
                }
                data = tempData;
            } else if (data.length < width) {
                int[] tempData = new int[width];
                int underload = width - data.length;
                // Upsampling: once count reaches 1, the sample is written once more and i--
                // revisits it. For 280 samples into 560, ratio is 1.0, so every sample appears
                // twice.
                double ratio = (double)underload/data.length;
                double count = ratio;
                int tempCount = 0;
                for (int i=0; i<data.length; i++) {
                    if (count >= 1.0) {
                        count -= 1.0;
                        tempData[tempCount] = data[i];
                        tempCount++;
                        i--;
                    } else {
                        tempData[tempCount] = data[i];
                        tempCount++;
                        count += ratio;
                    }
                }
                data = tempData;
            }

            // determine highest useable value (LSBs) of the raw data, as getNormConstant does for
            // the axis labels, since resampling may drop the peak
            int max = -1;
            for (int i=0; i<raw.length; i++) {
                if (raw[i] > max) {
                    max = raw[i];
                }
            }

            // normalize to the panel height
            double normConstant = (double)max/(PLOT_DIMENSION.height - 5);
            for (int i=0; i<data.length; i++) {
                data[i] = (int)(data[i]/normConstant);
            }
            return data;
        }
    }



    /**
     * Data structure to hold the location of the X and Y
     * coordinates of a test result in the STFOutputPanel's
     * space and the XML string containing the results of
     * the test.
     * It is basically <code>Rectangle</code>, but with a
     * different interface.
     */
    private static class XMLCoordinate {
        private int x;
        private int y;
        private String xml;

        public XMLCoordinate(int x, int y, String xml) {
            this.x = x;
            this.y = y;
            this.xml = xml;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public String getXML() {
            return xml;
        }
    }


    /**
     * DefaultTableModel that doesn't allow editing of cells
     */
    private static class NoEditTableModel extends DefaultTableModel {

        public NoEditTableModel(Object[][] data, Object[] colNames) {
            super(data, colNames);
        }

        /**
         * Cells are never editable, so the detail table is read-only.
         */
        public boolean isCellEditable(int rowIndex, int mColIndex) {
            return false;
        }
    }

}
