/*
 * Error correction levels, each holding the two-bit code that QrCodeWriter passes to ZXing's
 * forBits to pick ZXing's matching level.
 */
package app.qrcode.level;

public enum ErrorCorrectionLevel {

    L(0x01),
    M(0x00),
    Q(0x03),
    H(0x02);

    // corresponds to encoded 2-bit value of data: 00, 01, 10, 11
    private static final ErrorCorrectionLevel[] LEVELS_BY_BITS = {M, L, H, Q};

    private final int bits;

    ErrorCorrectionLevel(int bits) {
        this.bits = bits;
    }


    public int getBits() {
        return bits;
    }

}
