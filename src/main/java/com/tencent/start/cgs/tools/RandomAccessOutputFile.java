/*
 * Provides seekable, length-settable byte outputs behind one abstract type, with three backends (a
 * local RandomAccessFile, a synchronous NFSv3 writer and an asynchronous NFSv3 writer) plus a
 * delegating wrapper. Both NFS writers buffer bytes at a tracked file offset and send them with
 * DATA_SYNC writes, creating the remote file lazily on the first non-empty send through
 * createNewFile. The async writer hands full buffers to a background thread through a bounded
 * linked queue, and that thread merges adjacent buffers into single writes; its failures are
 * stored and rethrown from the next write, seek or close. The from factories pick the backend,
 * mapping NFS files to the async writer.
 */
package com.tencent.start.cgs.tools;

import com.emc.ecs.nfsclient.nfs.NfsCreateMode;
import com.emc.ecs.nfsclient.nfs.NfsException;
import com.emc.ecs.nfsclient.nfs.NfsSetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsStatus;
import com.emc.ecs.nfsclient.nfs.NfsTime;
import com.emc.ecs.nfsclient.nfs.NfsWriteResponse;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RandomAccessOutputFile extends RandomAccessDataOutput {
    /**
     * Sizes the payload list in the async writer; with 64 KiB buffers, (1048576 + 65535) / 65536
     * gives a capacity of 16.
     */
    static final int MaxWriteBytes = 1024*1024;

    public abstract long length() throws IOException;

    public abstract long getFilePointer() throws IOException;

    public abstract void seek(long pos) throws IOException;

    public abstract void setLength(long newLength) throws IOException;

    /**
     * Forwards each overridden call to output unchanged, so a subclass can override just the calls
     * it needs to alter.
     */
    public static class WrapperRandomAccessOutputFile extends RandomAccessOutputFile {
        public final RandomAccessOutputFile output;

        public WrapperRandomAccessOutputFile(RandomAccessOutputFile output) {
            this.output = output;
        }

        @Override
        public long length() throws IOException {
            return output.length();
        }

        @Override
        public long getFilePointer() throws IOException {
            return output.getFilePointer();
        }

        @Override
        public void seek(long pos) throws IOException {
            output.seek(pos);
        }

        @Override
        public void setLength(long newLength) throws IOException {
            output.setLength(newLength);
        }

        @Override
        public void flush() throws IOException {
            output.flush();
        }

        @Override
        public void close() throws IOException {
            output.close();
        }

        @Override
        public void write(int b) throws IOException {
            output.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            output.write(b, off, len);
        }
    }

    /**
     * Local-disk backend: each call maps straight to the wrapped RandomAccessFile, which tracks
     * the position itself, so nothing is buffered here.
     */
    public static class RandomAccessNativeOutputFile extends RandomAccessOutputFile {
        final RandomAccessFile file;

        public RandomAccessNativeOutputFile(RandomAccessFile file) {
            this.file = file;
        }

        /**
         * Opens in "rw" mode, which creates the file if it does not exist.
         */
        public RandomAccessNativeOutputFile(File file) throws IOException {
            this.file = new RandomAccessFile(file, "rw");
        }

        @Override
        public void close() throws IOException {
            file.close();
        }

        @Override
        public long length() throws IOException {
            return file.length();
        }

        @Override
        public long getFilePointer() throws IOException {
            return file.getFilePointer();
        }

        @Override
        public void seek(long pos) throws IOException {
            file.seek(pos);
        }

        @Override
        public void setLength(long newLength) throws IOException {
            file.setLength(newLength);
        }

        @Override
        public void flush() throws IOException {
            // Forces written bytes down to the storage device through the file descriptor, because
            // RandomAccessFile holds no user-space buffer that could be flushed.
            file.getFD().sync();
        }

        @Override
        public void write(int b) throws IOException {
            file.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            file.write(b, off, len);
        }
    }

    public static RandomAccessOutputFile from(RandomAccessFile file) {
        return new RandomAccessNativeOutputFile(file);
    }

    public static RandomAccessOutputFile from(File file) throws IOException {
        return new RandomAccessNativeOutputFile(new RandomAccessFile(file, "rw"));
    }

    /**
     * Creates the NFS file in GUARDED mode with uid and gid 0. Returns 1 when created and 0 when
     * the server reports that it already exists, which callers also count as success. Returns -1
     * for any other NFS error and -2 after printing the stack of any other IOException; callers
     * test for >= 0.
     */
    static int createNewFile(final Nfs3File file) {
        try {
            NfsSetAttributes attributes = new NfsSetAttributes(
                    292L, // 0444
                    0L, // uid
                    0L, // gid
                    NfsTime.SET_TO_CURRENT_ON_SERVER,
                    NfsTime.SET_TO_CURRENT_ON_SERVER);
            file.create(NfsCreateMode.GUARDED, attributes, null);
            return 1;
        } catch (NfsException e) {
            if (e.getStatus() == NfsStatus.NFS3ERR_EXIST) {
                // Ignore re-create file error
                return 0;
            }
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Synchronous NFS backend: bytes collect in buf and are written on the calling thread by
     * sendImmediately whenever buf fills, the position moves, or flush or close is called. filePos
     * is the remote offset of buf's first byte.
     */
    public static class RandomAccessNfsOutputFile extends RandomAccessOutputFile {
        private final Nfs3File file;
        private final ByteBuffer buf;
        private long filePos = 0L;
        /**
         * Set after the first successful createNewFile, so later sends skip it.
         */
        private boolean created = false;

        public RandomAccessNfsOutputFile(final Nfs3File file) {
            this(file, 64*1024);
        }

        public RandomAccessNfsOutputFile(final Nfs3File file, int bufSize) {
            this.file = file;
            buf = ByteBuffer.allocate(bufSize);
        }

        @Override
        public void close() throws IOException {
            // Only sends the pending bytes.
            sendImmediately();
        }

        @Override
        public long length() throws IOException {
            // Bytes still in buf have not been sent, so this server-side length does not include
            // them.
            return file.lengthEx();
        }

        @Override
        public long getFilePointer() {
            // Logical position is the buffer's remote offset plus the bytes buffered; for example,
            // filePos 4096 with 100 bytes in buf gives 4196.
            return filePos + buf.position();
        }

        @Override
        public void seek(long pos) throws IOException {
            if (pos < 0) {
                throw new IOException("Negative seek offset");
            }
            // Seeking to the current position keeps the buffer. Otherwise the pending bytes must
            // go out at the old offset first, because once filePos changes they would be written
            // at the new one.
            if (pos != getFilePointer()) {
                sendImmediately();
                filePos = pos;
            }
        }

        @Override
        public void setLength(long newLength) throws IOException {
            // Truncates or extends the remote file directly; buf is not sent first.
            NfsSetAttributes attr = new NfsSetAttributes();
            attr.setSize(newLength);
            file.setAttributes(attr);
        }

        @Override
        public void flush() throws IOException {
            sendImmediately();
        }

        @Override
        public void write(int b) throws IOException {
            // A full buffer is sent before the byte is added, so buf never overflows.
            if (0 == buf.remaining()) {
                sendImmediately();
            }
            buf.put((byte)b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0) {
                throw new IOException("Negative write offset");
            }
            // Copies in chunks of whatever room buf has and sends buf each time it fills. For
            // example, with 60 KiB already in a 64 KiB buffer, a 10 KiB write puts 4 KiB, sends 64
            // KiB, then puts 6 KiB.
            int end = off + len;
            do {
                int size = buf.remaining();
                if (0 == size) {
                    sendImmediately();
                    size = buf.remaining();
                }
                if (size > end - off) {
                    size = end - off;
                }
                buf.put(b, off, size);
                off += size;
            } while (off < end);
        }


        public void sendImmediately() throws IOException {
            // When nothing is buffered, nothing is sent and the file is not created.
            if (buf.position() <= 0) {
                buf.clear();
                return;
            }
            // Creation happens on the first non-empty send, so an output that never writes any
            // bytes creates no file.
            if (!created) {
                created = (createNewFile(file) >= 0);
                if (!created) {
                    throw new IOException("count not create file: " + file);
                }
            }
            // filePos advances before the write so the next buffer starts right after this one;
            // flip makes buf readable from 0 up to the byte count.
            long pos = filePos;
            filePos += buf.position();
            buf.flip();

            List<ByteBuffer> payloads = new ArrayList<>(2);
            payloads.add(buf);
            NfsWriteResponse resp = file.write(pos, payloads, 1); // DATA_SYNC
            buf.clear();
            if (!resp.stateIsOk())
                throw new IOException(resp.toString());
        }
    }

    /**
     * Asynchronous NFS backend: callers fill writeBuffer under this object's lock. Full buffers
     * are stamped with their file offset and appended to a linked queue guarded by writeQueueLock,
     * which writeThread drains and sends. queueSize bounds the queue at maxQueueSize, and
     * producers block on the queueSize monitor until the writer takes the queue.
     */
    public static class RandomAccessOutputNfsFileAsync extends RandomAccessOutputFile {
        /**
         * Queue node: a flipped buffer ready to be read, plus pos, the file offset of its first
         * byte.
         */
        private static class Buffer {
            Buffer next;
            final ByteBuffer buf;
            long pos = 0;
            Buffer(int bufSize) {
                buf = ByteBuffer.allocate(bufSize);
            }
        }

        private final Nfs3File file;
        private final int bufSize;
        private boolean created = false;
        private boolean closed = false;
        /**
         * File offset of writeBuffer's first byte; flushBuffer advances it as each buffer is
         * handed off.
         */
        private long filePos = 0L;
        private Buffer writeBuffer;
        private Buffer writeQueueHead = null;
        private Buffer writeQueueTail = null;
        private final Object writeQueueLock = new Object();
        private final AtomicInteger queueSize = new AtomicInteger(0);
        private final int maxQueueSize;
        private final Thread writeThread;
        /**
         * Failure recorded by nfsWrite or by an interrupt of the writer; volatile so producer
         * threads see it and rethrow it.
         */
        private volatile IOException exception;

        public RandomAccessOutputNfsFileAsync(final Nfs3File file) {
            this(file, 64*1024, 1024);
        }

        public RandomAccessOutputNfsFileAsync(final Nfs3File file, int bufSize, int maxQueueSize) {
            this.file = file;
            this.bufSize = bufSize;
            this.maxQueueSize = maxQueueSize;

            writeBuffer = new Buffer(bufSize);
            // Writer loop: it waits while the queue is empty and not closed, then detaches the
            // whole list and resets the count in one locked step, so producers append to a fresh
            // list while the old one is written. It exits on a stored exception, or when woken
            // after close with nothing queued.
            writeThread = new Thread(() -> {
                while (exception == null) {
                    Buffer writeQueue;
                    int queueSize;
                    synchronized (writeQueueLock) {
                        if (writeQueueHead == null && !closed) {
                            try {
                                writeQueueLock.wait();
                            } catch (InterruptedException e) {
                                exception = new IOException(e.getMessage());
                                return;
                            }
                        }
                        writeQueue = writeQueueHead;
                        writeQueueTail = null;
                        writeQueueHead = null;
                        queueSize = this.queueSize.getAndSet(0);
                    }
                    // A count at the limit means a producer may be blocked in queue; wake one now
                    // that the queue is empty.
                    if (queueSize >= maxQueueSize) {
                        synchronized (this.queueSize) {
                            this.queueSize.notify();
                        }
                    }
                    if (writeQueue != null) {
                        nfsWrite(writeQueue);
                    } else if (closed) {
                        break;
                    }
                }
                // On exit, wake every blocked producer so each can recheck its condition instead
                // of waiting on a thread that is gone.
                synchronized (queueSize) {
                    queueSize.notifyAll();
                }
            });
            writeThread.start();
        }

        private void nfsWrite(Buffer writeQueue) {
            try {
                if (!created) {
                    created = (createNewFile(file) >= 0);
                    if (!created) {
                        throw new IOException("count not create file: " + file);
                    }
                }
                // Caps one merged write at 1020 KiB (1044480 bytes); with 64 KiB buffers at most
                // 15 full ones fit, since 16 would make 1048576.
                int maxPayloadSize = 1020*1024;
                for (Buffer next = writeQueue; next != null; ) {
                    Buffer buffer = next;
                    next = next.next;
                    List<ByteBuffer> payloads = new ArrayList<>((MaxWriteBytes + bufSize - 1) / bufSize);
                    long pos = buffer.pos;
                    long payloadSize = buffer.buf.remaining();
                    payloads.add(buffer.buf);
                    // Merge queued buffers that are contiguous with the current payload
                    while (next != null && payloadSize + next.buf.remaining() <= maxPayloadSize) {
                        // A node that starts exactly where the payload ends is appended, and one
                        // that ends exactly where it starts is prepended, moving pos back. For
                        // example, a 100-byte payload at 0 followed by a 50-byte node at 100 gives
                        // one 150-byte write at 0. Any gap or overlap ends the merge.
                        if (pos + payloadSize == next.pos) {
                            payloads.add(next.buf);
                        } else if (next.pos + next.buf.remaining() == pos) {
                            payloads.add(0, next.buf);
                            pos = next.pos;
                        } else {
                            break;
                        }
                        payloadSize += next.buf.remaining();
                        next = next.next;
                    }
                    NfsWriteResponse resp = file.write(pos, payloads, 1); // DATA_SYNC
                    if (!resp.stateIsOk())
                        throw new IOException(resp.toString());
                }
            } catch (IOException e) {
                // The error is stored rather than thrown because this usually runs on the writer
                // thread; the loop then stops and callers rethrow it.
                exception = e;
            }
        }

        /**
         * Order matters: the writer is stopped and joined first. Then the partly filled
         * writeBuffer is queued with must set, so the limit cannot block, and whatever is left is
         * written on this thread because no writer remains.
         */
        @Override
        public void close() throws IOException {
            if (exception != null) {
                throw exception;
            }
            closed = true;
            if (null != writeThread) {
                try {
                    synchronized (writeQueueLock) {
                        writeQueueLock.notify();
                    }
                    writeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Buffer buffer = flushBuffer();
            if (buffer != null) {
                queue(buffer, true);
            }
            buffer = writeQueueHead;
            writeQueueTail = null;
            writeQueueHead = null;
            queueSize.getAndSet(0);
            if (buffer != null) {
                nfsWrite(buffer);
            }
            if (exception != null) {
                throw exception;
            }
        }

        @Override
        public long length() throws IOException {
            return file.lengthEx();
        }

        @Override
        public synchronized long getFilePointer() {
            return filePos + writeBuffer.buf.position();
        }

        @Override
        public void seek(long pos) throws IOException {
            if (pos < 0) {
                throw new IOException("Negative seek offset");
            }
            if (exception != null) {
                throw exception;
            }
            // Moving the pointer detaches the current buffer with its old offset. The buffer is
            // then queued outside the lock, so a full queue blocks without holding this object.
            if (pos != getFilePointer()) {
                Buffer buffer = null;
                synchronized (this) {
                    buffer = flushBuffer();
                    filePos = pos;
                }
                if (buffer != null) {
                    queue(buffer, false);
                }
            }
        }

        @Override
        public void setLength(long newLength) throws IOException {
            NfsSetAttributes attr = new NfsSetAttributes();
            attr.setSize(newLength);
            file.setAttributes(attr);
        }

        @Override
        public void flush() {
        }

        @Override
        public void write(int b) throws IOException {
            if (exception != null) {
                throw exception;
            }
            Buffer buffer = null;
            synchronized (this) {
                if (0 == writeBuffer.buf.remaining()) {
                    buffer = flushBuffer();
                }
                writeBuffer.buf.put((byte)b);
            }
            // Queued outside the lock, so waiting on a full queue does not block getFilePointer or
            // other writers.
            if (buffer != null) {
                queue(buffer, false);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0) {
                throw new IOException("Negative write offset");
            }
            if (exception != null) {
                throw exception;
            }
            int end = off + len;
            do {
                Buffer buffer = null;
                synchronized (this) {
                    int size = writeBuffer.buf.remaining();
                    if (0 == size) {
                        buffer = flushBuffer();
                        size = writeBuffer.buf.remaining();
                    }
                    if (size > end - off) {
                        size = end - off;
                    }
                    writeBuffer.buf.put(b, off, size);
                    off += size;
                }
                if (buffer != null) {
                    queue(buffer, false);
                }
            } while (off < end);
        }

        /**
         * Hands off the current buffer: stamps it with filePos, installs a fresh buffer, advances
         * filePos by the byte count and flips the old buffer for reading. Returns null when
         * nothing is buffered. Write and seek call it under this object's lock.
         */
        private Buffer flushBuffer() {
            if (writeBuffer.buf.position() == 0) {
                writeBuffer.buf.clear();
                return null;
            }
            Buffer buffer = writeBuffer;
            buffer.pos = filePos;
            writeBuffer = new Buffer(bufSize);
            filePos += buffer.buf.position();
            buffer.buf.flip();
            return buffer;
        }

        /**
         * Appends buffer at the tail and wakes the writer. must forces the append past
         * maxQueueSize; otherwise a full queue makes it wait on the queueSize monitor until the
         * writer takes the list or stops, then retry. A stored exception is rethrown on every
         * pass.
         */
        private void queue(Buffer buffer, boolean must) throws IOException {
            for ( ; ; ) {
                if (exception != null) {
                    throw exception;
                }
                synchronized (writeQueueLock) {
                    if (must || queueSize.get() < maxQueueSize) {
                        queueSize.incrementAndGet();
                        if (writeQueueTail != null) {
                            writeQueueTail.next = buffer;
                            writeQueueTail = buffer;
                        } else {
                            App.Assert(writeQueueHead == null);
                            writeQueueTail = buffer;
                            writeQueueHead = buffer;
                        }
                        buffer.next = null;
                        writeQueueLock.notify();
                        break;
                    }
                }
                synchronized (queueSize) {
                    // The recheck under the monitor avoids waiting after the writer has already
                    // drained the queue and sent its notify.
                    if (queueSize.get() >= maxQueueSize && exception == null) {
                        try {
                            queueSize.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * NFS files get the asynchronous writer with 64 KiB buffers and a queue of up to 1024 buffers.
     */
    public static RandomAccessOutputFile from(Nfs3File file) {
        return new RandomAccessOutputNfsFileAsync(file);
    }

    public static RandomAccessOutputFile from(AbstractFile file) throws IOException {
        // Chooses the backend by the reported class type; anything other than Nfs3File is cast to
        // a local java.io.File.
        if (file.getClassType().equals(Nfs3File.class)) {
            return new RandomAccessOutputNfsFileAsync((Nfs3File) file.asFile());
        }
        return new RandomAccessNativeOutputFile((File) file.asFile());
    }
}
