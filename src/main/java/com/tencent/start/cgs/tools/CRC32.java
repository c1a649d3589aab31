package com.tencent.start.cgs.tools;

/**
 * The zip CRC-32 (the same values as java.util.zip.CRC32), whose running value can be taken with {@link #crc()}
 * and restored with {@link #reset(int)}.
 */
public class CRC32 {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    private int crc = 0;

    public void update(byte[] b, int off, int len) {
        int c = ~crc;
        for (int i = off; i < off + len; i++) {
            c = TABLE[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        crc = ~c;
    }

    public long getValue() {
        return crc & 0xFFFFFFFFL;
    }

    public int crc() {
        return crc;
    }

    public void reset() {
        crc = 0;
    }

    public void reset(int crc) {
        this.crc = crc;
    }
}
