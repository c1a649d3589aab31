/*
 * Keeps written bytes in a growable array with a cursor and a logical length. Each write copies at
 * the cursor, grows the array if needed and raises the length when the cursor passes it. Typed
 * writes turn values into bytes in the parent's byte order, and toByteArray copies out only the
 * first length bytes.
 */
package com.tencent.start.cgs.tools;

import java.util.Arrays;

/**
 * A random-access output in memory: a write past the end extends it, and the bytes past the end are always zero.
 */
public class RandomAccessByteArrayOutputStream extends RandomAccessDataOutput {
    private byte[] buf;
    private int pos = 0;
    private int len = 0;

    public RandomAccessByteArrayOutputStream(int initialSize) {
        buf = new byte[initialSize];
    }

    private void ensureCapacity(int size) {
        if (size > buf.length) {
            // Grows to double the old size, or to exactly size when that is larger: from 16 bytes,
            // a need of 20 gives 32 and a need of 40 gives 40.
            buf = Arrays.copyOf(buf, Math.max(size, 2 * buf.length));
        }
    }

    public void seek(long pos) {
        this.pos = (int) pos;
    }

    public int getPosition() {
        return pos;
    }

    public int getLength() {
        return len;
    }

    public void setLength(long newLength) {
        ensureCapacity((int) newLength);
        // Shrinking zeroes the cut-off bytes, so a later write past the new end leaves zeros in
        // any gap.
        if (newLength < len) {
            Arrays.fill(buf, (int) newLength, len, (byte) 0);
        }
        len = (int) newLength;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, len);
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int size) {
        ensureCapacity(pos + size);
        System.arraycopy(b, off, buf, pos, size);
        pos += size;
        len = Math.max(len, pos);
    }

    @Override
    public void writeByte(int v) {
        write(v);
    }

    @Override
    public void writeShort(int v) {
        write(toBytes(v, 2), 0, 2);
    }

    @Override
    public void writeInt(int v) {
        write(toBytes(v, 4), 0, 4);
    }

    @Override
    public void writeLong(long v) {
        write(toBytes(v, 8), 0, 8);
    }
}
