package com.pos.sdk;

/**
 * Build-wide settings of the SDK.
 */
public class PosConstants {
    /** Turns on the debug log of the managers. */
    public static final boolean DEBUG = true;

    /** Version of this SDK client. */
    public static final String SDK_VERSION = "1.0";
}
