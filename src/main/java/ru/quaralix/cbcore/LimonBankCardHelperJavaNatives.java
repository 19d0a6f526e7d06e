/*
 * Declares the native callback through which operation results reach native code.
 */
package ru.quaralix.cbcore;

class LimonBankCardHelperJavaNatives {

    public static native void sendOperationResult(String opName, String emessage, String message, String isError);
}
