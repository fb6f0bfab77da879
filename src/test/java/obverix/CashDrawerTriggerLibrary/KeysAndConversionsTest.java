package obverix.CashDrawerTriggerLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;
import obverix.CashDrawerTriggerLibrary.base.tools.GTool;

import org.junit.Test;

/** GNetPlusKey's key derivation and CRC, and ConvertTools' and GTool's conversions. */
public class KeysAndConversionsTest {

    @Test
    public void crcIsTheReflectedCrc16() {
        assertEquals(0x4B37, GNetPlusKey.getGNetPlusCRC("123456789".getBytes()));
    }

    @Test
    public void aesKeyIsDerivedFromTheRandomKey() throws Exception {
        byte[] key = new GNetPlusKey("0123456789ABCDEF".getBytes()).getAESKey();
        assertEquals("0123456789ABCDEFED11777703FFCE13", ConvertTools.byteArrayToHexString(key, ""));
        byte[] withRegistKey = new GNetPlusKey("0123456789ABCDEF".getBytes(), new byte[]{0x12, 0x34}).getAESKey();
        assertEquals("0123456789AB1234321177A8DC30D095", ConvertTools.byteArrayToHexString(withRegistKey, ""));
        assertNull(new GNetPlusKey("0123".getBytes()).getAESKey());
        byte[] data = "sixteen bytes!!!".getBytes();
        assertArrayEquals(data, GNetPlusKey.Decrypt(GNetPlusKey.Encrypt(data, key), key));
    }

    @Test
    public void clientKeyPadsOrCutsThePinToTwelveAndEndsWithItsCrc() {
        byte[] key = GNetPlusKey.getClientKey("5E1F2A3B4C5D6E7F", "1234");
        assertEquals("5E1F2A3B4C5D6E7F1234FFFFFFFFBA41", ConvertTools.byteArrayToHexString(key, ""));
        byte[] cut = GNetPlusKey.getClientKey("5E1F2A3B4C5D6E7F", "1234567890ABCD");
        assertEquals("5E1F2A3B4C5D6E7F1234567890AB", ConvertTools.byteArrayToHexString(cut, "").substring(0, 28));
    }

    @Test
    public void convertToolsConversions() {
        assertEquals("0A B0", ConvertTools.byteArrayToHexString(new byte[]{0x0A, (byte) 0xB0}, " "));
        assertEquals("", ConvertTools.byteArrayToHexString(null, ""));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, ConvertTools.HexStringToByteArray("ABC"));
        assertArrayEquals(new byte[]{0x3F, 0x3F}, ConvertTools.TwoBytesASCIICombineOne("3F3".getBytes()));
        assertEquals(0x1F, ConvertTools.BytesASCIItoInteger("1F".getBytes()));
        assertArrayEquals(new byte[]{'A', 0x02}, ConvertTools.stringToASCII("A\u0002"));
    }

    @Test
    public void gtoolRefusesAHexStringWithANonHexChar() {
        assertThrows(ErrorParameterException.class, () -> GTool.hexStringToByteArray("1G"));
        assertThrows(ErrorParameterException.class, () -> GTool.hexStringToByteArray("Z1"));
    }
}
