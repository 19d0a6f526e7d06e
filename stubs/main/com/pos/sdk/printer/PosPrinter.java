/*
 * Stand-in for the terminal SDK's receipt printer client, which drives the terminal's thermal
 * printer. It keeps the cache (text lines with the parameters in force when each was added, bitmap
 * file paths); print and printRawData hand the job to the printer, which works on a thread of its
 * own, one job after another: it puts each item on the paper (the list printed) and reports through
 * the listener onInfo(INFO_PRINT, STATUS_DONE) when done, or onError(ERROR_NO_IMAGE, 0) when a
 * bitmap file does not exist (nothing of that job is printed).
 */
package com.pos.sdk.printer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PosPrinter {
    public static final int INFO_PRINT = 1;
    public static final int STATUS_DONE = 1;
    public static final int ERROR_NO_IMAGE = 5;
    public static final int STATE_READY = 1;
    public static final int STATE_PRINTING = 2;

    public interface EventListener {
        void onInfo(PosPrinter printer, int what, int extra);

        void onError(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY);
    }

    public static class Parameters {
        private int fontSize = 24;
        private int printAlign = 0; // 0 left, 1 centre, 2 right
        private String fontName;

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public void setPrintAlign(int printAlign) {
            this.printAlign = printAlign;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        private Parameters copy() {
            Parameters p = new Parameters();
            p.fontSize = fontSize;
            p.printAlign = printAlign;
            p.fontName = fontName;
            return p;
        }
    }

    /** One item of a job: a text line, a bitmap file or raw data, with its parameters. */
    public static class Printed {
        public final String text;
        public final String bitmapPath;
        public final byte[] rawData;
        public final int fontSize;
        public final int printAlign;
        public final String fontName;

        Printed(String text, String bitmapPath, byte[] rawData, Parameters p) {
            this.text = text;
            this.bitmapPath = bitmapPath;
            this.rawData = rawData;
            fontSize = p.fontSize;
            printAlign = p.printAlign;
            fontName = p.fontName;
        }
    }

    /** The paper: what this printer has printed, oldest first. */
    public final List<Printed> printed = Collections.synchronizedList(new ArrayList<Printed>());

    private final List<Printed> cache = new ArrayList<>();
    private final ExecutorService printerThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PosPrinter");
        t.setDaemon(true);
        return t;
    });
    private Parameters parameters = new Parameters();
    private volatile EventListener listener;
    private volatile int jobsPending;

    public static PosPrinter open() {
        return new PosPrinter();
    }

    /** Closes the printer; jobs already handed over still finish. */
    public void release() {
        printerThread.shutdown();
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized Parameters getParameters() {
        return parameters.copy();
    }

    public synchronized void setParameters(Parameters parameters) {
        this.parameters = parameters.copy();
    }

    public synchronized void cleanCache() {
        cache.clear();
    }

    public synchronized void addTextToCurCache(String text) {
        cache.add(new Printed(text, null, null, parameters));
    }

    public synchronized void addBmpToCurCache(String path) {
        cache.add(new Printed(null, path, null, parameters));
    }

    /** Hands the cache over as one job; the cache is empty afterwards. */
    public synchronized void print() {
        startJob(new ArrayList<>(cache));
        cache.clear();
    }

    public synchronized void printRawData(byte[] data) {
        startJob(Collections.singletonList(new Printed(null, null, data.clone(), parameters)));
    }

    public void getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = jobsPending > 0 ? STATE_PRINTING : STATE_READY;
    }

    private void startJob(final List<Printed> job) {
        jobsPending++;
        printerThread.execute(() -> {
            boolean done = true;
            for (Printed item : job) {
                if (item.bitmapPath != null && !new File(item.bitmapPath).isFile()) {
                    done = false;
                }
            }
            if (done) {
                printed.addAll(job);
            }
            synchronized (this) {
                jobsPending--;
            }
            EventListener l = listener;
            if (l != null) {
                if (done) {
                    l.onInfo(this, INFO_PRINT, STATUS_DONE);
                } else {
                    l.onError(this, ERROR_NO_IMAGE, 0);
                }
            }
        });
    }
}
