/*
 * Reads the terminal's SDK version through the accessory manager and compares it part by part with
 * a required minimum. It throws IllegalStateException when the version is absent or older, and
 * both public entry points run the same check.
 */
package com.tormerix.utils;

import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * Checks that the terminal's SDK (as its accessory service reports it) is at least the version
 * the app was written against. A version reads "major.minor.build_date", as in "2.1.36_20171110";
 * its numbers are compared in turn.
 */
public class AppTools {

    /** For terminals before Android 5.1 (the 2.0 SDK line). Throws when the SDK is older. */
    public static void validateSdkVersion(String minVersion) {
        check(PosAccessoryManager.getDefault().getSdkVersion(), minVersion);
    }

    /** For Android 5.1 and later (the 2.1 SDK line): the same check. */
    public static void validateSdkVersionL(String minVersion) {
        check(PosAccessoryManager.getDefault().getSdkVersion(), minVersion);
    }

    private static void check(String sdkVersion, String minVersion) {
        if (sdkVersion == null) {
            throw new IllegalStateException("The terminal does not report its SDK version");
        }
        long[] have = parse(sdkVersion);
        long[] need = parse(minVersion);
        // Walks the required parts only: a missing installed part counts as 0, and extra installed
        // parts are ignored. The first unequal part decides. With 2.1.36_20171110 installed and
        // 2.1.40 required, part 2 compares 36 with 40 and throws, while all-equal parts pass.
        for (int i = 0; i < need.length; i++) {
            long part = i < have.length ? have[i] : 0;
            if (part != need[i]) {
                if (part < need[i]) {
                    throw new IllegalStateException("SDK " + sdkVersion + " is older than " + minVersion);
                }
                return;
            }
        }
    }

    /** Splits at dots and underscores; each part gives its digits ("V2" is 2). */
    private static long[] parse(String version) {
        String[] parts = version.trim().split("[._]");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part with no digits, such as the empty part between two separators in a row,
            // leaves nothing to parse, and Long.parseLong throws NumberFormatException.
            numbers[i] = Long.parseLong(parts[i].replaceAll("\\D", ""));
        }
        return numbers;
    }
}
