package icecube.daq.stf.stfapp;

import icecube.daq.db.stftest.ProductUtil;
import icecube.daq.db.stftest.STFRun;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sim.SimulatedDOM;

/**
 * Test files, simulated DOMs with their serials on record, and runs of the program itself.
 */
class Fixtures {

    /**
     * A folder with pass.xml (inputs in range) and fail.xml (an input out of range).
     */
    static File testFolder() throws Exception {
        File dir = Files.createTempDirectory("stf").toFile();
        write(new File(dir, "pass.xml"), "pedestal_scan", "<atwd_chip>0</atwd_chip><level>850</level>");
        write(new File(dir, "fail.xml"), "pulser_amplitude", "<pulser_dac>5000</pulser_dac>");
        return dir;
    }

    static void write(File file, String tag, String parameters) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write("<?xml version=\"1.0\"?>\n<stf:setup xmlns:stf=\"urn:stf:test\"><" + tag +
                  "><parameters>" + parameters + "</parameters></" + tag + "></stf:setup>\n");
        out.close();
    }

    /**
     * Simulated DOMs in configboot on ports base to base+n-1, with mainboard serials on record
     * so that no serial dialog opens.
     */
    static List doms(int base, int n) throws Exception {
        List doms = new ArrayList();
        ProductUtil products = new ProductUtil(new STFRun());
        for (int i = 0; i < n; i++) {
            SimulatedDOM dom = new SimulatedDOM(base + i, 1);
            products.addMainboard(dom.getDOMID(), "MB-" + (base + i));
            doms.add(dom);
        }
        return doms;
    }

    static String id(List doms, int i) {
        return ((SimulatedDOM)doms.get(i)).getDOMID();
    }

    static List list(Iterator it) {
        List out = new ArrayList();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    /**
     * Runs STF with these arguments in a JVM of its own and returns its exit status.
     */
    static int runSTF(String... args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("icecube.daq.stf.STF");
        for (int i = 0; i < args.length; i++) command.add(args[i]);
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File("stf-" + args.length + ".log")).start();
        if (!p.waitFor(180, TimeUnit.SECONDS)) p.destroyForcibly();
        return p.waitFor();
    }

    /**
     * The files that this JVM holds open whose paths contain part.
     */
    static List openFiles(String part) throws Exception {
        List out = new ArrayList();
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < fds.length; i++) {
            try {
                String target = Files.readSymbolicLink(fds[i].toPath()).toString();
                if (target.contains(part)) out.add(target);
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return out;
    }

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()));
    }
}
