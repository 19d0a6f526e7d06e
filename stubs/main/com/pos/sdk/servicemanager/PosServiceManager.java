/*
 * Stand-in for the terminal SDK's service manager, which reports what the terminal's system
 * services can do. This terminal has two secure processors (SP): the handheld's and the one in
 * its base that drives the cashbox, and its services call back every registered client.
 */
package com.pos.sdk.servicemanager;

public class PosServiceManager {
    private static final PosServiceManager sInstance = new PosServiceManager();

    private static final int NUMBER_OF_SP = 2;

    public static PosServiceManager getDefault() {
        return sInstance;
    }

    public int getNumberOfSp() {
        return NUMBER_OF_SP;
    }

    public boolean isSupportMultiUsersCallback() {
        return true;
    }
}
