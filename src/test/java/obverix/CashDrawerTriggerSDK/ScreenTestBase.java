package obverix.CashDrawerTriggerSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obverix.stubs.AppHost;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives Main2Activity through AppHost, the stand-in host, and reads the result pane line by line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected AppHost host;
    private int m_seen;

    protected AppHost start() {
        host = AppHost.start();
        return host;
    }

    /** The next line written to the result pane, waiting for it. */
    protected String next() {
        assertTrue("no new result line after " + host.results(), host.waitUntil(() -> host.results().size() > m_seen));
        m_seen++;
        return host.results().get(host.results().size() - m_seen);
    }

    /** Scans, picks the device and waits for its link to be ready. */
    protected void connect(String name) {
        host.press("Scan");
        host.pick(name);
        assertTrue(next().endsWith("\tCONNECTED"));
        assertTrue(next().endsWith("\tNotification enabled"));
    }

    /** Press a button and return the line it writes. */
    protected String press(String button) {
        host.press(button);
        return next();
    }

    /** Connects to the DT205 stand-in, binds the PIN and logs in with it. */
    protected void loginDt205(String pin) {
        connect("DT205");
        bindAndLoginDt205(pin);
    }

    /** On Login A of a connected DT205 on its default key: binds the PIN and logs in with it. */
    protected void bindAndLoginDt205(String pin) {
        assertEquals("Device Name: DT205, State: Logout and using default key", press("Polling"));
        host.type("etPinA", pin);
        assertEquals("Binding is executed successful.", press("Binding"));
        assertEquals("Device Name: DT205, State: Logout", press("Polling"));
        assertEquals("Login is executed successful.", press("Login"));
    }

    protected void loginDt305(String password) {
        connect("DT305");
        host.type("etPinA", password);
        assertEquals("SetDT305Password is executed successful.", press("SetPassword"));
        assertEquals("DT305Login is executed successful.", press("Login"));
    }
}
