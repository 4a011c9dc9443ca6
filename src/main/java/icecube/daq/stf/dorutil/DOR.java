package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Static helpers over the domhub driver's /proc files; cards and pairs are reached only through
 * getCards().
 */
public class DOR
{
    private static Logger logger = Logger.getLogger("icecube.daq.stf.dorutil");
    public static final String DRIVER_PATH = "/proc/driver/domhub/";
    public static final String POWER_PATH = "/proc/driver/domhub/pwrall";
    public static final String FPGA_STRING = "FREV";
    public static final String PLUGGED_STRING = "is-plugged";
    public static final String POWER_STRING = "pwr";
    public static final String SOFTBOOT_STRING = "softboot";
    public static final String BLOCKING_FILE =
        "/proc/driver/domhub/blocking";
    // Tokens that indicate not powered, not plugged, etc...
    public static final String NEGATIVE_POWER_INDICATOR = "off.";
    public static final String NEGATIVE_PLUGGED_INDICATOR = "not";
    public static final String NEGATIVE_COMMUNICATING_INDICATOR = "NOT";
    public static final String BUFFER_SIZE_STRING = "bufsiz";


    /**
     * Check to verify the existence of a DOR driver
     *
     * @return true if driver is installed, false otherwise
     */
    public static boolean isDriverAvailable()
    {
        // Only checks that the driver directory exists, not that any card is present.
        File procFile = new File(DRIVER_PATH);
        if (procFile.exists()) { return true; }
        return false;
    }


    /**
     * Check to verify if current revised driver has bufsiz virtual file
     *
     * @return true if driver has bufsiz file, false otherwise
     */
    public static boolean isBufsizSupported()
    {
        // The driver's bufsiz file gives the block size that DORSerialCom uses, so power() and
        // getSerialCom() refuse to run without it.
        return (new File(DRIVER_PATH + DOR.BUFFER_SIZE_STRING)).exists();
    }

    /**
     * Sets the driver to block or unblock
     *
     * @param blocking if true, all communications to the DOR will be blocking.
     *                 If false, they will not be blocking unless otherwise
     *                 specified.
     * @throws IOException if the proper file could not be opened for writing
     */
    public static void setBlocking(boolean blocking) throws IOException
    {
        // The file is overwritten, not appended, with "1" or "0" plus a line break.
        PrintWriter out = new PrintWriter(new FileWriter(BLOCKING_FILE, false), false);
        out.println(blocking ? "1" : "0");
        out.flush();
        out.close();
    }


    /**
     * Returns the driver buffer size
     *
     * @return the buffer size (in bytes), or negative if bufsiz not supported
     */
    public static int bufferSize()
    {
        // -1 is also returned when the bufsiz file cannot be read; only its first line is parsed.
        if (!isBufsizSupported()) { return -1; }
        try (BufferedReader br =
                 new BufferedReader(new FileReader(DRIVER_PATH + DOR.BUFFER_SIZE_STRING))) {
            return Integer.parseInt(br.readLine());
        } catch (IOException e) {
            return -1;
        }
    }


    /**
     * @return True iff one or more DOR pairs has one or more cabled doms
     * @throws DHDriverException if the proper driver could not be found
     */
    public static boolean hasCabledPairs() throws DHDriverException
    {
        // Calls getCards(false) so that a simple check does not log every card. The loops stop at
        // the first plugged pair found.
        boolean pairs = false;
        for (Iterator it = getCards(false).iterator();
             it.hasNext() && !pairs;)
        {
            for (Iterator iu = ((DORCard)(it.next())).getPairs().iterator();
                 iu.hasNext() && !pairs;)
            {
                if (((DORPair)(iu.next())).isPluggedIn())
                {
                    pairs = true;
                }
            }
        }

        return pairs;
    }


    /**
     *
     * @return a LinkedList of all DOR cards installed in this system
     * @throws DHDriverException if the driver files described by DRIVER_PATH
     *      could not be found or properly parsed
     */
    public static LinkedList getCards() throws DHDriverException
    {
        return getCards(true);
    }


    /**
     * Method to enable or disable power to all DOM's on every DOR pair
     *
     * @param enable if true, enable all pairs.
     *               if false, disable all pairs.
     * @throws DHDriverException if the driver is not found, is obsolete, or
     *               encounters an error while powering
     */
    public static void power(boolean enable) throws DHDriverException
    {
        // The checks run in this order: driver present, then bufsiz present, then at least one
        // plugged pair. Only the first two throw; with nothing plugged, the call returns without
        // writing.
        if (!isDriverAvailable())
        {
            logger.error("DHDriver not detected");
            throw new DHDriverException();
        }

        if (!isBufsizSupported())
        {
            logger.error("DHDriver obsolete....refusing to alter power state");
            throw new DHDriverException();
        }

        // abort if there are no cable pairs
        if (!DOR.hasCabledPairs()) { return; }

        // A single write to pwrall switches every pair at once: "on" or "off", with no line break.
        File pwrAll = new File(POWER_PATH);
        try {
            PrintWriter out = new PrintWriter(new FileWriter(pwrAll, false), false);
            out.print(enable ? "on" : "off");
            out.flush();
            out.close();
        } catch (IOException e) {
            throw new DHDriverException();
        }
    }


    /**
     *
     * @return a list of all DOR cards installed in this system
     * @throws DHDriverException if the driver files described by DRIVER_PATH
     *      could not be opened or properly parsed
     */
    private static LinkedList getCards(boolean log) throws DHDriverException
    {
        // A missing driver directory throws here rather than giving an empty list.
        if (!isDriverAvailable())
        {
            logger.error("DHDriver not detected");
            throw new DHDriverException();
        }
        File procFile = new File(DRIVER_PATH);
        LinkedList cards = new LinkedList();

        // Take all 'dhc#' files, throw into an extremely cheap treeset which sorts.
        File[] driverFiles = procFile.listFiles();
        // A TreeSet of File orders by path name, compared character by character, so cards come
        // out in name order.
        TreeSet t = new TreeSet();
        for (int i=0; i<driverFiles.length; i++){ t.add(driverFiles[i]); }
        for (Iterator it = t.iterator(); it.hasNext(); ){
            File f = (File) it.next();
            // Only subdirectories become cards; plain files in the driver directory, such as
            // pwrall, blocking and bufsiz, are skipped.
            if (f.isDirectory())
            {
                DORCard dor = new DefaultDORCard(f);
                cards.add(dor);
                // Logging reads each card's fpga file, so a card whose fpga file cannot be parsed
                // throws here only when log is true.
                if (log)
                {
                    logger.info( "Found DOR card at " +
                                        f.getAbsolutePath() +
                                        " with FPGA revision " +
                                        dor.getFpgaVersion());
                }
            }
        }

        return cards;
    }


    /**
     * This is a generic access class for any dor card.
     * It is hidden from the rest of the program, such that
     * cards should only be accessed via the mechanisms
     * in this class.
     *
     * Files are addressed via paths below DRIVER_PATH.
     *
     * Upon instantiation, this class builds the next layer
     * of objects, its DORPairs.
     */
    private static class DefaultDORCard implements DORCard
    {

        /**
         * A collection of DORPairs.
         */
        private List pairs;

        /**
         * The number of the board, parsed from the last
         * character of the path.
         */
        private int number;

        /**
         * The path of the instantiated Object.
         */
        private String path;

        /**
         * The constructor.  Builds the pairs found in the card's
         * directory.  Note that this is somewhat weakly
         * tied, if, say, the driver supports different DOR versions, these
         * classes would have to be versioned.
         */
        public DefaultDORCard(File cardDir)
        {
            // The path always ends in '/' so that file names such as "fpga" can be appended
            // directly.
            path = cardDir.getAbsolutePath();
            if(!path.endsWith("/"))
                    path = path + "/";

            // Only the final character of the directory name is parsed, so it must be a digit;
            // "dhc3" gives 3.
            number = Integer.parseInt(cardDir.getAbsolutePath().substring(
                cardDir.getAbsolutePath().length() - 1));

            pairs = new LinkedList();
            File[] cardFiles = cardDir.listFiles();

            // Take all 'pair#' files, throw into an extremely cheap treeset which sorts.
            TreeSet t = new TreeSet();
            for (int i=0; i<cardFiles.length; i++) { t.add(cardFiles[i]); }
            for (Iterator it = t.iterator(); it.hasNext(); )
            {
                File f = (File) it.next();
                if (f.isDirectory())
                {
                    // The card number is passed down because device file names need both card and
                    // pair numbers.
                    pairs.add(new DefaultDORPair(f, number));
                }
            }
        }


        /**
         * @return a List of the DORPairs of this card, sorted by
         * directory name.
         */
        public List getPairs()
        {
            // This is the card's own list, not a copy.
            return pairs;
        }


        public int getNumber()
        {
            return number;
        }


        /**
         * Returns the token after FREV on the first line of the fpga file that starts with FREV.
         */
        public String getFpgaVersion() throws DHDriverException
        {
            StringTokenizer st;

            try (BufferedReader br = new BufferedReader(new FileReader(path + "fpga"))) {
                String currentLine = br.readLine();

                while(currentLine != null) {
                    st = new StringTokenizer(currentLine, " ");
                    // A blank line has no first token and throws NoSuchElementException, which is
                    // reported as a DHDriverException like a missing file.
                    if (st.nextToken().equals(DOR.FPGA_STRING)) {
                        return st.nextToken();
                    }
                    currentLine = br.readLine();
                }
            } catch (IOException e) {
                logger.error("Error parsing DHDriver files" + e);
                throw new DHDriverException();
            } catch (NoSuchElementException e) {
                logger.error("Error parsing DHDriver files" + e);
                throw new DHDriverException();
            }
            // Reaching the end of the file without a FREV line is also an error.
            logger.error("Error parsing DHDriver files");
            throw new DHDriverException();
        }

    }


    /**
     * ONLY FROM THE PERSPECTIVE OF THIS DOR, number and num refer to the
     * DOR pair number, and not to the field
     * 'pair' in /proc.
     */
    private static class DefaultDORPair implements DORPair
    {

        /**
         * The card which contains this pair, used
         * for routing to dev files.
         */
        private int cardNumber;


        /**
         * The number of this pair, parsed from the last
         * character of the path.
         */
        private int number;


        /**
         * The constructor
         */
        public DefaultDORPair(File pairDir, int cardNumber)
        {
            this.cardNumber = cardNumber;

            // As with cards, only the final character of the directory name is used; "pair2" gives
            // 2.
            number = Integer.parseInt(
                pairDir.getAbsolutePath().substring(
                    pairDir.getAbsolutePath().length() - 1));

            // now that we have what we need, figure out the path
            path = pairDir.getAbsolutePath();
            if(!path.endsWith("/"))
                    path = path + "/";
        }


        /**
         * The number of the card holding this pair.
         */
        public int getCardNumber()
        {
            return cardNumber;
        }


        /**
         * The pairs number, not the cards slot.
         */
        public int getNumber()
        {
            return number;
        }


        /**
         * The path of this pair's directory, ending in '/'.
         */
        private String path;


        /**
         * Builds the name of the dev file
         *
         * @param dom dom=0 for DOM A,
         *            dom=1 for DOM B
         * @return a String of the full path to DOMA or DOMB
         */
        public String getDevFile(int dom)
        {
            // Card 1, pair 2, dom 0 gives "/dev/dhc1w2dA"; any dom other than 0 or 1 throws.
            String out = "/dev/dhc" + cardNumber + "w" + number + "d";
            if (dom == 0) { out += "A"; }
            else if (dom == 1) { out += "B"; }
            else { throw new IndexOutOfBoundsException(); }
            return out;
        }


        public DORSerialCom getSerialCom(int dom) throws IOException
        {
            // The driver's buffer size becomes the block size for every read and write on the
            // returned connection.
            if (!DOR.isBufsizSupported()) {
                throw new IllegalStateException("Cannot create SerialCom object...." +
                        "buffer size is unknown");
            }
            return new DORSerialCom(getDevFile(dom), DOR.bufferSize());
        }


        /**
         * @return true unless the is-communicating file of the DOM reports NOT
         * @param dom  dom=0 for DOM A,
         *             dom=1 for DOM B
         * @throws DHDriverException if is-communicating not found
         */
        private boolean hasDom(int dom) throws DHDriverException
        {
            BufferedReader reader;
            StringTokenizer st;
            // Starts as true, so only an explicit NOT token marks the DOM as not communicating.
            boolean communicating = true;

            try {
                if (dom == 0) {
                    reader = new BufferedReader(new FileReader(path + "domA/is-communicating"));
                } else if (dom == 1) {
                    reader = new BufferedReader(new FileReader(path + "domB/is-communicating"));
                } else {
                    throw new IndexOutOfBoundsException();
                }

                // Only the first line is examined. Tokens are split on spaces and compared
                // case-sensitively.
                st = new StringTokenizer(reader.readLine(), " ");
                while(st.hasMoreTokens()) {
                    if (st.nextToken().equals(DOR.NEGATIVE_COMMUNICATING_INDICATOR)) {
                        communicating =  false;
                    }
                }
                reader.close();
                return communicating;
            } catch (IOException e) {
                logger.error("Error parsing DHDriver files" + e);
                throw new DHDriverException();
            }
        }


        /**
         * @return true is DOM 0 has acknowledged
         * @throws DHDriverException if is-communicating not found
         */
        public boolean hasDom0() throws DHDriverException
        {
            return hasDom(0);
        }


        /**
         * @return true is DOM 1 has acknowledged
         * @throws DHDriverException if is-communicating not found
         */
        public boolean hasDom1() throws DHDriverException
        {
            return hasDom(1);
        }


        /**
         * True unless the is-plugged file of this pair
         * reports that nothing is plugged in.
         */
        public boolean isPluggedIn() throws DHDriverException
        {
            StringTokenizer st;
            // Plugged unless a token on the first line is exactly "not".
            boolean plugged = true;

            try (BufferedReader br = new BufferedReader(new FileReader(path + PLUGGED_STRING))) {
                st = new StringTokenizer(br.readLine(), " ");
                while (st.hasMoreTokens()) {
                    if (st.nextToken().equals(DOR.NEGATIVE_PLUGGED_INDICATOR)) {
                        plugged = false;
                    }
                }
                return plugged;
            } catch (IOException e) {
                logger.error("Error parsing DHDriver files" + e);
                throw new DHDriverException();
            }
        }


        /**
         * @return true unless the pwr file of this pair reports
         * that power is off.
         */
        public boolean isPowered() throws DHDriverException
        {
            StringTokenizer st;
            // The token must be exactly "off.", including the period; "off" alone counts as
            // powered.
            boolean powered = true;

            try (BufferedReader br = new BufferedReader(new FileReader(path + POWER_STRING))) {
                st = new StringTokenizer(br.readLine(), " ");
                while (st.hasMoreTokens()) {
                    if (st.nextToken().equals(DOR.NEGATIVE_POWER_INDICATOR)) {
                        powered = false;
                    }
                }
                return powered;
            } catch (IOException e) {
                logger.error("Error parsing DHDriver files" + e);
                throw new DHDriverException();
            }
        }


        /**
         * Method to enable or disable power to this DOR Pair
         *
         * @param enable if true, enable this pair.
         *               if false, disable this pair
         * @throws DHDriverException if the driver is not found, or
         *               encounters an error while powering
         */
        public void power(boolean enable) throws DHDriverException
        {
            try {
                PrintWriter out = new PrintWriter(new FileWriter(path + DOR.POWER_STRING, false), false);
                out.print(enable ? "on" : "off");
                out.flush();
                out.close();
            } catch (IOException e) {
                logger.error("Error enabling power", e);
                throw new DHDriverException();
            }
            // Reads the pwr file back and throws if the state it reports is not the one requested.
            if (enable != isPowered()) {
                logger.error("Error enabling power");
                throw new DHDriverException("Error enabling power");
            }
        }


        /**
         * Method to "softboot" a given DOM connected to this DOR Pair
         *
         * @param dom dom=0 for DOM A,
         *            dom=1 for DOM B
         * @throws DHDriverException if an error is encountered while softbooting
         */
        public void softboot(int dom) throws DHDriverException
        {
            try {
                // A bad dom index throws IndexOutOfBoundsException, which is not an IOException,
                // so it passes out of the catch below unchanged.
                if (dom != 0 && dom != 1) {
                    throw new IndexOutOfBoundsException();
                }
                String domString = (dom == 0)?"domA/":"domB/";
                PrintWriter out = new PrintWriter(new FileWriter(path + domString + SOFTBOOT_STRING, false), false);
                // Writing "reset" to the DOM's softboot file triggers the soft boot.
                out.print("reset");
                out.flush();
                out.close();
            } catch (IOException e) {
                logger.error("Error during softboot");
                throw new DHDriverException("Error during softboot");
            }
        }

    }



}
