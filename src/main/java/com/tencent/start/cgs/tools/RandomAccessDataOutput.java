/*
 * Supplies the DataOutput methods on top of a subclass's write methods. Multi-byte values go
 * through toBytes, so the order set by order(), big-endian by default, decides their byte layout.
 * Floats and doubles reuse the int and long paths on their raw bits.
 */
package com.tencent.start.cgs.tools;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * An output stream with the writes of {@link DataOutput}, in the byte order set by {@link #order(ByteOrder)}.
 */
public abstract class RandomAccessDataOutput extends OutputStream implements DataOutput {
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    public void order(ByteOrder order) {
        this.order = order;
    }

    protected byte[] toBytes(long v, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte takes the shift for its place: 0x1234 with size 2 gives 12 34 in
            // big-endian and 34 12 otherwise, and bits above size bytes are dropped.
            b[i] = (byte) (v >>> (8 * (ByteOrder.BIG_ENDIAN == order ? size - 1 - i : i)));
        }
        return b;
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) throws IOException {
        write(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        write(toBytes(v, 2));
    }

    @Override
    public void writeChar(int v) throws IOException {
        writeShort(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        write(toBytes(v, 4));
    }

    @Override
    public void writeLong(long v) throws IOException {
        write(toBytes(v, 8));
    }

    @Override
    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low eight bits of each char are written, one byte per char.
            write(s.charAt(i));
        }
    }

    @Override
    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // DataOutputStream writes its two-byte length big-endian whatever order is set, then the
        // modified UTF-8 bytes, straight into this stream.
        new DataOutputStream(this).writeUTF(s);
    }
}
