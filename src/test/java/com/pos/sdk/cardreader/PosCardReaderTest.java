/*
 * Runs each kind of card reader the manager offers against an in-process card reader service
 * object. A test opens a reader through the manager, talks to the card that the service object
 * holds, and checks both the return codes and what the device objects recorded. Most tests write
 * three bytes with UPDATE and read one back with READ, so one round trip shows the command reached
 * the card unchanged. Return codes follow one pattern: 0 for success, and -1 for a failure or for
 * a reader that is not open. The last test runs a helper end to end and checks its log lines.
 */
package com.pos.sdk.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import com.pos.service.cardreader.CardReaderService;
import com.pos.service.cardreader.IccReader;
import com.pos.service.cardreader.MagReader;
import com.pos.service.cardreader.MifareReader;
import com.pos.service.cardreader.PsamReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.quaralix.cbcore.LimonBankCardHelper;

@RunWith(RobolectricTestRunner.class)
public class PosCardReaderTest {
    /**
     * ISO 7816-4 UPDATE BINARY: writes the three bytes A1 B2 C3 at offset 0x0010.
     */
    private static final byte[] UPDATE = hex("00D6001003A1B2C3");
    /**
     * ISO 7816-4 READ BINARY of one byte at offset 0x0010, so after UPDATE the answer is A1 with
     * status 9000.
     */
    private static final byte[] READ = hex("00B0001001");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private CardReaderService mService;
    private PosCardReaderManager mManager;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton; each test starts with a new one and a new service.
        Field instance = PosCardReaderManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mService = new CardReaderService();
        ShadowServiceManager.addBinderService("com.pos.service.cardreader", IPosCardReaderService.class, mService);
        mManager = PosCardReaderManager.getDefault(mContext);
    }

    @Test
    public void managerGivesEveryReaderAndDropsThemOnReconnect() {
        // 0x1FF is the support mask that the service object reports through the manager.
        assertEquals(0x1FF, mManager.getSupportTypes());
        Object[] readers = getters();
        assertTrue(Arrays.asList(readers).indexOf(null) < 0);
        // A second round of getters returns the same objects, so the manager keeps its readers
        // between calls.
        assertArrayEquals(readers, getters());

        // The reconnect broadcast is delivered only when the main Looper runs, which the next line
        // forces.
        mContext.sendBroadcast(new Intent("com.pos.action.RECONNECT_POS_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        Object[] again = getters();
        for (int i = 0; i < readers.length; i++) {
            // After the reconnect, every getter builds a new reader object.
            assertNotSame(readers[i], again[i]);
        }
    }

    @Test
    public void managerWithoutTheServiceGivesNoTypesNoReadersThenRetries() {
        ShadowServiceManager.setServiceAvailability("com.pos.service.cardreader", false); // e.g. while it restarts
        // With the service unavailable, the manager reports no types and no reader instead of
        // throwing.
        assertEquals(0, mManager.getSupportTypes());
        assertNull(mManager.getPsamCardReader());
        ShadowServiceManager.setServiceAvailability("com.pos.service.cardreader", true);
        // Once the service is back, the same manager finds it, so a failed lookup is not
        // remembered.
        assertNotNull(mManager.getPsamCardReader());
    }

    @Test
    public void psamOpensWithTlvExchangesSwitchesSlotAndCloses() {
        PosPsamCardReader psam = mManager.getPsamCardReader();
        PsamReader device = (PsamReader) mService.getCardReaderByType(PosCardReaderManager.CARDREADER_TYPE_PSAM);
        // Raw numbers in place of the CARDREADER constants are refused with -1.
        assertEquals(-1, psam.open(1, 0x20, 1));
        assertEquals(0, psam.open(1, PosCardReaderManager.CARDREADER_BAUDRATE_19200, PosCardReaderManager.CARDREADER_VOLTAGE_18V));
        // The device object records the codes the manager sent for these constants: 0x12 for 19200
        // and 1 for 1.8 V.
        assertEquals(0x12, device.slots[1].baudrate);
        assertEquals(1, device.slots[1].voltage);
        assertEquals(2, psam.getNumberOfSlots());
        assertEquals(0, psam.detect());
        // mCardChannel reports the slot that was opened, 1.
        assertEquals(1, psam.getCardReaderInfo().mCardChannel);
        assertEquals(0, psam.transmitApdu(UPDATE, new PosByteArray(), new PosByteArray()));
        PosByteArray data = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        assertEquals(0, psam.transmitApdu(READ, data, sw));
        assertEquals("A19000", hexOf(data) + hexOf(sw));

        // Switches to slot 2 at 3.3 V. setBaudrate then applies to the new slot, as the device
        // fields of slot 2 show.
        assertEquals(0, psam.switchSlotWithPowerVol(2, PosCardReaderManager.CARDREADER_VOLTAGE_33V));
        assertEquals(0, psam.setBaudrate(PosCardReaderManager.CARDREADER_BAUDRATE_38400));
        assertEquals(2, device.slots[2].voltage);
        assertEquals(0x13, device.slots[2].baudrate);
        // detect fails on slot 2, while it succeeded on slot 1.
        assertEquals(-1, psam.detect());
        assertEquals(0, psam.close());
        // A reader that is not open fails without reaching the service.
        assertEquals(-1, psam.detect());
        assertNull(psam.getCardReaderInfo());
    }

    @Test
    public void iccOpensWithLeadingByteAndTlvAndSetsVoltageWhileOpen() {
        PosIccCardReader icc = mManager.getIccCardReader();
        IccReader device = (IccReader) mService.getCardReaderByType(PosCardReaderManager.CARDREADER_TYPE_ICC);
        assertEquals(0, icc.open(PosCardReaderManager.CARDREADER_BAUDRATE_9600, PosCardReaderManager.CARDREADER_VOLTAGE_33V));
        // 9600 reaches the device as 0x11, and 3.3 V as 2.
        assertEquals(0x11, device.slot.baudrate);
        assertEquals(2, device.slot.voltage);
        assertEquals(0, icc.setPowerVol(PosCardReaderManager.CARDREADER_VOLTAGE_50V));
        // Changing the voltage while the reader is open sets 5 V as 0 and leaves the baudrate as
        // it was.
        assertEquals(0, device.slot.voltage);
        assertEquals(0x11, device.slot.baudrate);
        assertEquals(0, icc.detect());
        // mCategory holds the type constant of the reader that found the card.
        assertEquals(PosCardReaderManager.CARDREADER_TYPE_ICC, icc.getCardReaderInfo().mCategory);
        assertEquals(0, icc.transmitApdu(UPDATE, new PosByteArray(), new PosByteArray()));
        PosByteArray data = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        assertEquals(0, icc.transmitApdu(READ, data, sw));
        // transmitApdu splits the answer: data gets the response bytes and sw gets the two status
        // bytes.
        assertEquals("A1", hexOf(data));
        assertEquals("9000", hexOf(sw));
        assertEquals(0, icc.close());
    }

    @Test
    public void memoryCardWritesOnlyAfterPscAndReadsBack() {
        PosMemoryCardReader memory = mManager.getMemoryCardReader();
        PosByteArray atr = new PosByteArray();
        assertEquals(0, memory.open(atr));
        // open returns the card's answer to reset in atr.
        assertEquals("A2131091", hexOf(atr));
        // Writing fails before any PSC check, and so does a check with a wrong PSC.
        assertEquals(-1, memory.write(0x20, hex("0102")));
        assertEquals(-1, memory.verify(hex("000000")));
        PosByteArray tries = new PosByteArray();
        assertEquals(0, memory.pac(tries));
        // pac reports 02 after the one failed verify.
        assertEquals("02", hexOf(tries));
        // After the right PSC, the same write succeeds.
        assertEquals(0, memory.verify(hex("FFFFFF")));
        assertEquals(0, memory.write(0x20, hex("0102")));
        PosByteArray data = new PosByteArray();
        assertEquals(0, memory.read(0x1F, 4, data));
        // Reading four bytes from 0x1F shows the pair landed at 0x20 and 0x21, with zero bytes on
        // either side.
        assertEquals("00010200", hexOf(data));
        assertEquals(0, memory.close());
    }

    @Test
    public void piccDetectsExchangesAndLosesRemovedCard() {
        PosPiccCardReader picc = mManager.getPiccCardReader();
        assertEquals(0, picc.open());
        assertEquals(0, picc.detect());
        // detect fills in the card type, here ISO 14443 type A.
        assertEquals(PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_A, picc.getCardReaderInfo().mCardType);
        assertEquals(0, picc.transmitApdu(UPDATE, new PosByteArray(), new PosByteArray()));
        PosByteArray rsp = new PosByteArray();
        assertEquals(0, picc.transmitRawCmd(READ, rsp));
        // transmitRawCmd returns data and status in one buffer, unlike transmitApdu.
        assertEquals("A19000", hexOf(rsp));
        assertEquals(0, picc.removeCard());
        // After removeCard, detect finds no card.
        assertEquals(-1, picc.detect());
        assertEquals(0, picc.close());
    }

    @Test
    public void mifareClassicOpensSectorOnlyWithItsKey() {
        PosMifareCardReader mifare = mManager.getMifareCardReader();
        byte[] key = hex("FFFFFFFFFFFF");
        byte[] block = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, mifare.open());
        assertEquals(0, mifare.detect());
        PosCardReaderInfo info = mifare.getCardReaderInfo();
        assertEquals(PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC, info.mCardType);
        // A wrong key A for block 4 fails and leaves its sector closed, so the write that follows
        // fails too.
        assertEquals(-1, mifare.auth(PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_A, 4, hex("A0A1A2A3A4A5")));
        assertEquals(-1, mifare.write(4, block));
        // The overload that takes the serial number from detect authenticates with key B.
        assertEquals(0, mifare.auth(PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_B, 4, key, info.mSerialNum));
        assertEquals(0, mifare.write(4, block));
        PosByteArray data = new PosByteArray();
        assertEquals(0, mifare.read(4, data));
        assertArrayEquals(block, data.buffer);
        // On a MIFARE Classic card, block 8 lies in the next sector, which this authentication
        // does not open.
        assertEquals(-1, mifare.read(8, data));
        assertEquals(0, mifare.close());
    }

    @Test
    public void mifareRawFramesReachTheReaderAsBuilt() {
        PosMifareCardReader mifare = mManager.getMifareCardReader();
        MifareReader device = (MifareReader) mService.getCardReaderByType(PosCardReaderManager.CARDREADER_TYPE_MIFARE);
        mifare.open();
        mifare.detect();
        PosByteArray rsp = new PosByteArray();
        // Sends the single byte 0x26 with the parameters 0x03 and 7. The frame the device got
        // starts with 00 92, then 03 and 07, a length byte 01 and the data 26.
        assertEquals(0, mifare.transmitIso14443_3RawData(new byte[] {0x26}, 0x03, 7, rsp));
        assertEquals("009203070126", PosUtils.bytesToHexString(device.lastRawCmd));
        // 0x26 is the ISO 14443-3 REQA command, and 0400 is the two-byte answer to it.
        assertEquals("0400", hexOf(rsp));

        mifare.auth(PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_A, 7, hex("FFFFFFFFFFFF"));
        // 0x30 0x07 is the MIFARE read of block 7, allowed after authenticating its sector.
        assertEquals(0, mifare.transmitIso14443_3RawCmd(new byte[] {0x30, 0x07}, rsp));
        // Here the first command byte leads the frame, followed by 91 00 00, a length of 01 and
        // the remaining byte 07.
        assertEquals("309100000107", PosUtils.bytesToHexString(device.lastRawCmd));
        // The 16 bytes of block 7 as the card holds them.
        assertEquals("000000000000FF078069FFFFFFFFFFFF", hexOf(rsp));

        // The command returns -1, but lastRawCmd shows it was framed and sent: 00, then 90 00 00,
        // a length of 03, and A4 04 00.
        assertEquals(-1, mifare.transmitIso14443_4RawCmd(hex("00A40400"), rsp));
        assertEquals("0090000003A40400", PosUtils.bytesToHexString(device.lastRawCmd));
        // An empty command is refused.
        assertEquals(-1, mifare.transmitIso14443_3RawCmd(new byte[0], rsp));
    }

    @Test
    public void viccReadsWrittenAndLockedBlocks() {
        PosViccCardReader vicc = mManager.getViccCardReader();
        assertEquals(0, vicc.open());
        PosByteArray data = new PosByteArray();
        assertEquals(0, vicc.readBlock(3, data)); // in ISO 15693 mode before any inventory
        PosByteArray uid = new PosByteArray();
        // inventory returns 1 and fills uid with the tag's eight-byte UID.
        assertEquals(1, vicc.inventory(uid));
        assertEquals("E004015012345678", hexOf(uid));
        assertEquals(0, vicc.getSystemInfo(data));
        // After its first byte, the system info repeats the UID in reverse byte order: E0 04 01 50
        // 12 34 56 78 becomes 78 56 34 12 50 01 04 E0.
        assertEquals("0F78563412500104E0", hexOf(data).substring(0, 18));
        // The overload that takes a UID addresses the write to that tag.
        assertEquals(0, vicc.writeBlock(uid.buffer, 3, hex("CAFEBABE")));
        assertEquals(0, vicc.lockBlock(3));
        // Once locked, block 3 refuses further writes.
        assertEquals(-1, vicc.writeBlock(3, hex("00000000")));
        assertEquals(0, vicc.readBlock(3, true, data));
        // With true, the read adds a leading byte ahead of the four data bytes; that byte is 01
        // after the lock.
        assertEquals("01CAFEBABE", hexOf(data));
        assertEquals(0, vicc.close());
    }

    @Test
    public void sidParametersTravelFlattenedAndComeBack() {
        PosSidCardReader sid = mManager.getSidCardReader();
        assertEquals(0, sid.open());
        assertEquals(0, sid.detect());
        assertEquals(PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_B, sid.getCardReaderInfo().mCardType);
        PosSidCardReader.Parameters params = new PosSidCardReader.Parameters();
        params.setType(PosCardReaderManager.CARDREADER_TYPE_SID);
        params.setFrameSize(256);
        params.setCrcEnable(true);
        assertEquals(0, sid.setParameters(params));
        PosSidCardReader.Parameters back = sid.getParameters();
        assertEquals(PosCardReaderManager.CARDREADER_TYPE_SID, back.getType());
        assertEquals(256, back.getFrameSize());
        assertTrue(back.getCrcEnable());
        // The card rate was never set, so getCardRate gives -1.
        assertEquals(-1, back.getCardRate());
        PosByteArray rsp = new PosByteArray();
        assertEquals(0, sid.transmitCmd(UPDATE, rsp));
        // UPDATE sent through transmitCmd answers with the status word alone.
        assertEquals("9000", hexOf(rsp));
        assertEquals(0, sid.close());
    }

    @Test
    public void magReadsTracksOfSwipedCard() {
        PosMagCardReader mag = mManager.getMagCardReader();
        MagReader device = (MagReader) mService.getCardReaderByType(PosCardReaderManager.CARDREADER_TYPE_MAG);
        assertEquals(0, mag.open());
        assertEquals(0, mag.detect());
        // mSerialNum holds ASCII digits, so new String gives them back as text.
        assertEquals("4000001234567899", new String(mag.getCardReaderInfo().mSerialNum));
        // getTraceData returns the bytes of the requested track exactly as the device holds them.
        assertArrayEquals(device.tracks[2], mag.getTraceData(PosMagCardReader.CARDREADER_TRACE_INDEX_2));
        assertEquals(0, mag.close());
        // After close, no track data is returned.
        assertNull(mag.getTraceData(PosMagCardReader.CARDREADER_TRACE_INDEX_2));
    }

    @Test
    public void felicaWritesAndReadsBlocksOfItsService() {
        PosFelicaCardReader felica = mManager.getFelicaCardReader();
        assertEquals(0, felica.open());
        PosFelicaCardReader.Parameters params = new PosFelicaCardReader.Parameters();
        params.setAutoSetRFRegister(true);
        params.setFrameMode(PosCardReaderManager.CARDREADER_PICC_FRAME_MODE_SHORT);
        assertEquals(0, felica.setParameters(params));
        assertTrue(felica.getParameters().getAutoSetRFRegister());
        // FRAME_MODE_SHORT reads back as 7.
        assertEquals(7, felica.getParameters().getFrameMode());
        assertEquals(0, felica.detect());
        byte[] idm = felica.getCardReaderInfo().mSerialNum;
        // One service code and two block list elements, one of two bytes and one of three, as
        // FeliCa block lists allow.
        List<byte[]> services = Collections.singletonList(hex("0900"));
        List<byte[]> blocks = new ArrayList<byte[]>(Arrays.asList(hex("8002"), hex("000500")));
        byte[] first = hex("0102030405060708090A0B0C0D0E0F10");
        byte[] second = hex("FFEEDDCCBBAA99887766554433221100");
        PosByteArray rsp = new PosByteArray();
        assertEquals(0, felica.writeNoSecure(idm, services, blocks, Arrays.asList(first, second), rsp));
        // 0000: both status flags are clear.
        assertEquals("0000", hexOf(rsp));
        assertEquals(0, felica.readNoSecure(idm, services, blocks, rsp));
        // The read answer is the two status flags, the block count 02, and the two blocks in list
        // order.
        assertEquals("000002" + PosUtils.bytesToHexString(first) + PosUtils.bytesToHexString(second), hexOf(rsp));
        // Reading through 0B00, a service that was not written, fails.
        assertEquals(-1, felica.readNoSecure(idm, Collections.singletonList(hex("0B00")), blocks, rsp));
        assertEquals(0, felica.close());
    }

    @Test
    public void testM1CardTriesBothKeysRemovesCardAndCloses() {
        ShadowLog.clear();
        // The helper logs under the tag lbankm1. The first line is not checked, the second reports
        // the detected card, and the rest must match exactly.
        LimonBankCardHelper.testM1Card(mContext);
        List<String> log = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lbankm1")) {
            log.add(item.msg);
        }
        assertTrue(log.get(1).startsWith("testM1Card detectedPosCardReaderInfo:mCategory= 16, mCardType= 2"));
        // Both authentication attempts fail against this card, yet the helper still closes the
        // reader with result 0.
        assertEquals(Arrays.asList("testM1Card card type m1 classic or plus", "testM1Card card auth ERROR key #0",
                "testM1Card card auth ERROR key #1", "testM1Card cardReader close resilt: 0"), log.subList(2, log.size()));
        PosMifareCardReader mifare = mManager.getMifareCardReader();
        assertEquals(0, mifare.open());
        // A fresh open works, but detect finds no card, as after removeCard.
        assertEquals(-1, mifare.detect());
    }

    private Object[] getters() {
        // The order is fixed, so that two calls compare index by index.
        return new Object[] {mManager.getPsamCardReader(), mManager.getIccCardReader(), mManager.getMemoryCardReader(),
                mManager.getPiccCardReader(), mManager.getMifareCardReader(), mManager.getViccCardReader(),
                mManager.getSidCardReader(), mManager.getMagCardReader(), mManager.getFelicaCardReader()};
    }

    private static byte[] hex(String s) {
        return PosUtils.hexStringToBytes(s);
    }

    private static String hexOf(PosByteArray a) {
        // Only the first len bytes count; any bytes past len in buffer are ignored.
        return PosUtils.bytesToHexString(Arrays.copyOf(a.buffer, a.len));
    }
}
