/*
 * Tests the accessory manager against an in-process service object registered through
 * Robolectric's ServiceManager shadow. Each test calls the manager and then checks either its
 * return values or what the service object recorded. The last test also runs the main Looper by
 * hand, to see when and on which thread listener callbacks arrive.
 */
package com.pos.sdk.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import com.pos.service.accessory.PosAccessoryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosAccessoryManagerTest {
    private PosAccessoryService service;
    private final PosAccessoryManager manager = PosAccessoryManager.getDefault();

    @Before
    public void registerService() {
        // a new terminal service per test; the manager is a singleton that looks the service up on each call
        service = new PosAccessoryService();
        ShadowServiceManager.addBinderService("com.pos.service.accessory", IPosAccessoryService.class, service);
    }

    @Test
    public void dateTimeSetIsReadBack() {
        // Seven bytes from hex text; the test only needs a value that comes back unchanged after a
        // set and a get.
        byte[] dateTime = PosUtils.hexStringToBytes("20240517103000");
        manager.setDateTime(dateTime);
        assertArrayEquals(dateTime, manager.getDateTime());
    }

    @Test
    public void versionsOfTheTerminal() {
        // The expected strings are the ones the service object reports, passed through the manager
        // unchanged.
        assertEquals("SP_V1.1.8", manager.getSpVersion());
        assertEquals("AP_V2.0.37", manager.getApVersion());
        assertEquals("2.1.40_20200403", manager.getSdkVersion());
        assertEquals("HW_V1.0", manager.getVersion(PosAccessoryManager.VERSION_TYPE_HW));
        assertEquals("SP2_V1.0.3", manager.getSpVersionEx(PosAccessoryManager.SP_INDEX_2));
        // Index 2 names no SP on this terminal, so the manager returns null.
        assertNull(manager.getSpVersionEx(2));
    }

    @Test
    public void ledsBeepAndScannerLedReachTheTerminal() {
        manager.setLed(PosAccessoryManager.LED_RED, true);
        manager.setLed(PosAccessoryManager.LED_GREEN, true);
        manager.setLed(PosAccessoryManager.LED_RED, false);
        manager.setBeep(true, 100, 1);
        assertEquals(0, manager.setScannerLed(true));
        assertEquals(0, manager.setScannerLed(PosAccessoryManager.SP_INDEX_1, true));

        // Red on, green on, red off leaves only green in service.leds, which shows that each call
        // changes one LED and leaves the others as they were.
        assertEquals(PosAccessoryManager.LED_GREEN, service.leds);
        // The boolean arrives as 1, followed by 100 and 1 unchanged.
        assertArrayEquals(new int[] {1, 100, 1}, service.beep);
        assertTrue(service.scannerLed);
        // The scanner LED calls recorded 8F00 as the first parameter block in SP list 0.
        assertEquals("8F00", PosUtils.bytesToHexString(service.spParameters.get(0).get(0)));
    }

    @Test
    public void rfRegistersAndTempRegistersAreReadBack() {
        manager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, 0x12, 0x34);
        // A register written through setRFRegister reads back with the same type and address.
        assertEquals(0x34, manager.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_B, 0x12));

        // type A: (address, value) pair; OCCV: one byte; cache size: four bytes, all big-endian
        assertEquals(0, manager.setRFTempRegister(PosAccessoryManager.RF_REGISTER_TYPE_A, 0x12, 0x34));
        assertEquals(0, manager.setRFTempRegister(PosAccessoryManager.RF_REGISTER_TYPE_M1_OCCV, 0, 0xC8));
        assertEquals(0, manager.setRFTempRegister(PosAccessoryManager.RF_REGISTER_CACHE_BUF_SIZE, 0, 0x100));
        PosByteArray raw = new PosByteArray();
        // With null as the first argument, the raw read returns every temp register as a run of
        // concatenated TLV objects.
        assertEquals(0, manager.getRFTempRegisterValueRaw(null, raw));
        // Each piece is tag, length and value: 32 01 C8 is the one-byte OCCV, 36 04 00000100 the
        // four-byte cache size, and 3D 02 1234 the address and value pair. The pieces come in
        // ascending tag order, not in the order they were set.
        assertEquals("3201C8" + "360400000100" + "3D021234", PosUtils.bytesToHexString(raw.buffer));

        assertEquals(0x34, manager.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_A, 0x12));
        // 0xC8 reads back as the int 200, because the value bytes are treated as unsigned.
        assertEquals(200, manager.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_M1_OCCV, 0));
        assertEquals(0x100, manager.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_CACHE_BUF_SIZE, 0));
    }

    @Test
    public void factoryFlagsSetAndCleared() {
        // 0x05 sets bits 0 and 2. setFactoryFlag takes a mask, while getFactoryFlag takes a bit
        // index and returns 0 or 1.
        manager.setFactoryFlag(0x05);
        assertEquals(1, manager.getFactoryFlag(0));
        assertEquals(0, manager.getFactoryFlag(1));
        // Clearing with mask 0x01 drops bit 0 and leaves bit 2 set.
        manager.clearFactoryFlag(0x01);
        assertEquals(0, manager.getFactoryFlag(0));
        assertEquals(1, manager.getFactoryFlag(2));
    }

    @Test
    public void systemInfoPicksTheTlvOfTheTag() {
        manager.setSpUnlockMode(PosAccessoryManager.SYSTEM_UNLOCK_MODE_AL_AND_AR);
        manager.setSpIccModuleInfo(PosAccessoryManager.SYSTEM_ICC_MODULE_TYPE_NCN8025);

        PosByteArray unlock = new PosByteArray();
        // The value of the matching TLV is copied out without its tag and length.
        assertEquals(0, manager.getSystemInfo(PosAccessoryManager.SYSTEM_INFO_TAG_UNLOCK_MODE, unlock));
        assertArrayEquals(new byte[] {PosAccessoryManager.SYSTEM_UNLOCK_MODE_AL_AND_AR}, unlock.buffer);
        PosByteArray icc = new PosByteArray();
        assertEquals(0, manager.getSystemInfo(PosAccessoryManager.SYSTEM_INFO_TAG_SYSTEM_INFO, icc));
        // len equals the value's byte count, 4 here.
        assertEquals("00440103", PosUtils.bytesToHexString(icc.buffer));
        assertEquals(4, icc.len);
        PosByteArray absent = new PosByteArray();
        // An unknown tag still returns 0 but leaves the out buffer untouched, so a null buffer
        // means the tag was not found.
        assertEquals(0, manager.getSystemInfo(0x99, absent));
        assertNull(absent.buffer);
        // A null out-parameter gives -1.
        assertEquals(-1, manager.getSystemInfo(PosAccessoryManager.SYSTEM_INFO_TAG_BATTERY_VOLTAGE, null));
    }

    @Test
    public void openCashboxSendsBothCommandsToThatSp() {
        assertEquals(0, manager.openCashbox(PosAccessoryManager.SP_INDEX_2));
        List<byte[]> sent = service.spParameters.get(PosAccessoryManager.SP_INDEX_2);
        assertEquals(2, sent.size());
        // The two commands differ only in their last byte and are sent in this order.
        assertEquals("8F020000", PosUtils.bytesToHexString(sent.get(0)));
        assertEquals("8F020001", PosUtils.bytesToHexString(sent.get(1)));
        // Nothing goes to the other SP's list.
        assertTrue(service.spParameters.get(PosAccessoryManager.SP_INDEX_1).isEmpty());
        // no third SP: the first command fails and the second is not sent
        assertEquals(-1, manager.openCashbox(2));
    }

    @Test
    public void listenerGetsRawCommandResultOnMainLooperUntilItUnregistersItself() throws Exception {
        final List<byte[]> received = new ArrayList<>();
        final List<Looper> loopers = new ArrayList<>();
        PosAccessoryManager.EventListener listener = new PosAccessoryManager.EventListener() {
            public void onInfo(PosAccessoryManager m, int what, int data) { }
            public void onError(PosAccessoryManager m, int what, int data) { }
            public void onTransmitRawCmdRet(PosAccessoryManager m, byte[] data) {
                received.add(data);
                loopers.add(Looper.myLooper());
                m.unregisterListener(this); // from inside its own callback
            }
        };
        manager.registerListener(listener);
        final PosByteArray out = new PosByteArray();
        // The command runs on a thread that has no Looper, yet the callback must still end up on
        // the main Looper.
        Thread caller = new Thread(() -> manager.transmitRawCmd(false, new byte[] {1, 2, 3}, out));
        caller.start();
        caller.join();
        // transmitRawCmd fills out synchronously, before any queued callback runs.
        assertArrayEquals(new byte[] {1, 2, 3}, out.buffer);
        // The callback is posted rather than called on the caller's thread, so nothing has arrived
        // before the main Looper is idled.
        assertTrue(received.isEmpty());
        // Running the paused main Looper's queue delivers the posted event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertArrayEquals(new byte[] {1, 2, 3}, received.get(0));
        assertSame(Looper.getMainLooper(), loopers.get(0));
        // The listener removed itself during its first callback, so this second result reaches no
        // listener and received keeps its one entry.
        manager.transmitRawCmd(false, new byte[] {4}, new PosByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
