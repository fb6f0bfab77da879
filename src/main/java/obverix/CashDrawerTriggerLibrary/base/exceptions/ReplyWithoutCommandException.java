/*
 * Checked exception with a fixed message for a reply that arrives when no command was sent or
 * after a timeout.
 */
package obverix.CashDrawerTriggerLibrary.base.exceptions;

public class ReplyWithoutCommandException extends Exception {
    public ReplyWithoutCommandException() {
        super(" Didn't send any command but a reply is received! Or, this reply is received after a timeout!");
    }
}
