// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * A card that answers ISO 7816-4 command APDUs
 * from one binary file of 256 bytes. READ BINARY (B0) reads what UPDATE BINARY (D6) wrote, at the
 * offset P1P2; any other instruction gives 6D00.
 */
class ApduCard {
    private final byte[] mFile = new byte[256];

    /** Response data followed by SW1 SW2. */
    byte[] exchange(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        // Bit 8 of P1 is not taken as a short EF identifier, unlike ISO 7816-4 READ BINARY: here
        // P1P2 = 81 00 is offset 33024 and gives 6B00.
        int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        switch (apdu[1] & 0xFF) {
        case 0xB0:
            int n = p3 == 0 ? 256 : p3;
            if (offset + n > mFile.length) {
                return sw(0x6B00);
            }
            byte[] rsp = Arrays.copyOfRange(mFile, offset, offset + n + 2);
            rsp[n] = (byte) 0x90;
            rsp[n + 1] = 0;
            return rsp;
        case 0xD6:
            if (apdu.length != 5 + p3) {
                return sw(0x6700);
            }
            if (offset + p3 > mFile.length) {
                return sw(0x6B00);
            }
            System.arraycopy(apdu, 5, mFile, offset, p3);
            return sw(0x9000);
        default:
            return sw(0x6D00);
        }
    }

    /** Splits the answer into the response data and the status word. */
    int exchange(byte[] apdu, PosByteArray data, PosByteArray sw) {
        byte[] rsp = exchange(apdu);
        ReaderState.fill(data, Arrays.copyOf(rsp, rsp.length - 2));
        return ReaderState.fill(sw, Arrays.copyOfRange(rsp, rsp.length - 2, rsp.length));
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
