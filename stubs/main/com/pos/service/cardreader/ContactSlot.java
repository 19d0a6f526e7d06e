// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosTlv;

/**
 * One contact slot of the ICC or PSAM reader,
 * the card in it (null when empty) and the baud rate, voltage and WTX codes that the TLV objects
 * of open, switchSlot and setParameters set (-1 until set).
 */
public class ContactSlot {
    static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};

    final ApduCard card;
    public int baudrate = -1;
    public int voltage = -1;
    public int wtx = -1;

    ContactSlot(ApduCard card) {
        this.card = card;
    }

    /**
     * Takes the one-byte objects 0x41 (baud rate), 0x42 (voltage) and 0x43 (WTX); null sets
     * nothing. An unknown tag or a malformed buffer gives -1 and sets nothing.
     */
    int configure(byte[] tlv) {
        if (tlv == null) {
            return 0;
        }
        int[] codes = {baudrate, voltage, wtx};
        int used = 0;
        for (PosTlv obj = new PosTlv(tlv); obj.isValidObject(); obj.nextObject()) {
            int index = obj.getTag() - PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE;
            byte[] value = obj.getData();
            if (index < 0 || index > 2 || value.length != 1) {
                return -1;
            }
            codes[index] = value[0] & 0xFF;
            used += 3;
        }
        if (used != tlv.length) {
            return -1;
        }
        baudrate = codes[0];
        voltage = codes[1];
        wtx = codes[2];
        return 0;
    }
}
