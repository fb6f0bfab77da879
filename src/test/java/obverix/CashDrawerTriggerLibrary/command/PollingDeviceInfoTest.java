/*
 * Builds PollingDeviceInfo directly from reply bytes. It reads the name before the first comma,
 * maps a state digit to a label, and turns the 16 characters after the state into a GNetPlusKey.
 */
package obverix.CashDrawerTriggerLibrary.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obverix.CashDrawerTriggerLibrary.GNetPlusKey;

import org.junit.Test;

/** The polling reply: 'A' + name, state, 16 characters of key. */
public class PollingDeviceInfoTest {

    private static PollingDeviceCommand.PollingDeviceInfo parse(String reply) {
        return new PollingDeviceCommand.PollingDeviceInfo(reply.getBytes());
    }

    @Test
    public void nameStateAndKeyAreRead() {
        PollingDeviceCommand.PollingDeviceInfo info = parse("ADT205,2,0123456789ABCDEF");
        assertEquals("DT205", info.mProductName);
        assertEquals("Logout and using default key", info.mLoginState);
        // The keys are compared by their derived AES keys, because the key objects themselves are
        // not compared.
        assertArrayEquals(new GNetPlusKey("0123456789ABCDEF".getBytes()).getAESKey(), info.mKey.getAESKey());
        assertEquals("Logout", parse("ADT205,0,0123456789ABCDEF").mLoginState);
        assertEquals("Login", parse("ADT205,1,0123456789ABCDEF").mLoginState);
        // State 7 has no label, so it gives an empty string.
        assertEquals("", parse("ADT205,7,0123456789ABCDEF").mLoginState);
    }

    @Test
    public void aReplyWithoutRoomForTheKeyLeavesEverythingUnset() {
        // With one key character missing, no field is set at all, not even the name.
        PollingDeviceCommand.PollingDeviceInfo info = parse("ADT205,2,0123456789ABCDE");
        assertNull(info.mProductName);
        assertNull(info.mKey);
    }
}
