package obverix.CashDrawerTriggerLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GNet framing, checksums and the reassembly of received frames. */
public class GNetPackageTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void bothPackagesBuildTheSameFramesAndChecksums() {
        // 'C' + "02,3C" sums to 0x147: the checksum is its low byte as two hex digits
        assertEquals("\u0002C02,3C47\r", text(new GNetPackage('C', "02,3C", true).toBytes()));
        assertEquals("\u0002C02,3C47\r", text(new obverix.CashDrawerTriggerLibrary.base.command.GNetPackage('C', "02,3C", true).toBytes()));
        assertEquals("\u0002A172\r", text(new GNetPackage('A', "1", true).toBytes()));
        assertEquals("\u0002D\r", text(new obverix.CashDrawerTriggerLibrary.base.command.GNetPackage('D', null, false).toBytes()));
    }

    @Test
    public void receivedChecksumIsCheckedOnce() {
        GNetPackage good = new GNetPackage(bytes("\u0002C02,3C47\r"), 0, 10);
        assertTrue(good.doGNetCheck());
        assertFalse(good.isCheckError());
        assertEquals("C02,3C", good.getStringData());
        assertFalse(good.doGNetCheck());

        GNetPackage bad = new GNetPackage(bytes("\u0002C02,3C48\r"), 0, 10);
        assertFalse(bad.doGNetCheck());
        assertTrue(bad.isCheckError());
    }

    @Test
    public void acknowledgementsAndEventsAreTold() {
        GNetPackage ack = new GNetPackage(bytes("\u0002AXYZ\r"), 0, 6);
        assertTrue(ack.isACK() && !ack.isNAK() && !ack.isEvent());
        assertEquals("AXYZ", text(ack.getParameters()));
        GNetPackage nak = new GNetPackage(bytes("\u0002N02\r"), 0, 5);
        assertTrue(nak.isNAK() && !nak.isEvent());
        GNetPackage event = new GNetPackage(bytes("\u0002*c01\r"), 0, 6);
        assertTrue(event.isEvent());
        assertEquals('*', event.getCode());
    }

    @Test
    public void stringAndIntegerDataLeaveOutTheFraming() {
        assertEquals("1234", new obverix.CashDrawerTriggerLibrary.base.command.GNetPackage(bytes("\u0002A1234\r"), 0, 7).getStringData());
        assertEquals(0x1F, new GNetPackage('A', "1F", true).getIntegerData());
        assertEquals(0x0180, new GNetPackage((byte) 0x01, (byte) GNetPackage.GNETPLUS_CODE_ACK, new byte[]{0x01, (byte) 0x80}).getIntegerData());
        assertEquals(0x12, new GNetPackage((byte) 0x01, (byte) GNetPackage.GNETPLUS_CODE_EVENT, new byte[]{0x63, 0x12}).getIntegerData());
    }

    @Test
    public void appendDataReassemblesSplitFramesAndDropsNoise() {
        List<String> frames = new ArrayList<>();
        GNetPackage stream = new GNetPackage(0x106, p -> frames.add(text(p.getParameters())));
        stream.appendData(bytes("xy\u0002A1"));
        stream.appendData(bytes("23\r\u0002A4\r"));
        stream.appendData(bytes("z\u0002A5\r"));
        assertEquals(List.of("A123", "A4", "A5"), frames);
    }

    @Test
    public void appendDataDropsAPartialFrameAfterAGap() throws InterruptedException {
        List<String> frames = new ArrayList<>();
        GNetPackage stream = new GNetPackage(0x106, p -> frames.add(text(p.getParameters())));
        stream.appendData(bytes("\u0002A1"));
        Thread.sleep(150);
        stream.appendData(bytes("23\r"));
        assertTrue(frames.isEmpty());
        stream.appendData(bytes("\u0002A9\r"));
        assertEquals(List.of("A9"), frames);
    }

    @Test
    public void gnetPlusFramesCarryACrc() {
        byte[] frame = new GNetPackage((byte) 0x01, (byte) GNetPackage.GNETPLUS_CODE_EVENT, new byte[]{0x63, 0x01}).toBytes();
        List<GNetPackage> received = new ArrayList<>();
        GNetPackage stream = new GNetPackage(0, received::add);
        stream.appendData(frame);
        frame[frame.length - 1] ^= 0x01;
        stream.appendData(frame);
        assertEquals(2, received.size());
        assertTrue(received.get(0).isGNetPlusPackage() && received.get(0).isEvent());
        assertFalse(received.get(0).isCheckError());
        assertEquals(0x63, received.get(0).getEventID());
        assertTrue(received.get(1).isCheckError());
    }

    @Test
    public void gnetPlusFrameWith128DataBytesOrMoreComesWhole() {
        byte[] data = new byte[130];
        Arrays.fill(data, (byte) 0x41);
        List<GNetPackage> received = new ArrayList<>();
        new GNetPackage(0, received::add).appendData(new GNetPackage((byte) 0x01, (byte) GNetPackage.GNETPLUS_CODE_ACK, data).toBytes());
        assertEquals(1, received.size());
        assertFalse(received.get(0).isCheckError());
        assertArrayEquals(data, received.get(0).getBytesData());
    }
}
