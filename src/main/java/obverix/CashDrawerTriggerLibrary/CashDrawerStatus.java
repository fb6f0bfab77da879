/*
 * Three status values, one of them for a drawer without a sensor to read.
 */
package obverix.CashDrawerTriggerLibrary;

public enum CashDrawerStatus {
    Close, Open, WithoutSensor
}
