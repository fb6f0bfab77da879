package obverix.CashDrawerTriggerLibrary.base.tools;

import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GTool {
    private static final String TAG = GTool.class.getSimpleName();

    /**
     * Convert a byteArray to hexString.
     * @param byteArray Byte array for the conversion.
     * @return String
     */
    public static String bytesToHexString(byte[] byteArray) {
        return bytesToHexString(byteArray, "");
    }

    /**
     * Convert a byteArray to hexString.
     * @param byteArray Byte array for the conversion.
     * @param separater separater between two bytes
     * @return String
     */
    public static String bytesToHexString(byte[] byteArray, String separater) {
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        StringBuilder hexString = new StringBuilder();
        // A null array gives an empty string.
        int length = byteArray != null ? byteArray.length : 0;
        for (int j = 0; j < length; j++) {
            // Masking turns a negative byte into 0..255 so both table lookups stay in range; for
            // example, -1 gives "FF".
            int v = byteArray[j] & 0xFF;
            // No separator goes before the first byte. A null separator joins the digits with
            // nothing between them.
            if(j > 0 && separater != null) hexString.append(separater);
            hexString.append(HEX_ARRAY[v >>> 4]);
            hexString.append(HEX_ARRAY[v & 0x0F]);
        }
        return hexString.toString();
    }

    /**
     * Convert a hexString to byteArray.
     * @param data HexString for the conversion.
     * @return Byte array.
     */
    public static byte[] hexStringToByteArray(String data)
            throws ErrorParameterException {
        //Confirm the length 0.
        int length = data.length();
        if (length == 0) {
            throw new ErrorParameterException("Wrong Length! The length of data shouldn't be zero.");
        }
        //Confirm the length is even.
        if (length % 2 == 1) {
            throw new ErrorParameterException("Wrong Length! The length of data should be even.");
        }
        //Convert hexString to byteArray
        byte[] byteArray = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(data.charAt(i), 16);
            int low = Character.digit(data.charAt(i + 1), 16);
            if(high < 0 || low < 0) {
                throw new ErrorParameterException("Wrong Characteristic! All of the char in the data should between 0 to F.");
            }
            // Each pair of chars makes one byte, high digit first; for example, "1F" gives 0x1F.
            byteArray[i / 2] = (byte) ((high << 4) + low);
        }
        GLog.v(TAG, "hexStringToByteArray", byteArray);
        return byteArray;
    }

    /**
     * Convert a byteArray to long.
     * @param byteArray Byte array for the conversion.
     * @return long
     */
    public static long byteArrayToLong(byte[] byteArray) {
        long result = 0;
        int length = byteArray.length;
        for (int i = 0; i < length; i++) {
            // Big-endian: the first byte is the most significant, so {0x01, 0x02} gives 258. With
            // more than 8 bytes, the earliest bytes are shifted out.
            result = (result << 8) + (byteArray[i] & 0xFF);
        }
        return result;
    }

    /**
     * Convert a long to byteArray.
     * @param longType long for the conversion.
     * @return byteArray
     */
    public static byte[] longToByteArray(Long longType) {
        // Always 8 bytes, big-endian, which matches byteArrayToLong for 8-byte input. A null
        // argument throws when it is unboxed.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(longType);
        return buffer.array();
    }

    public static int byteArrayToInt(byte[] byteArray) {
        int result = 0;
        int length = byteArray.length;
        for (int i = 0; i < length; i++) {
            // With more than 4 bytes, the earliest bytes are shifted out of the int.
            result = (result << 8) + (byteArray[i] & 0xFF);
        }
        return result;
    }

    public static boolean isDigital(String data) {
        // Only ASCII digits match, and an empty string gives false.
        return data.matches("[0-9]+");
    }

    public static void checkRange(int length, int data, String parameterName) throws ErrorParameterException {
        if (data < 0 || data >= Math.pow(256, length)) {
            throw new ErrorParameterException(parameterName + " " + data + ". Range: 0~" + 255 * length);
        }
    }


    static String getCurrentDate() {
        Date date = Calendar.getInstance().getTime();
        // Uses the default locale's date format, so the text depends on the device settings.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        return dateFormat.format(date);
    }

}
