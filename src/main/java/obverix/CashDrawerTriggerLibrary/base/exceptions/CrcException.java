/*
 * Checked exception that always carries the fixed message "Crc Error".
 */
package obverix.CashDrawerTriggerLibrary.base.exceptions;

public class CrcException extends Exception {
    public CrcException() {
        super("Crc Error");
    }
}
