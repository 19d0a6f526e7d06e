/*
 * Builds the whole BMP image in one little-endian ByteBuffer, headers first and then the pixel
 * rows, and writes it to the file in one call. The caller gets only true or false, and failures
 * are logged through GhLogger.
 */
package ru.quaralix.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a Bitmap as an uncompressed 24-bit BMP file (BITMAPFILEHEADER and BITMAPINFOHEADER,
 * rows bottom-up, each padded to a multiple of 4 bytes). The alpha channel is dropped.
 */
public class AndroidBmpUtil {
    private static final int HEADER_SIZE = 14 + 40;
    private static final int PIXELS_PER_METER = 2835; // 72 dpi

    /**
     * Creates the parent folders if needed and overwrites the file. Returns false if the file
     * cannot be written.
     */
    public boolean save(Bitmap bitmap, String path) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Each row is rounded up to a multiple of 4 bytes: a row of 5 pixels is 15 bytes and
        // becomes 16, with one padding byte.
        int rowSize = (w * 3 + 3) & ~3;
        int imageSize = rowSize * h;
        // allocate zero-fills the buffer, which the padding skip below relies on. The buffer holds
        // the whole file, 54 + rowSize * h bytes.
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        // BITMAPFILEHEADER: signature, file size, reserved, offset of the pixels
        buf.put((byte) 'B').put((byte) 'M').putInt(HEADER_SIZE + imageSize).putInt(0).putInt(HEADER_SIZE);
        // BITMAPINFOHEADER: a positive height means bottom-up rows; 1 plane, 24 bits, no compression
        buf.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(imageSize).putInt(PIXELS_PER_METER).putInt(PIXELS_PER_METER).putInt(0).putInt(0);

        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The last bitmap row is written first, because a positive height in the header makes the
        // file bottom-up.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                // getPixels gives ARGB ints: the low byte is blue, then green, then red. The top
                // byte, alpha, is not written.
                buf.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16)); // blue, green, red
            }
            buf.position(buf.position() + rowSize - w * 3); // padding stays zero
        }

        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // If the folder cannot be created, the FileOutputStream constructor fails with an
            // IOException and the method returns false.
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buf.array());
            return true;
        } catch (IOException e) {
            GhLogger.log2("bmp", "BMP save error: " + e);
            return false;
        }
    }
}
