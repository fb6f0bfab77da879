/*
 * Runs command objects under Robolectric with no device. Replies are fed as raw payloads (code
 * letter plus data, without STX or CR) into parseNakReply or parseAckReply. The listeners that
 * watch installs copy the failure result, message or success value into fields. The timeout test
 * calls toBytes and then advances the main looper to see whether the reply timer fires.
 */
package obverix.CashDrawerTriggerLibrary.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import obverix.CashDrawerTriggerLibrary.CashDrawerStatus;
import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.command.GetCashDrawerStatusCommand;
import obverix.CashDrawerTriggerLibrary.command.GetFirmwareVersionCommand;
import obverix.CashDrawerTriggerLibrary.command.GetUsageStatisticCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** How a command turns an ACK, a NAK or no reply into its result. */
@RunWith(RobolectricTestRunner.class)
public class CommandRepliesTest {
    /**
     * These hold whatever the last watched command reported. watch never clears them, so the
     * timeout test resets m_error by hand before reusing it.
     */
    private GNetEnums.Result m_error;
    private String m_message;
    private Object m_value;

    /**
     * Adds both listeners and returns the same command, so a parse call can be chained onto it.
     */
    private <T> GNetCommand<T> watch(GNetCommand<T> command) {
        command.addOnFailureListener((error, message) -> {
            m_error = error;
            m_message = message;
        });
        command.addOnSuccessListener(value -> m_value = value);
        return command;
    }

    @Test
    public void nakCodesBecomeResultNames() {
        // The two hex digits after 'N' pick the Result. Here 02 gives PASSWORD_ERROR, and the
        // message is the enum name.
        watch(new GetCashDrawerStatusCommand()).parseNakReply("N02".getBytes());
        assertEquals(GNetEnums.Result.PASSWORD_ERROR, m_error);
        assertEquals("PASSWORD_ERROR", m_message);
        watch(new GetCashDrawerStatusCommand()).parseNakReply("N0A".getBytes());
        assertEquals(GNetEnums.Result.ILLEGAL_OPERATE, m_error);
        // 0x42 matches no known code, so the result falls back to UNDEFINE.
        watch(new GetCashDrawerStatusCommand()).parseNakReply("N42".getBytes());
        assertEquals(GNetEnums.Result.UNDEFINE, m_error);
    }

    @Test
    public void noReplyWithinFiveSecondsIsATimeoutAndAReplyCancelsIt() {
        GNetCommand<CashDrawerStatus> command = watch(new GetCashDrawerStatusCommand());
        // After toBytes the timer runs on the main looper, and that looper only moves when the
        // test idles it.
        command.toBytes();
        // 4900 ms is still inside the window. The next 100 ms reaches exactly 5000 ms, and the
        // timeout fires.
        shadowMainLooper().idleFor(Duration.ofMillis(4900));
        assertNull(m_error);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(GNetEnums.Result.ERR_REPLY_TIMEOUT, m_error);
        assertEquals("The device didn't reply command in a period", m_message);

        m_error = null;
        command = watch(new GetCashDrawerStatusCommand());
        command.toBytes();
        // Status data "c1" reads as Open, and the ACK cancels the timer, so ten idle seconds later
        // no timeout has been reported.
        command.parseAckReply("Ac1".getBytes());
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertNull(m_error);
        assertEquals(CashDrawerStatus.Open, m_value);
    }

    @Test
    public void anAckThatCannotBeReadIsAnInvalidParameter() {
        // 7 is not a status the command knows. The message shows the whole reply in hex: 'A' is
        // 41, 'c' is 63 and '7' is 37, which gives 416337.
        watch(new GetCashDrawerStatusCommand()).parseAckReply("Ac7".getBytes());
        assertEquals(GNetEnums.Result.ERR_REPLY_INVALID_PARAMETER, m_error);
        assertEquals("Unsupported Parameter: Cash Drawer Status: 416337", m_message);
    }

    @Test
    public void ackDataIsParsed() {
        // "0012" is read as hex, and 0x12 is 18.
        watch(new GetUsageStatisticCommand()).parseAckReply("A0012".getBytes());
        assertEquals(18, m_value);
        // The firmware reply is split at its space into hardware info and firmware info.
        watch(new GetFirmwareVersionCommand()).parseAckReply("ADT205 V1.06".getBytes());
        assertEquals("DT205", ((GetFirmwareVersionCommand.FirmwareVersion) m_value).mHardwareInfo);
        assertEquals("V1.06", ((GetFirmwareVersionCommand.FirmwareVersion) m_value).mFirmwareInfo);
    }
}
