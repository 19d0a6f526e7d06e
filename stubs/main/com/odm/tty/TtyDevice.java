/*
 * Stand-in for the terminal's serial port driver, through which the fiscal module is reached. Here
 * the port is a loopback: bytes written are read back in order; a read returns what is there, at
 * most the buffer's length (0 when nothing is). A closed port reads and writes nothing (-1).
 */
package com.odm.tty;

import java.util.ArrayDeque;

public class TtyDevice {
    private final String path;
    private final ArrayDeque<Byte> line = new ArrayDeque<>();
    private boolean opened;

    public TtyDevice(String path) {
        this.path = path;
    }

    public synchronized void ttyOpen(int flags) {
        opened = true;
    }

    /** Sets the line speed; on a loopback any speed carries the bytes. */
    public synchronized void ttyInit(int baudRate) {
        if (!opened) {
            throw new IllegalStateException(path + " is not open");
        }
    }

    public synchronized void ttyClose() {
        opened = false;
        line.clear();
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public synchronized int ttyWrite(byte[] data) {
        if (!opened) {
            return -1;
        }
        for (byte b : data) {
            line.add(b);
        }
        return data.length;
    }

    public synchronized int ttyRead(byte[] buf) {
        if (!opened) {
            return -1;
        }
        int n = 0;
        while (n < buf.length && !line.isEmpty()) {
            buf[n++] = line.poll();
        }
        return n;
    }
}
