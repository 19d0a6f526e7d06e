/*
 * Stand-in for the terminal SDK's printer state record, which PosPrinter.getPrintStateInfo fills
 * from the printer.
 */
package com.pos.sdk.printer;

public class PosPrintStateInfo {
    /** PosPrinter.STATE_READY or PosPrinter.STATE_PRINTING. */
    public int mState;
}
