package icecube.daq.stf.stfapp;

/**
 * One outcome of a tester: a test on a DOM, or the DOM's overall result.
 */
public class TestEvent {
    private String dom;
    private String test;
    private boolean result;
    private String serial;
    private String testOutput;

    /**
     * @param dom the DOM ID
     * @param test the test's modified name
     * @param result true if the test passed
     * @param serial the DOM's serial at the time
     * @param testOutput the result XML
     */
    public TestEvent(String dom, String test, boolean result, String serial,
                     String testOutput) {
        this.dom = dom;
        this.test = test;
        this.result = result;
        this.serial = serial;
        this.testOutput = testOutput;
    }

    public String getDOM() {
        return dom;
    }

    public String getTest() {
        return test;
    }

    public boolean getResult() {
        return result;
    }

    public String getSerial() {
        return serial;
    }

    public String getTestOutput() {
        return testOutput;
    }
}
