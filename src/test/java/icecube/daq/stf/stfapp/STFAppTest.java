/*
 * Covers two STFApp setup paths. One is loading test files from nested folders where two files
 * share a name. The other is reading DOM names from a domcal database whose connection settings
 * STFApp finds in .domcal.properties under user.home. The second test needs a live MySQL-protocol
 * server and resets its own row before use.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class STFAppTest {

    @Test
    public void testFilesOfOneNameInTwoFoldersAreBothLoaded() throws Exception {
        File dir = Files.createTempDirectory("stf").toFile();
        Fixtures.write(new File(dir, "a/check.xml"), "adc_scan", "<channel>1</channel>");
        // Same file name in sibling folders, but with different test tags, so the two loaded tests
        // can be told apart.
        Fixtures.write(new File(dir, "b/check.xml"), "dac_scan", "<channel>2</channel>");
        STFApp app = new STFApp();
        app.loadTestFiles(dir.getPath());
        // The second file loaded gets "(2)" added to its name.
        assertEquals(Arrays.asList(new String[] {"check.xml", "check.xml(2)"}),
                     Fixtures.list(app.getTests()));
        // Compared as sets, so either folder may own the plain name as long as both tags are
        // found.
        assertEquals(new HashSet(Arrays.asList(new String[] {"adc_scan", "dac_scan"})),
                     new HashSet(Arrays.asList(new String[] {app.getRealName("check.xml"),
                                                             app.getRealName("check.xml(2)")})));
    }

    /**
     * Needs the MariaDB or MySQL server that .ci/run starts, with the database fat and the user
     * stf (password stf) on 127.0.0.1.
     */
    @Test
    public void domNamesFromTheDomcalDatabaseFollowTheSerial() throws Exception {
        String dom = Fixtures.id(Fixtures.doms(47500, 1), 0);
        String url = "jdbc:mysql://127.0.0.1:3306/fat";
        Connection db = DriverManager.getConnection(url, "stf", "stf");
        db.createStatement().execute("create table if not exists doms (mbid varchar(12), name varchar(32))");
        // Deleting before inserting leaves exactly one row for this DOM, however often the test
        // runs.
        PreparedStatement delete = db.prepareStatement("delete from doms where mbid=?");
        delete.setString(1, dom);
        delete.execute();
        PreparedStatement insert = db.prepareStatement("insert into doms (mbid, name) values (?, ?)");
        insert.setString(1, dom);
        insert.setString(2, "Polaris");
        insert.execute();
        db.close();

        File home = Files.createTempDirectory("home").toFile();
        FileWriter props = new FileWriter(new File(home, ".domcal.properties"));
        props.write("icecube.daq.domcal.db.url=" + url + "\nicecube.daq.domcal.db.user=stf\n" +
                    "icecube.daq.domcal.db.passwd=stf\n");
        props.close();
        String userHome = System.getProperty("user.home");
        // Only the STFApp constructor sees the temporary home; the finally restores user.home even
        // if the constructor throws.
        System.setProperty("user.home", home.getPath());
        STFApp app;
        try {
            app = new STFApp();
        } finally {
            System.setProperty("user.home", userHome);
        }
        app.connect("127.0.0.1", 47500, 1, STFApp.EVEN_AND_ODD);
        // The serial joins the tag serial recorded by Fixtures.doms ("MB-47500") with the name
        // from the database.
        assertEquals("MB-47500 Polaris", app.getSerial(dom));
        app.close();
    }
}
