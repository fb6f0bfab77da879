package obverix.CashDrawerTriggerLibrary.base.tools;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * GLog Tool: This tool is for showing a formatized log in command.<br>
 * <br>
 * Samples:<br>
 * <code>GLog.v(TAG, "output string. " + variable)</code><br>
 * <code>GLog.v(TAG, "show data: ", bytesArray)</code><br>
 */

public class GLog {
    /**
     * Returns the given data without logging it.
     *
     * @param tag  The tag is used in Log tool.
     * @param data You can use it to show a custom of data.
     * @return The given data.
     */
    public static String d(String tag, String data) {
        // Only e and w reach android Log. The d, v and i methods either return text or do nothing.
        return data;
    }

    public static void d(Object object, String data) {
        d(object.getClass().getName(), data);
    }

    /**
     * Formats data like [001] 0A 0B ... without logging it.
     * Notice that the number in the head of bracket is applied
     * to show the length of data.
     *
     * @param tag       The tag is used in Log tool.
     * @param message   You can use it to show a custom of message.
     * @param byteArray You can use it to show a custom of data.
     * @return Auto format string.
     */
    public static String d(String tag, String message, byte[] byteArray) {
        return message + "[" + getLength(byteArray) + "] " + GTool.bytesToHexString(byteArray, " ");
    }

    /**
     * Logs an error with a format like [001] 0A 0B ...
     * Notice that the number in the head of bracket is applied
     * to show the length of data.
     *
     * @param tag       The tag is used in Log tool.
     * @param message   You can use it to show a custom of message.
     * @param byteArray You can use it to show a custom of data.
     */
    public static void e(String tag, String message, byte[] byteArray) {
        Log.e(tag, message + "[" + getLength(byteArray) + "] " + GTool.bytesToHexString(byteArray, " "));
    }

    /**
     * Logs an error message.
     *
     * @param tag  The tag is used in Log tool.
     * @param data You can use it to show a custom of data.
     */
    public static void e(String tag, String data) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.e(tag, String.valueOf(data));
    }

    /**
     * Logs an error message with a throwable.
     *
     * @param tag       The tag is used in Log tool.
     * @param data      You can use it to show a custom of data.
     * @param throwable You can use it to show a custom of throwable.
     */
    public static void e(String tag, String data, Throwable throwable) {
        Log.e(tag, String.valueOf(data), throwable);
    }

    /**
     * Appends a line to a log file in the external storage.
     *
     * @param data The output data of log.
     */
    private static void writeFile(String data) {
        try {
            // mkdir creates only the last folder, so its parent must already exist. Each call
            // opens the file in append mode and closes it again, and any exception is ignored.
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + STORAGE_PATH);
            if (!directory.exists()) {
                directory.mkdir();
            }
            FileOutputStream outputStream = new FileOutputStream(directory.getAbsolutePath() + FILE_NAME, true);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(data + "\n");
            writer.close();
            outputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the given data without logging it.
     *
     * @param tag  The tag is used in Log tool.
     * @param data You can use it to show a custom of data.
     * @return The given data.
     */
    public static String v(String tag, String data) {
        return data;
    }

    /**
     * Formats data like [001] 0A 0B ... without logging it.
     * Notice that the number in the head of bracket is applied
     * to show the length of data.
     *
     * @param tag       The tag is used in Log tool.
     * @param message   You can use it to show a custom of message.
     * @param byteArray You can use it to show a custom of data.
     * @return Auto format string.
     */
    public static String v(String tag, String message, byte[] byteArray) {
        return message + "[" + getLength(byteArray) + "] " + GTool.bytesToHexString(byteArray, " ");
    }

    /**
     * Does nothing.
     *
     * @param tag       The tag is used in Log tool.
     * @param data      You can use it to show a custom of data.
     * @param throwable You can use it to show a custom of throwable.
     */
    public static void v(String tag, String data, Throwable throwable) {
    }

    /**
     * Does nothing.
     *
     * @param tag  The tag is used in Log tool.
     * @param data You can use it to show a custom of data.
     */
    public static void i(String tag, String data) {
    }

    /**
     * Does nothing.
     *
     * @param tag       The tag is used in Log tool.
     * @param data      You can use it to show a custom of data.
     * @param throwable You can use it to show a custom of throwable.
     */
    public static void i(String tag, String data, Throwable throwable) {
    }

    /**
     * Logs a warning message.
     *
     * @param tag  The tag is used in Log tool.
     * @param data You can use it to show a custom of data.
     */
    public static void w(String tag, String data) {
        Log.w(tag, String.valueOf(data));
    }

    /**
     * Logs a warning message with a throwable.
     *
     * @param tag       The tag is used in Log tool.
     * @param data      You can use it to show a custom of data.
     * @param throwable You can use it to show a custom of throwable.
     */
    public static void w(String tag, String data, Throwable throwable) {
        Log.w(tag, String.valueOf(data), throwable);
    }

    /**
     * Does nothing.
     *
     * @param tag       The tag is used in Log tool.
     * @param exception You can use it to show a custom of data.
     * @param throwable You can use it to show a custom of throwable.
     */
    public static void d(String tag, String exception, Throwable throwable) {
    }

    /**
     * Pads the length to three digits: 7 bytes gives "007" and 42 gives "042". Lengths of 100 or
     * more are left as they are. A null array gives null, which the callers print as "null".
     */
    private static String getLength(byte[] byteArray) {
        String lengthStr = null;
        if (byteArray != null) {
            lengthStr = String.valueOf(byteArray.length);
            if (byteArray.length < 10) {
                lengthStr = "00" + lengthStr;
            } else if (byteArray.length < 100) {
                lengthStr = "0" + lengthStr;
            }
        }
        return lengthStr;
    }

    private static final boolean IS_DEBUG_BUILD_TYPE = false;
    private static final String STORAGE_PATH = "/obverix.CashDrawerTriggerLibrary./";
    /**
     * The date is read once, when the class loads, so the file name stays the same for the life of
     * the process.
     */
    private static String currentDate = GTool.getCurrentDate();
    private static final String FILE_NAME = "/" + currentDate + ".txt";
}
