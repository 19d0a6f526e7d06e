/*
 * Opens the port, sends frames through exec and checks what comes back. A whole frame returns
 * unchanged, a frame shorter than its length field promises gives an empty array, and after
 * closePort exec also gives an empty array. A second closePort still returns true.
 */
package ru.quaralix.cbcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimonBankFnHelperTest {
    @Test
    public void exchangesFramesOverThePort() {
        assertTrue(LimonBankFnHelper.openPort(RuntimeEnvironment.getApplication()));

        // status 0, length 0x0190 (little-endian, low byte above 0x7F), 400 data bytes, 2 CRC bytes
        byte[] frame = new byte[3 + 0x190 + 2];
        frame[1] = (byte) 0x90;
        frame[2] = 0x01;
        for (int i = 3; i < frame.length; i++) {
            // Each byte is filled with its index (wrapping past 127), so any dropped or shifted
            // byte changes the array.
            frame[i] = (byte) i;
        }
        assertArrayEquals(frame, LimonBankFnHelper.exec(frame, 1000));
        // promises 5 data bytes, carries 2
        assertArrayEquals(new byte[0], LimonBankFnHelper.exec(new byte[] {0, 5, 0, 1, 2}, 200));

        assertTrue(LimonBankFnHelper.closePort());
        assertArrayEquals(new byte[0], LimonBankFnHelper.exec(frame, 200));
        assertTrue(LimonBankFnHelper.closePort()); // a second close finds no port
    }
}
