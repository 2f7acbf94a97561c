/*
 * Renders a ZXing BitMatrix as an ARGB_8888 Android bitmap, with set bits drawn opaque black and
 * clear bits opaque white.
 */
package app.bitmap;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;

public class BitmapConverter {
    public Bitmap toBitmap(BitMatrix matrix) {

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Rows are stored one after another: with width 10, pixel (3, 2) lands at index
                // 23.
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0 /* offset */, width /* stride */, 0, 0, width, height);
        return bitmap;
    }
}
