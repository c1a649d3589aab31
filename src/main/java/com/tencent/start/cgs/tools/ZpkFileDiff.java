/*
 * Builds a ".zdif" patch that turns an existing zpk pack into a new pack built from an input
 * directory, and applies such a patch. During diff, the inherited build() writes the new pack into
 * a virtual output that only reports where each byte would land. Each write is compared with the
 * matching file in the old pack version: equal 64 KiB blocks become MATCH parts pointing into the
 * old pack, and other bytes are copied into the zdif data entry as DIFF parts. The
 * onWriteFileBegin and onWriteFileEnd hooks bracket each file and merge its parts into one ordered
 * list, which is stored as a compressed index of seek, match and diff operations. patch replays
 * that index, copying from the zdif file or the old pack into the new file.
 */
package com.tencent.start.cgs.tools;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ZpkFileDiff extends ZpkFilePack {
    private static final String ZDIF_EXT_NAME = ".zdif";
    /**
     * The zdif file holds three zip-style entries in this order: header, raw diff data, then the
     * compressed operation index; patch checks each name in the same order.
     */
    private static final String ZDIF_HEADER_ENT_NAME = ".cgs_vfs_zdif";
    private static final String ZDIF_DATA_ENT_NAME = ".cgs_vfs_zdif_data";
    private static final String ZDIF_IDX_ENT_NAME = ".cgs_vfs_zdif_idx";
    /**
     * Matches are only recorded in whole blocks of this size, counted from the start of each
     * write.
     */
    private static final int PART_SIZE = 64 * 1024;

    /**
     * A run of size bytes at dstPos in the new pack, copied from srcPos in the zdif file for DIFF
     * or in the old pack for MATCH; next links it into a PartList.
     */
    static class Part {
        public final long srcPos;
        public final long dstPos;
        public final Object type;
        public long size;
        public Part next;

        public Part(Object type, long srcPos, long dstPos, long size) {
            this.type = type;
            this.srcPos = srcPos;
            this.dstPos = dstPos;
            this.size = size;
            this.next = null;
        }
    }

    /**
     * Singly linked FIFO of parts; size counts nodes, not bytes, and sizes the index buffer in
     * diff.
     */
    static class PartList {
        Part head, tail;
        int size = 0;

        /**
         * Returns null without change when empty; otherwise unlinks the head and clears tail once
         * the last node is removed.
         */
        Part pop() {
            Part n = this.head;
            if (size > 0) {
                --size;
                if (null == (this.head = n.next)) {
                    this.tail = null;
                } else {
                    n.next = null;
                }
            }
            return n;
        }

        void add(Part part) {
            part.next = null;
            if (null != tail) {
                tail.next = part;
            } else {
                head = part;
            }
            tail = part;
            size += 1;
        }

        /**
         * Splices the other list's nodes on without copying them, so both lists share those nodes
         * afterwards; size adds the node counts.
         */
        void add(PartList partList) {
            if (null == tail) {
                head = partList.head;
                tail = partList.tail;
            } else {
                if (null != partList.head) {
                    tail.next = partList.head;
                    tail = partList.tail;
                }
            }
            size += partList.size;
        }

        Part getHead() {
            return head;
        }

        Part getTail() {
            return tail;
        }

        boolean isEmpty() {
            return 0 == size;
        }
    }

    /**
     * Sums the byte sizes of all parts, unlike PartList.size which counts nodes.
     */
    static long getTotalSize(PartList l) {
        long size = 0;
        Part n = l.head;
        while (null != n) {
            size += n.size;
            n = n.next;
        }
        return size;
    }

    /**
     * Part types are compared with ==, so only these two objects may be used as types.
     */
    private static final Object DATA_TYPE_MATCH = Boolean.TRUE;
    private static final Object DATA_TYPE_DIFF = Boolean.FALSE;

    private ZpkFile.Finder finder;
    private ZpkFile.Version.Reader zpkReader;
    private AbstractFile outputFile;
    private RandomAccessOutputFile out;
    /**
     * Parts for the whole new pack in destination order; writes made outside any file go straight
     * here.
     */
    private final PartList partList = new PartList();
    private WritingFileInfo currentWritingFile;
    /**
     * Covers only the bytes written into the zdif data entry; a snapshot is restored whenever a
     * file's diff bytes are discarded.
     */
    private final CRC32 dataCrc32 = new CRC32();

    /**
     * Per-file state between onWriteFileBegin and onWriteFileEnd, holding the file's own parts
     * until they are merged or dropped.
     */
    class WritingFileInfo implements Closeable {
        final PartList partList = new PartList();
        final ZpkMetadata.FileNode fileNode;
        final ZpkMetadata.FileNode matchNode;
        final RandomAccessInputFile matchFile;
        final long diffPos, dstPos;
        final int crc;

        WritingFileInfo(ZpkMetadata.FileNode fileNode) throws IOException {
            this.fileNode = fileNode;
            // Looks up a file with the same relative name in the old version; with no counterpart,
            // matchFile is null and every byte of the file becomes DIFF.
            matchNode = zpkReader.getNode(fileNode.relativeName);
            matchFile = null != matchNode ? zpkReader.open(matchNode) : null;
            // Snapshots of the zdif write position, the new-pack position and the checksum state,
            // used to undo this file's diff output if it is canceled or found elsewhere in the old
            // pack.
            diffPos = out.getFilePointer();
            dstPos = output.getFilePointer();
            crc = dataCrc32.crc();
        }

        @Override
        public void close() throws IOException {
            if (null != matchFile) {
                matchFile.close();
            }
        }
    }

    /**
     * Stores nothing: it tracks position and length as a real file would and hands each write,
     * with its position, to onOutputWrite.
     */
    class ZpkDiffWrapperOutputFile extends RandomAccessOutputFile {
        long pos = 0, len = 0;
        final byte[] buf = new byte[1];

        @Override
        public long length() throws IOException {
            return len;
        }

        @Override
        public long getFilePointer() {
            return pos;
        }

        @Override
        public void seek(long pos) {
            this.pos = pos;
        }

        @Override
        public void setLength(long newLength) {
            this.len = newLength;
        }

        @Override
        public void write(int b) throws IOException {
            buf[0] = (byte) (b & 0xFF);
            this.write(buf, 0, 1);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            // Position is passed before advancing, so seeks by the builder produce parts whose
            // dstPos is not contiguous and later need seek operations.
            onOutputWrite(this.pos, buf, off, len);
            this.pos += len;
            if (this.pos > this.len) {
                this.len = this.pos;
            }
        }
    }

    public ZpkFileDiff() throws IOException {
        super();
    }

    /**
     * Asserts the list's last part ends exactly at dstPos, so a file's parts stay gapless in the
     * new pack.
     */
    protected static void checkPosition(PartList list, long dstPos) {
        Part part = list.getTail();
        App.Assert(null == part || part.dstPos + part.size == dstPos);
    }

    /**
     * Extends the tail when type matches and both source and destination continue it: a MATCH tail
     * (src 1000, dst 0, size 10) plus MATCH (src 1010, dst 10, size 5) becomes size 15; any gap
     * starts a new part.
     */
    protected static void addPart(PartList list, Object dataType, long srcPos, long dstPos, int size) {
        Part part = list.getTail();
        if (null != part && part.type == dataType
                && part.dstPos + part.size == dstPos
                && part.srcPos + part.size == srcPos) {
            part.size += size;
        } else {
            part = new Part(dataType, srcPos, dstPos, size);
            list.add(part);
        }
    }

    /**
     * Diff bytes go both to the zdif data entry and into its checksum.
     */
    private void writeDif(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        dataCrc32.update(buf, off, len);
    }

    /**
     * Splits one write of the new pack into MATCH and DIFF parts; diff bytes are appended to the
     * zdif file at its current position.
     */
    protected void onOutputWrite(long dstPos, byte[] buf, int off, int len) throws IOException {
        App.Assert(dstPos >= 0 && off >= 0 && len > 0, "dstPos >= 0 && off >= 0 && len > 0");
        // Outside a file, or with no old counterpart, the whole write is diff data, recorded at
        // the zdif position before writing.
        if (null == currentWritingFile || null == currentWritingFile.matchFile) {
            addPart(null == currentWritingFile ? partList : currentWritingFile.partList, DATA_TYPE_DIFF, out.getFilePointer(), dstPos, len);
            writeDif(buf, off, len);
        } else {
            RandomAccessInputFile matchFile = currentWritingFile.matchFile;
            byte[] matchBuf = new byte[len];
            // The old file is read in step with the new one, so the comparison assumes both are
            // written sequentially from the same offset.
            long matchFilePos = matchFile.getFilePointer();
            long matchPos = currentWritingFile.matchNode.dataOffset + matchFilePos;
            int matchLen = matchFile.read(matchBuf, 0, matchBuf.length);
            int offset = 0, mismatchStartOffset = -1, mismatchIndex, matchSize;
            long mismatchStartDstPos = -1;
            do {
                // mismatch gives the relative index of the first differing byte, -1 if both ranges
                // are equal, or the shorter length if one is a prefix; past the old data a 0
                // forces a non-match.
                mismatchIndex = offset >= matchLen ? 0 : Arrays.mismatch(matchBuf, offset, matchLen, buf, off + offset, off + len);
                // Only whole blocks count: with a first mismatch at 100000, matchSize is 65536 and
                // the block 65536..131071 is then taken as differing.
                matchSize = mismatchIndex < 0 ? len - offset : (mismatchIndex / PART_SIZE) * PART_SIZE;
                if (matchSize > 0) {
                    // A pending mismatched run is written out before the match that ends it,
                    // keeping parts in destination order.
                    if (mismatchStartOffset >= 0) {
                        int mismatchSize = offset - mismatchStartOffset;
                        App.Assert(mismatchSize > 0, "mismatchSize > 0");
                        checkPosition(currentWritingFile.partList, mismatchStartDstPos);
                        addPart(currentWritingFile.partList, DATA_TYPE_DIFF, out.getFilePointer(), mismatchStartDstPos, mismatchSize);
                        writeDif(buf, off + mismatchStartOffset, mismatchSize);
                        mismatchStartOffset = -1;
                    }
                    checkPosition(currentWritingFile.partList, dstPos);
                    addPart(currentWritingFile.partList, DATA_TYPE_MATCH, matchPos + offset, dstPos, matchSize);
                }
                // A mismatched run starts right after the match, or keeps its earlier start if one
                // is already open.
                if (mismatchStartOffset < 0) {
                    mismatchStartOffset = offset + matchSize;
                    mismatchStartDstPos = dstPos + matchSize;
                }
                // Skips one block past the match; its bytes stay in the open mismatched run.
                offset += matchSize + PART_SIZE;
                dstPos += matchSize + PART_SIZE;
            } while (offset < len);
            // Flushes a mismatched run still open when the write ends; after a final full match
            // the start lies at len and nothing is written.
            if (mismatchStartOffset >= 0 && mismatchStartOffset < len) {
                int mismatchSize = len - mismatchStartOffset;
                checkPosition(currentWritingFile.partList, mismatchStartDstPos);
                addPart(currentWritingFile.partList, DATA_TYPE_DIFF, out.getFilePointer(), mismatchStartDstPos, mismatchSize);
                writeDif(buf, off + mismatchStartOffset, mismatchSize);
            }
            // Leaves the old file positioned after the bytes just compared, ready for the next
            // write.
            matchFile.seek(matchFilePos + matchLen);
        }
    }

    @Override
    protected void onWriteFileBegin(ZpkMetadata.FileNode fileNode) throws IOException {
        currentWritingFile = new WritingFileInfo(fileNode);
    }

    @Override
    protected void onWriteFileEnd(ZpkMetadata.FileNode fileNode, boolean canceled) throws IOException {
        // A finished file's parts must cover exactly its size, unless it wrote nothing or was
        // canceled.
        App.Assert(currentWritingFile.partList.isEmpty() || getTotalSize(currentWritingFile.partList) == fileNode.fileSize || canceled);
        ZpkMetadata.FileNode exists;
        // Canceled: rewinding the zdif position and checksum drops this file's diff bytes; later
        // writes overwrite them.
        if (canceled) {
            out.seek(currentWritingFile.diffPos);
            dataCrc32.reset(currentWritingFile.crc);
        } else {
            // Same content found in the old pack by checksum: its diff bytes are dropped and one
            // MATCH part covers the whole file, extending the previous MATCH when contiguous in
            // both packs.
            if (null != (exists = finder.findChecksum(fileNode))) {
                out.seek(currentWritingFile.diffPos);
                dataCrc32.reset(currentWritingFile.crc);
                Part tail = partList.getTail();
                if (null != tail && tail.type == DATA_TYPE_MATCH
                        && tail.srcPos + tail.size == exists.dataOffset
                        && tail.dstPos + tail.size == currentWritingFile.dstPos) {
                    tail.size += exists.fileSize;
                } else {
                    partList.add(new Part(DATA_TYPE_MATCH, exists.dataOffset, currentWritingFile.dstPos, exists.fileSize));
                }
            } else {
                // Otherwise the file's parts are appended, joining the first with the global tail
                // when they continue it.
                Part mergeHead = currentWritingFile.partList.getHead();
                if (null != mergeHead) {
                    Part tail = partList.getTail();
                    if (tail.type == mergeHead.type
                            && tail.dstPos + tail.size == mergeHead.dstPos
                            && tail.srcPos + tail.size == mergeHead.srcPos) {
                        tail.size += mergeHead.size;
                        currentWritingFile.partList.pop();
                    }
                    partList.add(currentWritingFile.partList);
                } else {
                    // No parts means no bytes were written, which is only valid for an empty file.
                    App.Assert(currentWritingFile.fileNode.fileSize == 0, "currentWritingFile.fileNode.fileSize == 0");
                }
            }
        }
        // Closes the old-file reader; clearing the field sends later writes to the global list.
        currentWritingFile.close();
        currentWritingFile = null;
    }

    /**
     * @return the output file size
     */
    public long diff(AbstractFile outputDir, AbstractFile zFile, AbstractFile inputDir, ZpkMetadata.EnumFilter ef) throws IOException {
        // Writes the zdif for zFile against inputDir into outputDir (default: zFile's directory)
        // and returns its length.
        final String name, prefix, ts, newName;
        final byte[] nameBytes, newNameBytes;

        if (null == outputDir) {
            outputDir = zFile.getParentFile();
        }
        name = zFile.getName();
        prefix = ZpkFile.getZpkPrefix(name);
        ts = ZpkFile.getZpkTimestamp(name);
        // The new pack name keeps the old prefix with this build's time; both names are stored
        // with one-byte lengths, hence the limit check.
        newName = ZpkFile.getZpkFileName(prefix, buildTime);
        nameBytes = name.getBytes(StandardCharsets.UTF_8);
        newNameBytes = newName.getBytes(StandardCharsets.UTF_8);
        if (nameBytes.length > ZpkFile.MAX_ZPK_FILE_NAME_LEN || newNameBytes.length > ZpkFile.MAX_ZPK_FILE_NAME_LEN) {
            throw new IOException("file name too long: " + name + ", " + newName);
        }
        // Named from the old prefix and timestamp plus "_to" and the build time; written to a temp
        // file and renamed at the end.
        AbstractFile outputFile = outputDir.getChildFile(ZpkFile.getTimestampFileName(prefix + "_" + ts + "_to", buildTime, ZDIF_EXT_NAME));
        System.out.println("Output File: " + outputFile);
        this.outputFile = outputFile;

        AbstractFile tempFile = getTempFile(outputFile);
        long fileLength;

        try (final ZpkFile zpkFile = ZpkFile.open(zFile);
             final RandomAccessOutputFile out = RandomAccessOutputFile.from(tempFile)) {
            if (buildTime < zpkFile.getLastModified()) {
                throw new IOException("time error");
            }
            this.finder = zpkFile.finder();
            // The timestamp from the old file name selects which version of the old pack is
            // compared against.
            this.zpkReader = zpkFile.getVersion(ts).reader();
            this.out = out;
            this.out.order(ByteOrder.LITTLE_ENDIAN);
            long headerEntryPos = out.getFilePointer();
            /// write header ///
            ByteBuffer buff;
            // Header buffer is zero-filled to headerSize, so bytes not written by the puts stay
            // zero.
            int headerSize = 32 + nameBytes.length + newNameBytes.length;
            // Header data sits right after the entry header and its name; the assert below checks
            // writeEntry used that layout.
            long headerPos = headerEntryPos + ZpkFile.ZIP_ENTRY_SIZE + ZDIF_HEADER_ENT_NAME.getBytes(StandardCharsets.UTF_8).length;
            buff = ByteBuffer.allocate(headerSize);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.putLong(zpkFile.length());
            buff.put(zpkFile.getChecksum());
            buff.put((byte) newNameBytes.length);
            buff.put(newNameBytes);
            buff.put((byte) nameBytes.length);
            buff.put(nameBytes);
            byte[] headerData = buff.array();
            App.Assert(headerData.length == headerSize, "headerData.length == headerSize");
            crc32.reset();
            crc32.update(headerData, 0, headerSize);
            out.seek(headerEntryPos);
            ZpkFile.writeEntry(out, ZDIF_HEADER_ENT_NAME, headerSize, buildTime, crc32.getValue(), false);
            App.Assert(headerPos == out.getFilePointer());
            out.write(headerData, 0, headerSize);
            /// write data ///
            long dataEntryPos = out.getFilePointer();
            // Room for a 64-bit entry header is reserved before the diff data, whose size is only
            // known after build; the entry is written back once it is.
            long dataPos = dataEntryPos + ZpkFile.ZIP_ENTRY_SIZE_64 + ZDIF_DATA_ENT_NAME.getBytes(StandardCharsets.UTF_8).length;
            out.seek(dataPos);
            crc32.reset();
            dataCrc32.reset();
            // Swapping in the virtual output makes build() feed onOutputWrite instead of writing a
            // pack; its return value is kept as the packet size.
            output = new ZpkDiffWrapperOutputFile();
            output.order(ByteOrder.LITTLE_ENDIAN);
            long targetPacketSize = build(inputDir, ef);
            output = null;
            long dataEndPos = out.getFilePointer();
            long dataSize = dataEndPos - dataPos;
            out.seek(dataEntryPos);
            // The entry header must fit exactly in the reserved room, or it would overwrite diff
            // data.
            ZpkFile.writeEntry(out, ZDIF_DATA_ENT_NAME, dataSize, buildTime, dataCrc32.getValue(), true);
            App.Assert(out.getFilePointer() == dataPos);
            long dstPos = 0, totalBytes = 0;
            // Sized for the worst case of a seek before every part: 16 bytes of totals plus 26 per
            // part.
            buff = ByteBuffer.allocate(8 + 8 /* packet_size + data_size */
                    + (1 + 8 + 1 + 8 + 8) /* op_seek + seek_pos + op + src_pos + size */ * partList.size);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.putLong(targetPacketSize);
            buff.putLong(0); // total data bytes
            Part next = partList.head;
            while (null != next) {
                Part item = next;
                next = item.next;
                // A seek is emitted only when a part does not start where the previous one ended.
                if (item.dstPos != dstPos) {
                    buff.put(PATCH_OP_SEEK);
                    buff.putLong(item.dstPos);
                    dstPos = item.dstPos;
                }
                buff.put(item.type == DATA_TYPE_MATCH ? PATCH_OP_MATCH : PATCH_OP_DIFF);
                buff.putLong(item.srcPos);
                buff.putLong(item.size);
                dstPos += item.size;
                totalBytes += item.size;
            }

            // The total byte count is known only after the loop and is written back at offset 8.
            int opsSize = buff.position();
            buff.position(8);
            buff.putLong(totalBytes);
            buff.position(opsSize);

            out.seek(dataEndPos);
            ZpkFile.compressEntry(out, ZDIF_IDX_ENT_NAME, buildTime, buff.array(), 0, opsSize);
            // Trimming drops any stale bytes left past the index by earlier rewinds.
            out.setLength(out.getFilePointer());
            fileLength = out.length();
            out.flush();
            this.out = null;
            this.zpkReader = null;
            this.finder = null;
        } catch (Exception e) {
            tempFile.delete();
            throw e;
        }

        // An existing output is replaced; the temp file is removed if it cannot be deleted.
        if (outputFile.exists()) {
            if (!outputFile.delete()) {
                tempFile.delete();
                throw new IOException("count not delete file: " + outputFile);
            }
        }
        if (!tempFile.renameTo(outputFile)) {
            throw new IOException("count not rename: " + outputFile);
        }

        return fileLength;
    }

    /**
     * Operation codes in the index: match copies from the old pack, diff from the zdif file, seek
     * moves the output position.
     */
    static final byte PATCH_OP_MATCH = 'M';
    static final byte PATCH_OP_DIFF = 'D';
    static final byte PATCH_OP_SEEK = 'S';

    /**
     * Rejects empty names, "." , ".." and names with slash, backslash or NUL, since the name
     * becomes a child of the output directory.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private static void checkByteBufferRemaining(ByteBuffer b, int size) throws IOException {
        if (b.remaining() < size) {
            throw new IOException("invalid remaining size");
        }
    }

    /**
     * Copies size bytes from pos in 'in', throwing if the input ends early, so a short source
     * never passes silently.
     */
    private static void copy(App.Speedometer sp, byte[] buf, RandomAccessOutputFile out, RandomAccessInputFile in, long pos, long size) throws IOException {
        in.seek(pos);
        long left = size, totalBytesWritten = 0;
        int len;
        while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, len);
            totalBytesWritten += len;
            left -= len;
            sp.feed(len);
        }
        if (totalBytesWritten != size) {
            throw new IOException("totalBytesWritten != size. totalBytesWritten=" + totalBytesWritten + ", size=" + size);
        }
    }

    /**
     * Replays the index from output position 0: diff reads from in1 (zdif), match from in2 (old
     * pack); returns the packet size stored by diff.
     */
    private long patch(RandomAccessOutputFile out, RandomAccessInputFile in1, RandomAccessInputFile in2, ByteBuffer ops) throws IOException {
        byte op;
        RandomAccessInputFile src;
        out.seek(0);
        ops.order(ByteOrder.LITTLE_ENDIAN);
        // The two leading longs are the packet size and the total bytes, which only drives
        // progress reporting.
        long packetSize = ops.getLong();
        long size, totalBytes = ops.getLong();
        long pos;
        byte[] buf = new byte[4 * 1024 * 1024];
        App.Speedometer sp = new App.Speedometer(totalBytes);
        while (ops.remaining() > 0) {
            switch (op = ops.get()) {
                case PATCH_OP_DIFF:
                case PATCH_OP_MATCH: {
                    // Each operation's operands are checked before reading, so a truncated index
                    // fails with an IOException instead of a buffer exception.
                    checkByteBufferRemaining(ops, 8 * 2);
                    pos = ops.getLong();
                    size = ops.getLong();
                    src = PATCH_OP_DIFF == op ? in1 : in2;
                    try {
                        copy(sp, buf, out, src, pos, size);
                    } catch (Exception e) {
                        throw new IOException("copy data\n" + e +
                                "\nop=" + (PATCH_OP_DIFF == op ? "PATCH_OP_DIFF" : "PATCH_OP_MATCH") +
                                ", pos=" + pos + ", size=" + size);
                    }
                    break;
                }
                case PATCH_OP_SEEK: {
                    checkByteBufferRemaining(ops, 8);
                    pos = ops.getLong();
                    out.seek(pos);
                    break;
                }
                default:
                    throw new IOException("Invalid patch operation code: " + op);
            }
        }
        sp.finish();
        return packetSize;
    }

    /**
     * @return the file length of patched zpk file.
     */
    public long patch(AbstractFile outputDir, AbstractFile zFile, AbstractFile zdifFile) throws IOException {
        // Verifies that zFile is the pack the zdif was built from, then writes the new pack under
        // the name stored in the header.
        long fileLength;

        if (null == outputDir) {
            outputDir = zFile.getParentFile();
        }

        try (final RandomAccessInputFile in = RandomAccessInputFile.from(zdifFile);
             final ZpkFile zpkFile = ZpkFile.open(zFile)) {
            in.order(ByteOrder.LITTLE_ENDIAN);
            // read header
            ZpkFile.ZpkEntry headEntry = ZpkFile.readEntry(in);
            // The header must be the first entry, with a size between 62 and 512 bytes.
            if (!ZDIF_HEADER_ENT_NAME.equals(headEntry.name) || headEntry.size < 62 || headEntry.size > 512) {
                throw new IOException("not valid diff file: " + zdifFile);
            }
            // Fixed-layout header: old length, 16-byte checksum, then new and old names, each
            // prefixed by one length byte.
            long dataEntryPos = in.getFilePointer() + headEntry.size;
            byte[] checksum = new byte[16];
            long length = in.readLong();
            in.readFully(checksum);
            int newNameLength = in.read();
            if (newNameLength > ZpkFile.MAX_ZPK_FILE_NAME_LEN) {
                throw new IOException("invalid name length: " + newNameLength);
            }
            final String newZpkFileName = new String(in.readBytes(newNameLength), StandardCharsets.UTF_8);
            if (!isPlainFileName(newZpkFileName)) {
                throw new IOException("invalid zpk file name: " + newZpkFileName);
            }
            int oldNameLength = in.read();
            if (oldNameLength > ZpkFile.MAX_ZPK_FILE_NAME_LEN) {
                throw new IOException("invalid name length: " + oldNameLength);
            }
            final String oldZpkFileName = new String(in.readBytes(oldNameLength), StandardCharsets.UTF_8);

            // Length and checksum decide whether the pack matches; a differing file name only
            // prints a warning.
            if (zpkFile.length != length || !Arrays.equals(zpkFile.getChecksum(), checksum)) {
                throw new IOException("zpk file not match. expected " + oldZpkFileName);
            }

            if (!oldZpkFileName.equals(zFile.getName())) {
                System.out.println("WARING: zpk file name not equals. expected \""
                        + oldZpkFileName + "\" but get \"" + zFile.getName() + "\".");
            }

            // skip data entry
            in.seek(dataEntryPos);
            // Diff data is not read here; diff operations fetch it by absolute position in the
            // zdif file, so it is just skipped.
            ZpkFile.ZpkEntry dataEntry = ZpkFile.readEntry(in);
            if (!ZDIF_DATA_ENT_NAME.equals(dataEntry.name)) {
                throw new IOException("invalid zpk diff file: " + zdifFile);
            }
            in.seek(in.getFilePointer() + dataEntry.size);
            // read index entry
            Map.Entry<String, byte[]> indexEntry = ZpkFile.uncompressEntry(in);
            // The index entry is inflated whole and wrapped as the operation buffer.
            if (!ZDIF_IDX_ENT_NAME.equals(indexEntry.getKey())) {
                throw new IOException("invalid zpk diff file: " + zdifFile);
            }

            // patch
            this.outputFile = outputDir.getChildFile(newZpkFileName);
            // The old pack is reopened as a plain file because match positions are absolute
            // offsets in it.
            try (RandomAccessOutputFile out = RandomAccessOutputFile.from(outputFile);
                 RandomAccessInputFile inMatch = RandomAccessInputFile.from(zpkFile.file)) {
                fileLength = patch(out, in, inMatch, ByteBuffer.wrap(indexEntry.getValue()));
            }
        }

        return fileLength;
    }

    public static void printUsage() {
        System.out.println("  java -jar gamepack.jar zpk patch -z <zpk_file> -i <input_diff> [-o <output_dir>]");
        System.out.println("  java -jar gamepack.jar zpk diff -z <zpk_file> -i <input_dir> [-o <output_dir>] -E <exclude_pattern> -E <exclude_pattern> ...");
        System.out.println("  java -jar gamepack.jar zpk diff -z <zpk_file> -i <input_dir> [-o <output_dir>] -I <include_pattern> -I <include_pattern> ...");
    }

    /**
     * Prints the usage and ends the process with status 1, so code after a call to it does not
     * run.
     */
    public static void usage() {
        System.out.println("Usage:");
        printUsage();
        System.exit(1);
    }

    /**
     * args[1] is the operation; options are read from index 2, each value-taking flag consuming
     * the next argument when present.
     */
    public static void callMain(String[] args) throws IOException {
        AbstractFile zFile = null, outputDir = null, inputFile = null;
        List<String> filterList = new ArrayList<>();
        // Only one filter kind is used: -I wins over -E in either order, and without either the
        // filter is null.
        int includeOrExclude = 0; // exclude:2, include:1
        // Fewer than six arguments cannot hold an operation plus both required -z and -i values.
        if (args.length < 6) {
            usage();
            return;
        }
        final String op = args[1];
        int i = 2;
        while (i < args.length) {
            switch (args[i++]) {
                case "-z":
                    if (i < args.length) {
                        zFile = AbstractFile.make(args[i++]);
                    }
                    break;
                case "-i":
                    if (i < args.length) {
                        inputFile = AbstractFile.make(args[i++]);
                    }
                    break;

                case "-o":
                    if (i < args.length) {
                        outputDir = AbstractFile.make(args[i++]);
                    }
                    break;

                case "-E":
                    if (i < args.length && includeOrExclude != 1) {
                        includeOrExclude = 2;
                        filterList.add(args[i++]);
                    } else if (i < args.length) {
                        i++; // include patterns given: the exclude pattern is ignored
                    }
                    break;
                case "-I":
                    if (i < args.length) {
                        if (includeOrExclude == 2) {
                            filterList.clear(); // include patterns replace the exclude patterns
                        }
                        includeOrExclude = 1;
                        filterList.add(args[i++]);
                    }
                    break;

                case "-d":
                    ENABLE_DEBUG = true;
                    break;
                // Any unknown option ends the process through usage.
                default:
                    usage();
                    break;
            }
        }
        if (null == zFile || null == inputFile) {
            usage();
            return;
        }
        String name = zFile.getName();
        // Names shorter than 21 characters are rejected before any work is done.
        if (name.length() < 21) {
            throw new IOException("invalid zpk file name");
        }
        long fileLength = 0;
        final ZpkFileDiff builder = new ZpkFileDiff();
        final long buildTime = builder.buildTime;
        switch (op) {
            case "patch": {
                fileLength = builder.patch(outputDir, zFile, inputFile);
                break;
            }
            case "diff": {
                fileLength = builder.diff(outputDir, zFile, inputFile,
                        includeOrExclude == 1
                                ? new IncludesEnumFilter(filterList)
                                : (includeOrExclude == 2 ? new ExcludesEnumFilter(filterList) : null));
                break;
            }
            default:
                usage();
                return;
        }
        // Elapsed time is measured from the builder's buildTime, and speed is the reported output
        // size over that time.
        long cost = System.currentTimeMillis() - buildTime;
        System.out.println("Done! ");
        System.out.println("Output File: " + builder.outputFile +
                ". Size: " + humanReadableBytes(fileLength) +
                ". Speed: " + humanReadableBytes(fileLength * 1000.0 / cost) + "/s. Cost: " + humanReadableTime(cost));
        System.out.println();
        System.exit(0);
    }
}
