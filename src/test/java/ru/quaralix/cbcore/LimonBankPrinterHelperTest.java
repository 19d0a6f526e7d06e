/*
 * Checks LimonBankPrinterHelper's static printer calls under Robolectric against the PosPrinter
 * the helper holds. Each test starts the helper with initPrinter, reads its private static
 * mPosPrinter by reflection, and inspects what that printer put on its printed list. tearDown
 * stops the helper after each test. The tests cover text lines and feeds, images saved as BMP
 * files, the error code of a failed job, status probing, the code 17 once stopped, and the bit
 * layout of QR code bytes.
 */
package ru.quaralix.cbcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pos.sdk.printer.PosPrinter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimonBankPrinterHelperTest {
    /**
     * Robolectric's application context, passed to initPrinter and printBitMap.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The printer prints on its own thread, but the tests read printed right after each helper
     * call returns, so they expect the helper's calls to wait until the job is reported done.
     */
    private PosPrinter printer;

    @Before
    public void setUp() throws Exception {
        LimonBankPrinterHelper.initPrinter(ctx);
        // A null owner reads a static field, so mPosPrinter has to stay static; otherwise
        // f.get(null) throws NullPointerException and every test fails in setUp.
        printer = (PosPrinter) field(LimonBankPrinterHelper.class, null, "mPosPrinter");
    }

    @After
    public void tearDown() {
        LimonBankPrinterHelper.stopPrinter();
    }

    /**
     * getDeclaredField searches only class c itself, not its superclasses, and throws
     * NoSuchFieldException if the field is renamed; setAccessible lets private fields be read.
     */
    private static Object field(Class<?> c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Only text items carry text, so a bitmap or raw-data item adds a null entry here.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (PosPrinter.Printed p : printer.printed) {
            texts.add(p.text);
        }
        return texts;
    }

    /**
     * Encodes the image as PNG bytes, the form in which printBitMap is handed images in these
     * tests.
     */
    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void printsLinesLeftAlignedInFont20AndFeeds() {
        assertEquals(0, LimonBankPrinterHelper.printString("A\nB"));
        assertEquals(0, LimonBankPrinterHelper.printFeed());
        // "A\nB" is expected to print as two lines, and printFeed to add four lines holding one
        // space each.
        assertEquals(Arrays.asList("A", "B", " ", " ", " ", " "), texts());
        // Each item keeps the parameters in force when it was cached, so all six must show font 20
        // and align 0 (left).
        for (PosPrinter.Printed p : printer.printed) {
            assertEquals(20, p.fontSize);
            assertEquals(0, p.printAlign);
        }
    }

    @Test
    public void printsImageAsBmpFileCentred() throws Exception {
        // The red top-left pixel and blue bottom-right pixel catch a BMP whose rows are flipped,
        // whose columns are mirrored or whose colour channels are swapped.
        BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xFF0000);
        img.setRGB(4, 2, 0x0000FF);
        byte[] data = png(img);
        assertEquals(0, LimonBankPrinterHelper.printBitMap(ctx, data, data.length));

        PosPrinter.Printed p = printer.printed.get(0);
        // Align 1 is centre.
        assertEquals(1, p.printAlign);
        byte[] file = Files.readAllBytes(new File(p.bitmapPath).toPath());
        // The file is decoded by both Android's BitmapFactory and ImageIO, so it must be a BMP
        // that both readers accept.
        Bitmap decoded = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(5, decoded.getWidth());
        assertEquals(3, decoded.getHeight());
        BufferedImage bmp = ImageIO.read(new File(p.bitmapPath));
        assertEquals(5, bmp.getWidth());
        assertEquals(3, bmp.getHeight());
        // getRGB returns ARGB; masking with 0xFFFFFF drops the alpha byte.
        assertEquals(0xFF0000, bmp.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, bmp.getRGB(4, 2) & 0xFFFFFF);
    }

    @Test
    public void printerErrorIsReturnedAndNextStatusProbes() throws Exception {
        // a file where the BMP's folder should be: the BMP cannot be written, the printer finds no image
        assertTrue(new File(Environment.getExternalStorageDirectory(), "quaralix").createNewFile());
        byte[] data = png(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
        // The job then names a file that does not exist, so the printer reports ERROR_NO_IMAGE (5)
        // and prints nothing; the helper is expected to return that code.
        assertEquals(PosPrinter.ERROR_NO_IMAGE, LimonBankPrinterHelper.printBitMap(ctx, data, data.length));
        assertTrue(printer.printed.isEmpty());

        // After a failed job, a status call is expected to probe by printing one line holding a
        // single space, and to return 0 when that succeeds.
        assertEquals(0, LimonBankPrinterHelper.getPrinterStatus(false));
        assertEquals(Arrays.asList(" "), texts());
    }

    @Test
    public void printerStatus() {
        assertEquals(0, LimonBankPrinterHelper.getPrinterStatus(true));
        // A status call with true is expected to send raw data of a single zero byte.
        assertArrayEquals(new byte[] {0}, printer.printed.get(0).rawData);
        // ready and no error since: answered without printing
        assertEquals(0, LimonBankPrinterHelper.getPrinterStatus(false));
        // The second call added nothing, so the list still holds only the probe from the first.
        assertEquals(1, printer.printed.size());
    }

    @Test
    public void withoutPrinterCallsGive17() throws Exception {
        // tearDown calls stopPrinter again, so a second stop must not throw.
        LimonBankPrinterHelper.stopPrinter();
        // After stopping, the helper must have removed its listener from the printer.
        assertNull(field(PosPrinter.class, printer, "listener"));
        assertEquals(17, LimonBankPrinterHelper.printString("A"));
        assertEquals(17, LimonBankPrinterHelper.getPrinterStatus(false));
    }

    @Test
    public void qrCodeHoldsZxingMatrixAsBitRows() throws Exception {
        // createQrCode takes the format as a BarcodeFormat ordinal.
        int qr = BarcodeFormat.QR_CODE.ordinal();
        String text = "t=20240101T1200&s=123.45&fn=9999";
        byte[] out = LimonBankPrinterHelper.createQrCode(text, 60, 60, qr);
        // Reference matrix from ZXing with the same text, format and size, against which every bit
        // is compared.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 60, 60);
        // Output layout: width and height as 4-byte big-endian ints (ByteBuffer's default order),
        // then h rows of ppr bytes each.
        ByteBuffer header = ByteBuffer.wrap(out);
        int w = header.getInt();
        int h = header.getInt();
        assertEquals(m.getWidth(), w);
        assertEquals(m.getHeight(), h);
        // Rows are padded to whole bytes: for a width of 60, ppr = 67 / 8 = 8, which gives 64 bits
        // per row with the last 4 zero.
        int ppr = (w + 7) / 8;
        assertEquals(8 + ppr * h, out.length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < ppr * 8; x++) {
                // Bit x lies in byte x / 8 of its row, most significant first: x = 9 is byte 1
                // with mask 0x80 >> 1 = 0x40.
                boolean set = (out[8 + y * ppr + x / 8] & (0x80 >> (x % 8))) != 0;
                // Padding bits past the width must be clear.
                assertEquals(x < w && m.get(x, y), set);
            }
        }

        // Empty text is expected to give only the 8-byte header, with width and height 0.
        assertArrayEquals(new byte[8], LimonBankPrinterHelper.createQrCode("", 60, 60, qr));
        // An ordinal one past the last format is expected to throw rather than return a result.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> LimonBankPrinterHelper.createQrCode(text, 60, 60, BarcodeFormat.values().length));
    }
}
