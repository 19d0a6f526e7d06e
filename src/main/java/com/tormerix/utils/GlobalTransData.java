/*
 * A single eagerly created instance shared by the whole process. The volatile fields make a flag
 * written on one thread visible to reads on any other.
 */
package com.tormerix.utils;

/** Process-wide state of the transaction set-up: whether AIDs and CA keys have been loaded. */
public class GlobalTransData {

    private static final GlobalTransData instance = new GlobalTransData();
    private volatile boolean aidInit;
    private volatile boolean capkInit;

    public static GlobalTransData getInstance() {
        return instance;
    }

    public void setAidInit(boolean aidInit) {
        this.aidInit = aidInit;
    }

    public void setCapkInit(boolean capkInit) {
        this.capkInit = capkInit;
    }
}
