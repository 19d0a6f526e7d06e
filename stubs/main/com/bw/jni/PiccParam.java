/*
 * Stand-in for the contactless (BW) kernel's parameter store (com.bw.jni.PiccParam). On the terminal
 * it hands applications and CA keys to the kernel's native library; this one keeps them in lists for
 * the process, which tests read. A stored AID, or RID and index, is replaced. Results: 0 done, -1
 * refused.
 */
package com.bw.jni;

import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvCapk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PiccParam {
    private static final PiccParam sInstance = new PiccParam();

    public final List<PiccAid> aids = new ArrayList<>();
    public final List<PosEmvCapk> capks = new ArrayList<>();

    public static PiccParam getInstance() {
        return sInstance;
    }

    public synchronized int PiccAddAid(PiccAid aid) {
        if (aid == null || aid.AidLen <= 0 || aid.AidLen > aid.AID.length) {
            return -1;
        }
        byte[] key = Arrays.copyOf(aid.AID, aid.AidLen);
        for (int i = aids.size() - 1; i >= 0; i--) {
            if (Arrays.equals(Arrays.copyOf(aids.get(i).AID, aids.get(i).AidLen), key)) {
                aids.remove(i);
            }
        }
        aids.add(aid);
        return 0;
    }

    public synchronized int PiccAddCapk(PosEmvCapk capk) {
        if (capk == null || capk.ModulLen <= 0) {
            return -1;
        }
        for (int i = capks.size() - 1; i >= 0; i--) {
            if (capks.get(i).KeyID == capk.KeyID && Arrays.equals(capks.get(i).RID, capk.RID)) {
                capks.remove(i);
            }
        }
        capks.add(capk);
        return 0;
    }
}
