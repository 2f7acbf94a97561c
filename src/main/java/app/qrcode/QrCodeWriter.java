package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import app.qrcode.level.ErrorCorrectionLevel;

import java.util.Map;

/**
 * Renders text as a QR code in a BitMatrix at least as large as the requested size, with the code
 * centred.
 */
public final class QrCodeWriter implements Writer {

    /**
     * Each module becomes a square block of `multiple` pixels. A 0x0 request gives an output of
     * exactly the code plus quiet zone, with multiple 1.
     */
    private static BitMatrix scaleToFit(QRCode qrCode, int width, int height, int quietZone) {
        ByteMatrix matrix = qrCode.getMatrix();
        // No output size can be worked out without an encoded matrix.
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The quiet zone is added on both sides, so it counts twice: 25 modules with a margin of 4
        // gives 33.
        int qrWidth = matrixWidth + (quietZone << 1);
        int qrHeight = matrixHeight + (quietZone << 1);
        // Raising the output to the code's own size keeps multiple at 1 or more, even when the
        // caller asks for less, including 0.
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // The smaller ratio keeps modules square. Space left over on the other axis becomes
        // padding.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
        // Integer division puts an odd leftover pixel on the right or bottom edge.
        int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

        // Only dark modules are written below. Every other pixel keeps the matrix's initial value.
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int y = 0, yOutput = topPadding; y < matrixHeight; y++, yOutput += multiple) {
            // Write the contents of this row of the barcode
            for (int x = 0, xOutput = leftPadding; x < matrixWidth; x++, xOutput += multiple) {
                // Only the value 1 is treated as a dark module.
                if (matrix.get(x, y) == 1) {
                    output.setRegion(xOutput, yOutput, multiple, multiple);
                }
            }
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
            throws WriterException {
        return encode(contents, format, width, height, null);
    }

    /**
     * Requires non-empty contents, QR_CODE and non-negative dimensions. A zero width or height
     * means "smallest that fits".
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {

        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
                    height);
        }

        // Without hints, level L and a quiet zone of 4 modules are used.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Going through toString accepts either an ErrorCorrectionLevel constant or its
                // name. An unknown name makes valueOf throw IllegalArgumentException.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // Accepts an Integer or a numeric string. Anything else throws
                // NumberFormatException.
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        // The whole hints map is passed to the encoder, not just the two keys read above.
        QRCode qrCode = Encoder.encode(contents,
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.forBits(errorCorrectionLevel.getBits()), hints);
        return scaleToFit(qrCode, width, height, quietZone);
    }

}
