/*
 * Stand-in for the terminal's EMV kernel (com.pos.sdk.emvcore.PosEmvCoreManager). The kernel keeps
 * the terminal's applications, CA public keys (RSA and SM2) and exception file entries; this one
 * keeps them in lists for the process, which tests read. An application with an AID already stored,
 * or a key with a stored RID and index, replaces the stored one. Results: 0 done, -1 refused or not
 * found.
 */
package com.pos.sdk.emvcore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PosEmvCoreManager {
    private static final PosEmvCoreManager sDefault = new PosEmvCoreManager();

    public final List<PosEmvAppList> apps = new ArrayList<>();
    public final List<PosEmvCapk> capks = new ArrayList<>();
    public final List<PosEmvSmCapk> smCapks = new ArrayList<>();
    public final List<byte[]> exceptionFiles = new ArrayList<>();

    public static PosEmvCoreManager getDefault() {
        return sDefault;
    }

    /** The store needs no set-up. */
    public int EmvEnvInit() {
        return 0;
    }

    public synchronized int EmvAddTermSptApp(PosEmvAppList app) {
        if (app == null || app.AidLen <= 0 || app.AidLen > app.AID.length) {
            return -1;
        }
        EmvDelTermSptApp(app.AID, app.AidLen);
        apps.add(app);
        return 0;
    }

    public synchronized int EmvDelTermSptApp(byte[] aid, int len) {
        byte[] key = Arrays.copyOf(aid, len);
        boolean found = false;
        for (int i = apps.size() - 1; i >= 0; i--) {
            PosEmvAppList app = apps.get(i);
            if (Arrays.equals(Arrays.copyOf(app.AID, app.AidLen), key)) {
                apps.remove(i);
                found = true;
            }
        }
        return found ? 0 : -1;
    }

    public synchronized int EmvDelAllTermSptApp() {
        apps.clear();
        return 0;
    }

    public synchronized int EmvAddCapk(PosEmvCapk capk) {
        if (capk == null || capk.ModulLen <= 0 || capk.ExponentLen <= 0) {
            return -1;
        }
        removeCapk(capk.KeyID, capk.RID);
        capks.add(capk);
        return 0;
    }

    public synchronized int EmvAddSmCapk(PosEmvSmCapk capk) {
        if (capk == null) {
            return -1;
        }
        removeCapk(capk.KeyID, capk.RID);
        smCapks.add(capk);
        return 0;
    }

    /** Deletes the key (RSA or SM2) with this index and RID. */
    public synchronized int EmvDelCapk(byte keyId, byte[] rid) {
        return removeCapk(keyId, rid) ? 0 : -1;
    }

    public synchronized int EmvDelAllCapk() {
        capks.clear();
        smCapks.clear();
        return 0;
    }

    public synchronized int EmvAddExceptionFile(byte[] entry) {
        if (entry == null) {
            return -1;
        }
        exceptionFiles.add(entry.clone());
        return 0;
    }

    public synchronized int EmvDelAllExceptionFile() {
        exceptionFiles.clear();
        return 0;
    }

    private boolean removeCapk(byte keyId, byte[] rid) {
        byte[] key = Arrays.copyOf(rid, 5);
        boolean found = false;
        for (int i = capks.size() - 1; i >= 0; i--) {
            if (capks.get(i).KeyID == keyId && Arrays.equals(capks.get(i).RID, key)) {
                capks.remove(i);
                found = true;
            }
        }
        for (int i = smCapks.size() - 1; i >= 0; i--) {
            if (smCapks.get(i).KeyID == keyId && Arrays.equals(smCapks.get(i).RID, key)) {
                smCapks.remove(i);
                found = true;
            }
        }
        return found;
    }
}
