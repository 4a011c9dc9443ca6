package icecube.daq.stf.stfapp;

/**
 * A loaded test file: its tag, the unique name it is shown and looked up by, and its path.
 */
public class STFTest implements Comparable {
    private String name;
    private String modifiedName;
    private String path;

    public STFTest(String name, String modifiedName, String path) {
        this.name = name;
        this.modifiedName = modifiedName;
        this.path = path;
    }

    /**
     * The test's tag, as the result XML names it.
     */
    public String getName() {
        return name;
    }

    public String getModifiedName() {
        return modifiedName;
    }

    public String getPath() {
        return path;
    }

    /**
     * Ordered by modified name, which is unique among loaded tests.
     */
    public int compareTo(Object o) {
        return modifiedName.compareTo(((STFTest)o).getModifiedName());
    }
}
