/*
 * Checks that the channel stub behaves the same when called in-process and when called through the
 * proxy that asInterface builds for a binder from another process. LoopbackChannel supplies the
 * service side: writes append to a private buffer and reads drain it from the front, so one write
 * can be read back in several pieces. The test writes five bytes, reads them back as three and
 * then two, and expects a final read on the empty buffer to return 0. Each of the two channels is
 * backed by its own LoopbackChannel, so no data passes from one pass of the loop to the next.
 */
package com.pos.sdk.spchannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IBtChannelServiceTest {

    /** A channel that gives back what was written to it, as a caller would implement the contract. */
    static class LoopbackChannel extends IBtChannelService.Stub {
        /**
         * Holds bytes written but not yet read; it belongs to one instance, so the in-process and
         * proxy channels never share data.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public boolean isBtChannelReady() {
            return true;
        }

        /**
         * Copies as many pending bytes as fit and keeps the rest. For example, with 5 pending and
         * a 3-byte buffer it copies 3, resets the stream, writes back the last 2 and returns 3.
         */
        public int readBtChannel(byte[] buffer) {
            byte[] data = pending.toByteArray();
            int count = Math.min(data.length, buffer.length);
            System.arraycopy(data, 0, buffer, 0, count);
            // Reset followed by a write of the tail is how the read part is dropped from the front
            // of the stream.
            pending.reset();
            pending.write(data, count, data.length - count);
            return count;
        }

        public int writeBtChannel(byte[] buffer) {
            pending.write(buffer, 0, buffer.length);
            return buffer.length;
        }
    }

    @Test
    public void readFillsTheCallersBufferInProcessAndThroughTheProxy() throws Exception {
        LoopbackChannel local = new LoopbackChannel();
        // a binder from another process: no local interface, so calls go through Parcels
        LoopbackChannel remote = new LoopbackChannel() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        IBtChannelService inProcess = IBtChannelService.Stub.asInterface(local);
        IBtChannelService proxy = IBtChannelService.Stub.asInterface(remote);
        // For a local binder asInterface hands back the stub itself, and for the remote one a
        // separate proxy object.
        assertSame(local, inProcess);
        assertNotSame(remote, proxy);

        for (IBtChannelService channel : new IBtChannelService[] {inProcess, proxy}) {
            assertTrue(channel.isBtChannelReady());
            assertEquals(5, channel.writeBtChannel("hello".getBytes()));
            byte[] buffer = new byte[3];
            // Through the proxy this only passes if the bytes the stub copied into its buffer are
            // sent back in the reply and copied into the caller's array.
            assertEquals(3, channel.readBtChannel(buffer));
            assertArrayEquals("hel".getBytes(), buffer);
            buffer = new byte[8];
            assertEquals(2, channel.readBtChannel(buffer));
            assertArrayEquals("lo".getBytes(), Arrays.copyOf(buffer, 2));
            // A read on an empty buffer returns 0 and does not block.
            assertEquals(0, channel.readBtChannel(buffer));
        }
    }
}
