/*
 * Prints text, feed lines and images on a built-in printer through the PosPrinter SDK, reports its
 * status, and turns text into a 1-bit barcode raster. initPrinter opens the printer and installs a
 * listener whose callbacks write currentStatus and currentError; each job clears both with
 * initStatus, starts printing, and then waitStatus polls them until the job finishes, fails or
 * times out. The waits share one code set: 0 done, the SDK error code from onError, 100 after 60 s
 * without an answer, 17 when the wait throws. printString also returns 17 when no printer is open.
 */
package ru.quaralix.cbcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.quaralix.common.AndroidBmpUtil;
import ru.quaralix.common.GhLogger;

public class LimonBankPrinterHelper
{
    private static Context context_ = null;
    private static PosPrinter mPosPrinter = null;
    private static PosPrinter.EventListener mListener = null;
    /**
     * Written by the listener callbacks and read by waitStatus's polling loop; volatile so each
     * poll sees the latest write. -1 means nothing has been reported since the last initStatus.
     */
    private static volatile int currentError = -1;
    /**
     * onInfo with what 1 sets this, and waitStatus treats the value 1 as a finished job.
     * getPrinterStatus also stores the polled state here, or 100 when the poll throws.
     */
    private static volatile int currentStatus = -1;
    private static String targerStr = "";
    private static boolean firstString = true;
    private static int lastStringCount = 0;
    private static boolean isPortConnected = false;

    private static int PRINT_TIMEOUT = 140;
    private static String[] mStrings = {
            "CP437",
            "CP850",
            "CP860",
            "CP863",
            "CP865",
            "CP857",
            "CP737",
            "CP928",
            "Windows-1252",
            "CP866",
            "CP852",
            "CP858",
            "CP874",
            "Windows-775",
            "CP855",
            "CP862",
            "CP864",
            "GB18030",
            "BIG5",
            "KSC5601",
            "utf-8"
    };

    private static final int PRINTER_ERROR_NO_PAPER = 1;
    private static final int PRINTER_ERROR_OVER_HEAT = 2;
    private static final int PRINTER_STATE_CHANGED = 3;
    private static final int PRINTER_ERROR_NO_BATTERY = 4;


    /**
     * Maps 0..20 to a byte code: 1–4 add one (3 gives 4), 5–11 add eight (7 gives 15), 12–16 get
     * fixed values, 17–19 drop to 0–2, and 20 gives -1. Input 0 and any value outside 0..20 give
     * 0.
     */
    private static byte codeParse(int code)
    {
        byte outputCode = 0;
        switch (code)
        {
            case 0:
                outputCode = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                outputCode = (byte)(code + 1);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                outputCode = (byte)(code + 8);
                break;
            case 12:
                outputCode = 21;
                break;
            case 13:
                outputCode = 33;
                break;
            case 14:
                outputCode = 34;
                break;
            case 15:
                outputCode = 36;
                break;
            case 16:
                outputCode = 37;
                break;
            case 17:
            case 18:
            case 19:
                outputCode = (byte)(code - 17);
                break;
            case 20:
                outputCode = -1;
                break;
        }
        return outputCode;
    }

    /**
     * base indexes BarcodeFormat.values(); an index out of range throws before the try and reaches
     * the caller. If encoding fails, 8 zero bytes come back, so width and height read as 0.
     */
    public static byte [] createQrCode(String str, int width, int height, int base)
    {
        byte [] bmpPixels = null;
        BarcodeFormat barcodeFormat = BarcodeFormat.values()[base];
        try
        {
            BitMatrix bitMatrix = new MultiFormatWriter().encode(str, barcodeFormat, width, height);

            int BLACK = 0x80;
            byte []wbytes = null;
            byte []hbytes = null;
            // The header and row layout use the matrix's own size rather than the requested width
            // and height.
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();

            Log.v("GH_TOZED_TAGET_SIZE", String.format("%dx%d", w, h));

            // bytes per row, rounded up
            int ppr = 0;
            // Example: w = 21 gives two full bytes plus one for the last 5 pixels, so ppr = 3.
            if(w % 8 == 0)
                ppr = w / 8;
            else
                ppr = (w / 8) + 1;

            // 8-byte header (width, height) followed by 1-bit-per-pixel rows
            bmpPixels = new byte[((ppr * h)) + 8];
            Arrays.fill(bmpPixels, (byte) 0x00);

            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    if (bitMatrix.get(x, y))
                    {
                        // Pixel x of row y lands in byte 8 + y*ppr + x/8 under mask 0x80 >> (x %
                        // 8), so the leftmost pixel is the top bit; for x = 10 on row 0 that is
                        // byte 9, mask 0x20. Set bits are the matrix's set modules.
                        bmpPixels[(y * ppr) + 8 + (x / 8)] = (byte) (bmpPixels[(y * ppr) + 8 + (x / 8)] | (BLACK >> (x % 8)));
                    }
                }
            }

            // ByteBuffer writes big-endian by default, so a width of 21 is stored as 00 00 00 15
            // in hex.
            wbytes = ByteBuffer.allocate(4).putInt(w).array();
            hbytes = ByteBuffer.allocate(4).putInt(h).array();

            bmpPixels[0] = wbytes[0];
            bmpPixels[1] = wbytes[1];
            bmpPixels[2] = wbytes[2];
            bmpPixels[3] = wbytes[3];
            bmpPixels[4] = hbytes[0];
            bmpPixels[5] = hbytes[1];
            bmpPixels[6] = hbytes[2];
            bmpPixels[7] = hbytes[3];
        }
        catch (Exception e)
        {
            bmpPixels = new byte[8];
            Arrays.fill(bmpPixels, (byte) 0x00);
            GhLogger.addLogString("lbpr", "QR create error: " + e.toString());
        }
        return bmpPixels;
    }

    private static void saveBitmap(Bitmap bmp, int cnt)
    {
    }

    public static int printFeed()
    {
        GhLogger.addLogString("lbpr", "PRINT_FEED_REQUESTED");
        // Each line holds one space because split drops trailing empty strings, so a bare run of
        // newlines would print nothing.
        return printString(" \n \n \n \n");
    }

    /**
     * Must run after mPosPrinter is set, since the listener is registered on it.
     */
    private static void createPrinterListener()
    {
        mListener = new PosPrinter.EventListener()
        {
            @Override
            public void onInfo(PosPrinter printer, int what, int status)
            {
                GhLogger.log("lbpr", "onInfo: what= " + what + ", extra= " + status);
                // Only info type 1 changes the status; other types are just logged.
                if (what == 1)
                {
                    currentStatus = status;
                }

            }

            @Override
            public void onError(PosPrinter printer, int err, int status)
            {
                GhLogger.log("lbpr", "onError: what= " + err + ", extra= " + status);
                // Every error code is stored, including 2, which logs nothing, so the waiting job
                // ends with that code.
                currentError = err;
                switch (err)
                {
                    case 1:
                        GhLogger.log("lbpr", "PRINTER_ERROR_OVER_HEAT");
                        break;
                    case 2:
                        break;
                    case 4:
                        GhLogger.log("lbpr", "PRINTER_ERROR_STATE");
                        break;
                    default:
                        GhLogger.log("lbpr", "PRINTER_ERROR: " + err);
                }
            }

            @Override
            public void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY)
            {
                GhLogger.log("lbpr", "onCursorChanged: x= " + x + ", y= , lastX= , lastY=" + lastY);
            }
        };
        GhLogger.addLogString("lbpr", "Before set listener");
        mPosPrinter.setOnEventListener(mListener);
        GhLogger.addLogString("lbpr", "After set listener");
    }


    public static void initPrinter(Context ctx)
    {
        GhLogger.addLogString("lbpr", "INIT_PRINTER_REQUESTED");
        context_ = ctx;
        try
        {
            // If open throws, mPosPrinter keeps what it held before, which is null on the first
            // call.
            mPosPrinter = PosPrinter.open();
        }
        catch (Exception e)
        {
            GhLogger.addLogString("lbpr", "objects create exception: " + e.toString());
        }
        if (mPosPrinter != null)
        {
            try
            {
                createPrinterListener();
                GhLogger.addLogString("lbpr", "All objects created");
            }
            catch (Exception e)
            {
                GhLogger.addLogString("lbpr", "objects create exception: " + e.toString());
            }
        }
        else
        {
            GhLogger.addLogString("lbpr", "Cant create printer object");
        }
    }

    public static void stopPrinter()
    {
        GhLogger.addLogString("lbpr", "STOP_PRINTER_REQUESTED");
        if (mPosPrinter != null)
        {
            mPosPrinter.setOnEventListener(null);
            mPosPrinter.release();
            // Afterwards printString returns 17 without printing and getPrinterStatus fails its
            // poll, until initPrinter runs again.
            mPosPrinter = null;
            mListener = null;
        }
    }

    /**
     * path is not used; the name returned is fixed.
     */
    public static String getPrinterVersion(String path)
    {
        GhLogger.addLogString("lbpr", "PRINTER_VERSION_REQUESTED");
        return "LIMON_BANK_PRINTER";
    }

    /**
     * With requestFromLiba, sends one zero byte as raw data and returns that job's waitStatus
     * result. Otherwise it returns 0 without printing only when the polled state is 1 and no error
     * is stored; every other case prints a single space and returns that result, so the check may
     * take up to the 60 s wait.
     */
    public static int getPrinterStatus(boolean requestFromLiba)
    {
        int printerStatus = 0;
        PosPrintStateInfo info = null;

        try
        {
            info = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(info);
            GhLogger.addLogString("lbpr", "STATUS: " + Integer.toString(info.mState));
            currentStatus = info.mState;
            if(requestFromLiba == true)
            {
                initStatus();
                byte[] rawData = new byte[1];
                rawData[0] = 0;
                mPosPrinter.printRawData(rawData);
                printerStatus = waitStatus();
                GhLogger.addLogString("lbpr", "STATUS2: " + Integer.toString(printerStatus));

                return printerStatus;
            }
        }
        catch (Exception e)
        {
            GhLogger.addLogString("lbpr", e.toString());
            // 100 is above 1, so the checks below fall through to a test print.
            currentStatus = 100;
        }

        // currentError is not cleared on this path, so an error left by an earlier job forces the
        // test print even when the state reads 1.
        if(currentStatus == -1 && currentError == -1)
        {
            printerStatus = printString(" ");
        }
        else
        if (currentError != -1 || currentStatus > 1)
        {
            printerStatus = printString(" ");
        }
        else
        if (currentStatus == 1)
        {
            printerStatus = 0;
        }
        else
        {
            printerStatus = printString(" ");
        }

        if(printerStatus != 0)
            GhLogger.log2("lbpr_errors", "PRINTER_STATUS_ERROR: " + String.format("%d", printerStatus));
        GhLogger.log("lbpr", "PRINTER_STATUS_REQUESTED: " + String.format("%d", printerStatus));
        return printerStatus;
    }

    /**
     * Run before each job so that values left from an earlier job cannot end the next wait at
     * once.
     */
    private static void initStatus()
    {
        currentStatus = -1;
        currentError = -1;
    }

    /**
     * Polls every 10 ms. Status 1 is checked before the error, so a finished job wins when both
     * are set; the 60000 ms limit is fixed here.
     */
    private static int waitStatus()
    {
        int ret = 17;
        try
        {
            long startTime = System.currentTimeMillis();
            long timeDiff = 0;
            while (true)
            {
                timeDiff = System.currentTimeMillis() - startTime;
                if (currentStatus == 1)
                {
                    GhLogger.addLogString("lbpr", "PRNIT_FINISH_DETECTED");
                    ret = 0;
                    break;
                }
                if (currentError != -1)
                {
                    GhLogger.addLogString("lbpr", String.format("PRNIT_ERROR detected %d", currentError));
                    ret = currentError;
                    break;
                }
                if(timeDiff > 60000)
                {
                    GhLogger.addLogString("lbpr", String.format("PRNIT_ERROR printer answer tomeout detected"));
                    ret = 100;// Special error code for me
                    break;
                }
                Thread.sleep(10);
            }
        }
        catch (Exception e)
        {
            GhLogger.addLogString("lbpr", "PRINT_STRING wait status exception: " + e.toString());
            // Also reached when the sleep is interrupted.
            ret = 17;
        }
        return ret;
    }

    public static int printString(String str)
    {
        int ret = 17;
        GhLogger.addLogString("lbpr", "PRINT_STRING_REQUESTED: " + str);
        if(mPosPrinter == null)
        {
            GhLogger.addLogString("lbpr", "PRINT_SKIP printer==null");
        }
        else
        {
            initStatus();
            PosPrinter.Parameters param = null;
            mPosPrinter.cleanCache();
            // Font, size and left alignment are set anew on every call.
            param = mPosPrinter.getParameters();
            param.setFontSize(20);
            param.setPrintAlign(0);                           // print alignment in a line
            param.setFontName(Environment.getRootDirectory().toString() + "/fonts/DroidSansMono.ttf");
            mPosPrinter.setParameters(param);


            // Each piece becomes one cached line and trailing empty pieces are lost, so "a\n\n"
            // prints only "a".
            String []s = str.split("\n");
            for(String ss : s)
            {
                mPosPrinter.addTextToCurCache(ss);
            }
            mPosPrinter.print();
            ret = waitStatus();
        }
        return ret;
    }

    /**
     * imageData must be an image that BitmapFactory can decode. It is written as BMP to a fixed file on
     * external storage, overwritten on each call, because addBmpToCurCache takes a path. Requires
     * a successful initPrinter. The centre alignment stays until the next printString.
     */
    public static int printBitMap(Context ctx, byte[] imageData, int size)
    {
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED");
        PosPrinter.Parameters param = null;
        param = mPosPrinter.getParameters();
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 0");
        param.setPrintAlign(1);                    // print alignment in a line
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 1");
        mPosPrinter.setParameters(param);
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 2");

        // Reset before the job so waitStatus sees only this print's callbacks.
        initStatus();
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 3");
        Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 4");
        String path = Environment.getExternalStorageDirectory().toString() + "/quaralix/qr_code.bmp";
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 5");
        AndroidBmpUtil bmpUtils =  new AndroidBmpUtil();
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 6");
        bmpUtils.save(bmp, path);
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 7");
        mPosPrinter.addBmpToCurCache(path);
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 8");
        mPosPrinter.print();
        GhLogger.log("lbpr", "PRINT_BITMAP_REQUESTED 9");
        // Same result codes as printString.
        return waitStatus();
    }
}
