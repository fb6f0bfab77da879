/*
 * Derives 16-byte AES keys for the device link and runs AES in ECB mode without padding. An
 * instance condenses 16 random bytes with ConvertTools, may splice in two registration bytes, and
 * fills positions 8 to 15 from the earlier bytes; getAESKey then feeds the static Encrypt and
 * Decrypt. getClientKey takes a different path: it parses the station text plus a 12-character
 * serial and appends the CRC-16 of those bytes from getGNetPlusCRC.
 */
package obverix.CashDrawerTriggerLibrary;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GNetPlusKey {
    private final static String TAG = "GNetPlusKey";
    private byte[] RANDOM_KEY;
    /**
     * Null whenever the random input is not 16 bytes long; Encrypt and Decrypt answer such a key
     * with null.
     */
    private byte[] AES_KEY;

    /**
     * GNetPlusKey 建構式
     *
     * @param random 一組亂碼長度為16的 byte[]
     */
    public GNetPlusKey(byte[] random) {
        RANDOM_KEY = random;

        //1 ~ 16 random key
        if (random.length == 16) {
            AES_KEY = new byte[16];
            // The converted bytes are copied to the front of the key, so the conversion must yield
            // at most 16 bytes or arraycopy throws; positions 8 to 15 are overwritten below either
            // way.
            byte[] tempArray = ConvertTools.TwoBytesASCIICombineOne(random);
            System.arraycopy(tempArray, 0, AES_KEY, 0, tempArray.length);

            //9 ~ 16 update
            AES_KEY[8] = (byte) (~(AES_KEY[0]) + (AES_KEY[7]));
            AES_KEY[9] = (byte) (~(AES_KEY[3]) ^ (AES_KEY[4]));
            AES_KEY[10] = (byte) (~(AES_KEY[5]) + (AES_KEY[1]));
            AES_KEY[11] = (byte) (~(AES_KEY[2]) ^ (AES_KEY[6]));
            AES_KEY[12] = (byte) (~(AES_KEY[8]) ^ (AES_KEY[9]));
            AES_KEY[13] = (byte) (~(AES_KEY[10]) + (AES_KEY[11]));
            AES_KEY[14] = (byte) ((AES_KEY[0])
                    ^ ((AES_KEY[1]) + (AES_KEY[2]) + (AES_KEY[3]) + (AES_KEY[4]))
                    ^ ((AES_KEY[5]) + (AES_KEY[6]))
                    ^ (AES_KEY[7]));
            AES_KEY[15] = (byte) ((AES_KEY[8]) + (AES_KEY[9]) + (AES_KEY[10]) + (AES_KEY[11])
                    + (AES_KEY[12]) + (AES_KEY[13]) + (AES_KEY[14]) + 87);
        } else {
            AES_KEY = null;
        }
    }

    /**
     * GNetPlusKey 建構式
     *
     * @param random    一組亂碼長度為16的 byte[]
     * @param registKey 裝置註冊密碼，用於GNetPlus解密上送資料
     */
    public GNetPlusKey(byte[] random, byte[] registKey) {
        RANDOM_KEY = random;
        //1 ~ 16 random key
        if (random.length == 16) {
            AES_KEY = new byte[16];
            byte[] tempArray = ConvertTools.TwoBytesASCIICombineOne(random);
            // Positions 6 and 7 of the condensed random bytes are replaced by the first two
            // registration bytes, so registKey needs at least two bytes; the derivation below
            // matches the one-argument constructor.
            tempArray[6] = registKey[0];
            tempArray[7] = registKey[1];
            System.arraycopy(tempArray, 0, AES_KEY, 0, tempArray.length);

            //9 ~ 16 update
            AES_KEY[8] = (byte) (~(AES_KEY[0]) + (AES_KEY[7]));
            AES_KEY[9] = (byte) (~(AES_KEY[3]) ^ (AES_KEY[4]));
            AES_KEY[10] = (byte) (~(AES_KEY[5]) + (AES_KEY[1]));
            AES_KEY[11] = (byte) (~(AES_KEY[2]) ^ (AES_KEY[6]));
            AES_KEY[12] = (byte) (~(AES_KEY[8]) ^ (AES_KEY[9]));
            AES_KEY[13] = (byte) (~(AES_KEY[10]) + (AES_KEY[11]));
            AES_KEY[14] = (byte) ((AES_KEY[0])
                    ^ ((AES_KEY[1]) + (AES_KEY[2]) + (AES_KEY[3]) + (AES_KEY[4]))
                    ^ ((AES_KEY[5]) + (AES_KEY[6]))
                    ^ (AES_KEY[7]));
            AES_KEY[15] = (byte) ((AES_KEY[8]) + (AES_KEY[9]) + (AES_KEY[10]) + (AES_KEY[11])
                    + (AES_KEY[12]) + (AES_KEY[13]) + (AES_KEY[14]) + 87);
        } else {
            AES_KEY = null;
        }
    }

    public byte[] getRandomKey() {
        return RANDOM_KEY;
    }

    public byte[] getAESKey() {
        return AES_KEY;
    }

    /**
     * Client取得AES KEY
     *
     * @param station            站別
     * @param registrationSerial 裝置註冊密碼
     * @return byte[] AES KEY
     */
    public static byte[] getClientKey(String station, String registrationSerial) {
        byte[] key = new byte[16];

        StringBuilder sb = new StringBuilder();
        sb.append(station);
        StringBuilder stringBuilder = new StringBuilder(registrationSerial);
        byte[] convertSerial;

        // 註冊密碼補足或截斷為12字元
        int length = stringBuilder.length();
        // Pads with 'F' or truncates so the serial is always 12 characters: "1234" becomes
        // "1234FFFFFFFF".
        if (length < 12) {
            for (int i = length; i < 12; i++)
                stringBuilder.append("F");
        } else if (length > 12) {
            stringBuilder.setLength(12);
        }

        // The station text comes first, then the serial; the parsed bytes fill the key from
        // position 0, and positions they do not reach stay zero.
        convertSerial = ConvertTools.HexStringToByteArray(sb.append(stringBuilder).toString());
        int crc16 = getGNetPlusCRC(convertSerial);
        System.arraycopy(convertSerial, 0, key, 0, convertSerial.length);

        // The CRC is stored big-endian in the last two positions, overwriting whatever the parsed
        // bytes put there.
        key[14] = (byte) ((crc16 >> 8) & 0xFF);
        key[15] = (byte) (crc16 & 0xFF);

        return key;
    }

    /**
     * 取得CRC16值
     *
     * @param data 資料
     * @return int crc16
     */
    public static int getGNetPlusCRC(byte[] data) {
        // CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001, the variant commonly
        // called Modbus; each byte is masked to 0..255 before the XOR, and empty input returns
        // 0xFFFF.
        int crc16 = 0x00FFFF;

        for (byte hex : data) {
            crc16 ^= (hex & 0XFF);
            for (int x = 0; x < 8; x++) {
                if ((crc16 & 0x01) == 1) {
                    crc16 >>= 1;
                    crc16 ^= 0xA001;
                } else {
                    crc16 >>= 1;
                }
            }
        }
        return crc16 & 0x00FFFF;
    }

    /**
     * Decrypt
     *
     * @param encryptData 加密資料
     * @param key         AES Key
     * @return 解密資料
     */
    public static byte[] Decrypt(byte[] encryptData, byte[] key) throws Exception {
        // Any failure, including data whose length is not a multiple of 16 under NoPadding, is
        // logged and becomes a null return, so no Exception escapes this method.
        try {
            if (key == null) {
                Log.d(TAG, "Key is null.");
                return null;
            }
            if (key.length != 16) {
                Log.d(TAG, "Key length is not 16.");
                return null;
            }
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); // 建立密碼器
            cipher.init(Cipher.DECRYPT_MODE, sks);
            return cipher.doFinal(encryptData);
        } catch (Exception ex) {
            Log.d(TAG, "ex Exception: " + ex.toString());
        }
        return null;
    }

    /**
     * Encrypt
     *
     * @param srcData 需加密資料
     * @param key     AES Key
     * @return 加密資料
     */
    public static byte[] Encrypt(byte[] srcData, byte[] key) throws Exception {
        // Unlike Decrypt, only a null or wrong-length key gives null here; cipher errors such as
        // input not a multiple of 16 bytes reach the caller.
        if (key == null) {
            Log.d(TAG, "Key is null.");
            return null;
        }
        if (key.length != 16) {
            Log.d(TAG, "Key length is not 16.");
            return null;
        }
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); // 建立密碼器
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        return cipher.doFinal(srcData);
    }
}
