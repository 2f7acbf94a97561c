/*
 * Checks that BitmapConverter turns a 3 by 2 BitMatrix into a bitmap of the same size, with set
 * bits black and clear bits white.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapConverterTest {
    @Test
    public void setBitsAreBlackAndClearOnesWhite() {
        // Width 3 and height 2; set(x, y) takes the column first.
        BitMatrix matrix = new BitMatrix(3, 2);
        matrix.set(2, 0);
        matrix.set(0, 1);
        Bitmap bitmap = new BitmapConverter().toBitmap(matrix);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertEquals(Color.BLACK, bitmap.getPixel(2, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(0, 1));
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 1));
    }
}
