package sim;

/**
 * Stand-in for a terminal server: serves N simulated DOMs, starting in configboot, on ports base
 * to base+N-1 of 127.0.0.1, until it is stopped.
 * Usage: java -cp stf.jar sim.TerminalServer base N
 */
public class TerminalServer {

    public static void main(String[] args) throws Exception {
        int base = Integer.parseInt(args[0]);
        int n = Integer.parseInt(args[1]);
        for (int i = 0; i < n; i++) {
            SimulatedDOM dom = new SimulatedDOM(base + i, 1);
            System.out.println("DOM " + dom.getDOMID() + " on 127.0.0.1:" + (base + i));
        }
        Thread.currentThread().join();
    }
}
