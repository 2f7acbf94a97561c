/*
 * Tests QrCodeWriter. A matrix of the asked size decodes back to its text through ZXing's reader.
 * Margin and error-correction hints change the module count, whether given as values or strings.
 * Empty text, another barcode format or a negative size throw IllegalArgumentException.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.util.Map;

public class QrCodeWriterTest {
    private final QrCodeWriter writer = new QrCodeWriter();

    @Test
    public void matrixDecodesBackToTheText() throws Exception {
        BitMatrix matrix = writer.encode("http://host:8080", BarcodeFormat.QR_CODE, 200, 160);
        assertEquals(200, matrix.getWidth());
        assertEquals(160, matrix.getHeight());
        int[] pixels = new int[200 * 160];
        for (int i = 0; i < pixels.length; i++) {
            // Row-major order: i = 200 is x 0, y 1. Set modules become black (0) and clear ones
            // white.
            pixels[i] = matrix.get(i % 200, i / 200) ? 0 : 0xFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 160, pixels)));
        assertEquals("http://host:8080", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void hintsSetTheMarginAndTheLevel() throws Exception {
        // 21 modules at version 1; level H needs version 3 (29 modules) for these 16 bytes.
        String text = "http://host:8080";
        // Size 0 gives the smallest matrix. It is 29 wide: version 1's 21 modules plus a default
        // quiet zone of 4 on each side, as the margin-0 case shows.
        assertEquals(29, writer.encode(text, BarcodeFormat.QR_CODE, 0, 0).getWidth());
        assertEquals(21, writer.encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.MARGIN, 0)).getWidth());
        // Margin and level work both as typed values and as strings.
        assertEquals(29, writer.encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.MARGIN, "0", EncodeHintType.ERROR_CORRECTION, "H")).getWidth());
    }

    @Test
    public void badRequestsThrow() {
        assertThrows(IllegalArgumentException.class,
                () -> writer.encode("", BarcodeFormat.QR_CODE, 1, 1));
        assertThrows(IllegalArgumentException.class,
                () -> writer.encode("a", BarcodeFormat.EAN_13, 1, 1));
        assertThrows(IllegalArgumentException.class,
                () -> writer.encode("a", BarcodeFormat.QR_CODE, -1, 1));
    }
}
