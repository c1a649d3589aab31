/*
 * Subclasses supply seeking and exact reads. Every typed read here pulls its bytes through
 * readFully and decodes them with a ByteBuffer set to the current order, which is big-endian until
 * order is called.
 */
package com.tencent.start.cgs.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An input stream that can seek, with typed reads in a byte order that stays set between calls.
 */
public abstract class RandomAccessDataInput extends InputStream {
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    public abstract void seek(long pos) throws IOException;

    public abstract void readFully(byte[] b, int off, int len) throws IOException;

    public abstract int skipBytes(int n) throws IOException;

    public void order(ByteOrder order) {
        this.order = order;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public byte[] readBytes(int len) throws IOException {
        byte[] b = new byte[len];
        readFully(b);
        return b;
    }

    public byte[] readBytes(long offset, int len) throws IOException {
        seek(offset);
        // The position afterwards is offset plus len, so the next read continues from there.
        return readBytes(len);
    }

    private ByteBuffer read(int len) throws IOException {
        return ByteBuffer.wrap(readBytes(len)).order(order);
    }

    public byte readByte() throws IOException {
        return read(1).get();
    }

    public short readShort() throws IOException {
        return read(2).getShort();
    }

    public int readUnsignedShort() throws IOException {
        // Masking keeps the 16 bits as a non-negative int: a stored 0xFFFF reads as 65535, not -1.
        return readShort() & 0xFFFF;
    }

    public int readInt() throws IOException {
        return read(4).getInt();
    }

    public long readUnsignedInt() throws IOException {
        // The same masking widened to long, so 0xFFFFFFFF reads as 4294967295.
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() throws IOException {
        return read(8).getLong();
    }
}
