/*
 * Feeds LoadParamManage TLV-encoded AID and CAPK records, BIN lists and its built-in tables, then
 * inspects what reached the contact kernel (the PosEmvCoreManager lists) and the contactless one
 * (the PiccParam lists). setUp initialises Property, turns on support for oversea cards so that
 * both kernels receive AIDs, and empties every list the tests read, because the managers and the
 * loader are singletons that outlive each test. Malformed input must return -1 and leave both
 * kernels untouched, so parsing has to succeed before anything is stored.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bw.jni.PiccParam;
import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;
import com.pos.sdk.utils.PosUtils;
import com.tormerix.define.Property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadParamManageTest {
    /**
     * Both are process-wide singletons whose public lists the tests read and clear directly.
     */
    private final PosEmvCoreManager kernel = PosEmvCoreManager.getDefault();
    private final PiccParam picc = PiccParam.getInstance();
    private LoadParamManage loader;

    /**
     * The literals below separate TLV elements with spaces for readability.
     */
    private static byte[] hex(String s) {
        return PosUtils.hexStringToBytes(s);
    }

    @Before
    public void setUp() {
        Property.getInstance().init(RuntimeEnvironment.getApplication()); // capability fields found
        // With this flag on, AIDs go to the contactless kernel as well as the contact one. The
        // last test turns it off.
        Property.getInstance().setIfSupportOverseaCards(true);
        kernel.apps.clear();
        kernel.capks.clear();
        kernel.smCapks.clear();
        kernel.exceptionFiles.clear();
        picc.aids.clear();
        picc.capks.clear();
        loader = LoadParamManage.getInstance();
    }

    @Test
    public void aidIsStoredInBothKernels() {
        // 9F7B uses the long length form (81 03) and DF8B02 is a three-byte tag, so the parser
        // must handle both.
        byte[] aid = hex("9F0607A0000000031010 DF010100 9F0902008C DF1105DC4000A800 DF1205DC4004F800"
                + " DF13050010000000 DF14039F3704 97039F0206 DF15022710 9F1B0400002710 DF160150 DF170120"
                + " DF180101 DF19022710 DF2006009999999999 DF2103050000 9F7B8103100000 9F660436004000"
                + " DF8B020401020304 DF81190108 5F2A020643");
        // The three extra arrays land as follows: the first becomes the contact Capability, the
        // second the contactless Capability and the third the contact ExCapability.
        assertEquals(0, loader.LoadAIDParam(aid, aid.length, hex("E0F8C8"), hex("E068C8"), hex("6000F0A001")));

        PosEmvAppList c = kernel.apps.get(0);
        assertArrayEquals(hex("A0000000031010"), Arrays.copyOf(c.AID, c.AidLen));
        assertArrayEquals(hex("008C"), c.Version);
        assertArrayEquals(hex("DC4004F800"), c.TACOnline);
        assertArrayEquals(hex("039F3704"), Arrays.copyOf(c.dDOL, 4));
        assertArrayEquals(hex("039F0206"), Arrays.copyOf(c.tDOL, 4));
        // DF15's two bytes 27 10 are read as a hex number, giving 10000, while 9F1B 00002710 gives
        // FloorLimit 10000 as a binary value.
        assertEquals(10000, c.Threshold); // hex digits
        assertEquals(10000, c.FloorLimit);
        // DF19's bytes 27 10 are read as BCD digits instead, giving 2710.
        assertEquals(2710, c.ContactlessOfflineTransMoneyLimit); // decimal digits
        // DF20 holds BCD 009999999999, which is larger than an int, so the contact kernel gets
        // Integer.MAX_VALUE while the contactless kernel keeps the full long value.
        assertEquals(Integer.MAX_VALUE, c.ContactlessTransMoneyLimit);
        assertEquals(50000, c.TermDoCvmMoneyLimit);
        assertEquals(100000, c.ulECTTLVal);
        // These are the single BCD bytes 0x50 and 0x20 read as 50 and 20.
        assertEquals(50, c.MaxTargetPer);
        assertEquals(20, c.TargetPer);
        assertEquals(1, c.OnlinePinSpt);
        assertArrayEquals(hex("E0F8C8"), c.Capability);
        assertArrayEquals(hex("6000F0A001"), c.ExCapability);

        PiccAid cl = picc.aids.get(0);
        assertArrayEquals(hex("A0000000031010"), Arrays.copyOf(cl.AID, cl.AidLen));
        assertEquals(10000L, cl.Threshold);
        assertEquals(10000L, cl.FloorLimit);
        assertEquals(2710L, cl.ContactlessOfflineTransMoneyLimit);
        assertEquals(9999999999L, cl.ContactlessTransMoneyLimit);
        assertEquals(100000L, cl.ulECTTLVal);
        assertArrayEquals(hex("36004000"), cl.TTQ);
        assertArrayEquals(hex("01020304"), cl.DF8B02);
        assertArrayEquals(hex("08"), cl.NoCVM);
        assertArrayEquals(hex("E068C8"), cl.Capability);
    }

    @Test
    public void malformedAidStoresNothing() {
        // The cases cover a value or tag running past the end, tag and length forms the parser
        // refuses, a length that overflows int, and an AID longer than 16 bytes.
        String[] bad = {
                "9F0607A00000000310", // value runs past the end
                "9F0607A0000000031010 9F", // tag cut short
                "DFFFFFFF0101", // tag of more than four bytes
                "9F0607A0000000031010 DF01", // length missing
                "9F0680", // indefinite length
                "9F0685000000000701", // five length bytes
                "9F0684FFFFFFFFA0", // length too big for an int
                "9F0611A0000000031010101010101010101010", // AID of 17 bytes
        };
        for (String s : bad) {
            byte[] b = hex(s);
            // The assertion message carries the input, so a failure names the case. Null
            // capability arrays are acceptable here because nothing should get as far as using
            // them.
            assertEquals(s, -1, loader.LoadAIDParam(b, b.length, null, null, null));
        }
        // Not one of the bad records leaves a partial entry in either kernel.
        assertEquals(0, kernel.apps.size() + picc.aids.size());
    }

    /**
     * new char[n] holds n NUL characters and each is replaced by b. For example, bytes("11", 3)
     * gives "111111".
     */
    private static String bytes(String b, int n) {
        return new String(new char[n]).replace("\0", b);
    }

    @Test
    public void sm2KeyIsSplitIntoPxPyAndBadKeysAreRefused() {
        String px = bytes("11", 32), py = bytes("22", 32);
        // DF02 has length 0x40, so it holds the 64 bytes px followed by py. DF07 value 04 sends
        // the key down the SM path, while 01 in the bad cases below is the RSA path. 9F22 01 05
        // gives KeyID 5.
        byte[] sm = hex("9F0605A000000333 9F220105 DF05083230333031323331 DF060107 DF070104 DF0240" + px + py
                + " DF040103 DF0314" + bytes("33", 20));
        assertEquals(0, loader.LoadCAPKParam(sm, sm.length));
        PosEmvSmCapk k = kernel.smCapks.get(0);
        assertArrayEquals(hex(px), k.Px);
        assertArrayEquals(hex(py), k.Py);
        assertEquals(5, k.KeyID);
        assertArrayEquals(hex("301231"), k.ExpDate);
        // An SM key goes only to smCapks, even with oversea cards enabled.
        assertEquals(0, kernel.capks.size() + picc.capks.size());

        String[] bad = {
                "9F0605A000000333 DF070104 DF023F" + bytes("11", 63), // SM2 key not 64 bytes
                "9F0605A000000003 DF070101 DF0281F9" + bytes("11", 249), // RSA modulus over 248 bytes
                "9F0605A000000003 DF0282800011", // length over 0x7FFF
        };
        for (String s : bad) {
            byte[] b = hex(s);
            assertEquals(-1, loader.LoadCAPKParam(b, b.length));
        }
        // The refused keys added nothing to the one stored key.
        assertEquals(1, kernel.smCapks.size() + kernel.capks.size());
    }

    @Test
    public void binListIsAddedAndBadLengthsRejected() {
        // The first load below passes true, and the final count of 4 with 622848 at index 0 shows
        // that this earlier entry was cleared first.
        kernel.exceptionFiles.add(new byte[12]); // from an earlier download
        // Each entry is a two-digit count followed by that many digits: 06 then 622848, 07 then
        // 1234567, 22 then 22 digits.
        byte[] bins = "06622848071234567221122334455667788990011".getBytes();
        assertEquals(0, loader.LoadBINParam(bins, bins.length, true));
        byte[] more = "0449AB".getBytes();
        assertEquals(0, loader.LoadBINParam(more, more.length, false));
        assertEquals(4, kernel.exceptionFiles.size());
        // Each stored entry has 12 bytes: the digits as left-aligned BCD padded with zeros to 11
        // bytes, followed by the number of bytes used (3 for six digits, 0x0B for 22).
        assertArrayEquals(hex("622848000000000000000003"), kernel.exceptionFiles.get(0));
        assertArrayEquals(hex("123456000000000000000003"), kernel.exceptionFiles.get(1)); // odd digit dropped
        assertArrayEquals(hex("11223344556677889900110B"), kernel.exceptionFiles.get(2));
        // Hex letters pass through as digits, so 49AB packs into 2 bytes and the last byte is 2.
        assertArrayEquals(hex("49AB00000000000000000002"), kernel.exceptionFiles.get(3));

        // "0512" promises 5 digits but carries 2, "1" has no complete count, and 24 digits would
        // need 12 bytes where only 11 fit.
        for (String s : new String[]{"0512", "1", "24" + bytes("12", 12)}) {
            assertEquals(s, -1, loader.LoadBINParam(s.getBytes(), s.length(), false));
        }
        assertEquals(4, kernel.exceptionFiles.size());
    }

    @Test
    public void defaultTablesLoadEveryEntryAndDeletesRemoveThem() throws Exception {
        // With the flag off, the contactless lists must stay empty while the whole built-in tables
        // go to the contact kernel.
        Property.getInstance().setIfSupportOverseaCards(false); // contact kernel only
        loader.writeAid();
        loader.writeCapk();
        assertEquals(CUPParam.aid_data.length, kernel.apps.size());
        assertEquals(CUPParam.ca_data.length, kernel.capks.size());
        assertEquals(0, picc.aids.size() + picc.capks.size());
        // Each key's checksum is recomputed as SHA-1 over RID, KeyID, modulus and exponent, so a
        // mis-parsed table entry fails here.
        for (PosEmvCapk k : kernel.capks) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(k.RID);
            sha1.update(k.KeyID);
            sha1.update(k.Modul, 0, k.ModulLen);
            sha1.update(k.Exponent, 0, k.ExponentLen);
            assertArrayEquals(k.CheckSum, sha1.digest());
            assertArrayEquals(hex("301231"), k.ExpDate); // from 8 ASCII digits and from 4 BCD bytes
        }

        // The AID is deleted by its hex string, and the CAPK by key index together with RID.
        loader.DeleteAid("A0000000031010");
        loader.DeleteCapk((byte) 1, "A000000333");
        assertEquals(CUPParam.aid_data.length - 1, kernel.apps.size());
        for (PosEmvAppList a : kernel.apps) {
            assertFalse(Arrays.equals(hex("A0000000031010"), Arrays.copyOf(a.AID, a.AidLen)));
        }
        assertArrayEquals(hex("A000000003"), kernel.capks.get(0).RID);
        assertEquals(1, kernel.capks.size());
        // Clears both contact lists and reports 0.
        assertEquals(0, loader.DeleteAllTerParamFile());
        assertEquals(0, kernel.apps.size() + kernel.capks.size());
    }
}
