package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * <p>The ResultsPanel class is responsible for displaying a summary
 * results table. It is essentially a grid of squares with axes labels,
 * and the squares are colored according to the state of the test
 * results.</p>
 */
public class ResultsPanel extends JPanel {
     /**
      * The pixel dimensions of each square on the table.
      */
     public static final int SQUARE_SIZE = 14;

     /**
      * The amount of pixel buffer around each square.
      */
    public static final int ROW_SPACING = 2;

     /**
      * The amount of pixel buffer after the last square.
      */
    public static final int EDGE_BUFFER = 2;

     /**
      * The Font to use for axes labels.
      */
    public static final Font DEFAULT_FONT =
	new Font("Dialog", Font.BOLD, 12);

    /**
     * The string containing the number of spaces necessary to
     * display the longest y axis label.
     */
    protected String yMaxString;

    /**
     * The string containing the number of spaces necessary to
     * display the longest x axis label.
     */
    protected String xMaxString;

    /**
     * The Hashtable matching x axis labels with indices.
     */
    protected Hashtable xComp;

    /**
     * The Hashtable matching y axis labels with indices.
     */
    protected Hashtable yComp;

    /**
     * The number of x axis labels.
     */
    protected int numX;

    /**
     * The number of y axis labels.
     */
    protected int numY;

    /**
     * The ResultPanel's name.
     */
    protected String name;

    /**
     * The matrix that stores the data. -1 is red, 1 is green, 0 is white.
     */
    protected int[][] data;

    /**
     * Basic constructor.
     *
     * @param name The name of the panel.
     */
    public ResultsPanel(String name) {
	this.name = name;
	// Three spaces is the minimum label width. The add methods only replace it with a wider
	// padded label, so the label margin never shrinks before clear().
	yMaxString = "   ";
	xMaxString = "   ";
	xComp = new Hashtable();
	yComp = new Hashtable();
	numX = 0;
	numY = 0;
	data = new int[0][0];
	setVisible(true);
    }

    /**
     * Simply returns the name of the panel.
     *
     * @return The name of the panel.
     */
    public String getName() {
	return name;
    }

    /**
     * Paints the table.
     *
     * @param graphics The Graphics object used for painting.
     */
    public synchronized void paintComponent(Graphics graphics) {
	// Synchronized like the add, update and clear methods, so the label tables, label widths and
	// data matrix are read together in one consistent state.
	super.paintComponent(graphics);
	Graphics2D g = (Graphics2D)graphics;
	g.setFont(DEFAULT_FONT);
	FontMetrics metrics = this.getFontMetrics(g.getFont());

	int initialRow = SQUARE_SIZE+ROW_SPACING;
	int spacing = SQUARE_SIZE+ROW_SPACING;

	int position;
	String key;
	// Rotating by 3π/2 maps (x, y) to screen (y, -x). The first drawString argument is therefore
	// negated to land below the top edge, and the x labels read bottom to top.
	g.rotate(3.0*Math.PI/2.0);
	// Centers the text ascent inside a square. For example, an ascent of 10 gives (14 - 10) / 2 =
	// 2 pixels.
	int offset = (SQUARE_SIZE-metrics.getAscent())/2;
	for (Enumeration keys = xComp.keys(); keys.hasMoreElements(); ) {
	    key = (String)keys.nextElement();
	    // The +1 matches the square loop below, where column i starts at (i + 1) * spacing. The
	    // label lines up with its column.
	    position = ((Integer)xComp.get(key)).intValue()+1;
	    g.drawString(" "+key, -1*initialRow-
			 (metrics.stringWidth(xMaxString)+5),
			 initialRow+metrics.stringWidth(yMaxString)+
			 (position*spacing)-EDGE_BUFFER-offset);
	}
	// Adds π/2 to the earlier 3π/2 for a full turn, so the y labels are drawn horizontally.
	g.rotate(Math.PI/2.0);
	for (Enumeration keys = yComp.keys(); keys.hasMoreElements(); ) {
	    key = (String)keys.nextElement();
	    position = ((Integer)yComp.get(key)).intValue()+1;
	    g.drawString(key, initialRow,
			 initialRow+(position*spacing)+
			 (metrics.stringWidth(xMaxString)+5)-EDGE_BUFFER-
			 offset);
	}

	Color color;
	int result;
	for (int i = 0; i < data.length; i++) {
	    for (int j = 0; j < data[i].length; j++) {
		// Column 0 starts one spacing (16 px) right of the y label width. Row 0 starts 16 px below
		// the x label height plus 5.
		int xCoord = (i+1)*spacing+metrics.stringWidth(yMaxString);
		int yCoord = ((j+1)*spacing)+
		    (metrics.stringWidth(xMaxString)+5);
		result = data[i][j];
		switch (result) {
		case -1:
		    color = Color.red;
		    drawSquare(color, xCoord, yCoord, g);
		    break;
		case 0:
		    color = Color.white;
		    drawSquare(color, xCoord, yCoord, g);
		    break;
		case 1:
		    color = Color.green;
		    drawSquare(color, xCoord, yCoord, g);
		    break;
		// Any value other than -1, 0 or 1 is drawn red, the same as a failure.
		default:
		    color = Color.red;
		    drawSquare(color, xCoord, yCoord, g);
		    break;
		}
	    }
	}

    }

    /**
     * Adds the specified component to the x axis.
     *
     * @param component The specified component to add.
     */
    public synchronized void addXComponent(String component) {
	// X labels are padded with seven spaces and y labels with three. The padded string's pixel
	// width becomes that axis's label margin.
	FontMetrics metrics = this.getFontMetrics(DEFAULT_FONT);
	if (metrics.stringWidth(component+"       ") >
	    metrics.stringWidth(xMaxString)) {
	    xMaxString = component+"       ";
	}
	// Adding a label that is already present gives it a new index and still increments numX. Its
	// old column stays in the matrix unused.
	xComp.put(component, new Integer(numX++));
	updatePreferredSize();
    }

    /**
     * Adds the specified component to the y axis.
     *
     * @param component The specified component to add.
     */
    public synchronized void addYComponent(String component) {
	FontMetrics metrics = this.getFontMetrics(DEFAULT_FONT);
	if (metrics.stringWidth(component+"   ") >
	    metrics.stringWidth(yMaxString)) {
	    yMaxString = component+"   ";
	}
	yComp.put(component, new Integer(numY++));
	updatePreferredSize();
    }

    /**
     * Calculates the preferred size of the panel based on the number
     * of components of each axis as well as the sizes of the axes
     * labels.
     */
    public void updatePreferredSize() {
	// The preferred size is at least 380 by 380. For example, 10 x components give a width of
	// label width + 14 + 10 * 16 + 20 = label width + 194, so the minimum wins until the labels
	// are wide.
	super.validate();
	FontMetrics metrics = this.getFontMetrics(DEFAULT_FONT);
	int tableWidth = Math.max(metrics.stringWidth(yMaxString)+
				  SQUARE_SIZE+numX*(SQUARE_SIZE+ROW_SPACING)+
				  20, 380);
	int tableHeight = Math.max(metrics.stringWidth(xMaxString)+
				   SQUARE_SIZE+numY*(SQUARE_SIZE+ROW_SPACING)+
				   20, 380);
	Dimension d = new Dimension(tableWidth, tableHeight);
	setPreferredSize(d);
    }

    /**
     * Updates the table with the result of the test.
     *
     * @param x The x axis component that performed the table.
     *
     * @param y The y axis component that the test checked.
     *
     * @param result True for success, false otherwise.
     */
    public synchronized void updateTable(String x, String y, boolean result) {
	// The matrix grows only when an axis has gained labels since the last update. Old cells are
	// copied, and new cells start at 0 (white).
	if ((numX > data.length) || (numY > data[0].length)) {
	    int[][] tempData = new int[numX][numY];
	    for (int i = 0; i < tempData.length; i++) {
		for (int j = 0; j < tempData[0].length; j++) {
		    tempData[i][j] = 0;
		}
	    }
	    for (int i = 0; i < data.length; i++) {
		for (int j = 0; j < data[0].length; j++) {
		    tempData[i][j] = data[i][j];
		}
	    }
	    data = tempData;
	}
	if (result == true) {
	    // Both labels must have been added first. An unknown label makes get return null, and the
	    // cast-and-unbox throws NullPointerException.
	    data[((Integer)xComp.get(x)).intValue()][((Integer)yComp.get(y)).
						     intValue()] = 1;
	}
	else {
	    data[((Integer)xComp.get(x)).intValue()][((Integer)yComp.get(y)).
						     intValue()] = -1;
	}
	repaint();
    }

    /**
     * Clears the table, removing all axis components and data.
     */
    public synchronized void clear() {
	// Does not call updatePreferredSize or repaint. The preferred size keeps its old value until
	// the next add.
	xComp = new Hashtable();
	yComp = new Hashtable();
	numX = 0;
	numY = 0;
	data = new int[0][0];
	xMaxString = " ";
	yMaxString = " ";
    }

    /**
     * Draws a square (or fills in a rectangle.)
     *
     * @param color The color of the square.
     *
     * @param xCoord The x coordinate.
     *
     * @param yCoord The y coordinate.
     *
     * @param g The Graphics object to perform the drawing.
     */
    protected void drawSquare(Color color, int xCoord, int yCoord, Graphics g) {
	g.setColor(color);
	g.fillRect(xCoord, yCoord, SQUARE_SIZE, SQUARE_SIZE);
    }
}
