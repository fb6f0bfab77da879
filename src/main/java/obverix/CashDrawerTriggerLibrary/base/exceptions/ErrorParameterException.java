/*
 * Checked exception whose message is the given text with "Unsupported Parameter: " in front.
 */
package obverix.CashDrawerTriggerLibrary.base.exceptions;

/**
 * Error Parameter Exception
 */

public class ErrorParameterException extends Exception {
    public ErrorParameterException(String message) {
        super("Unsupported Parameter: " + message);
    }
}
