/*
 * Defines, writes and reads a compact binary index of a file tree. Enumeration walks an
 * AbstractFile directory into a tree of FileNode objects, with siblings sorted by name ignoring
 * case and sizes summed upward, and a callback sees each node as it is created. Builder flattens
 * that tree into one little-endian buffer in this order: a 20-byte header, a deduplicated table of
 * names, a table of fixed 28-byte nodes in which each directory's children sit next to each other,
 * and a table of 16-byte MD5 values indexed like the nodes. Loader validates the header and
 * rebuilds the FileNode tree from such a buffer, and check prints one for debugging.
 */
package com.tencent.start.cgs.tools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * Zpk 文件元数据
 */
public class ZpkMetadata {
    //  文件头
    public final static String MD_FORMAT_MAGIC = "PKFL";
    /**
     * Loader requires the major version to match exactly but accepts any minor version except
     * MD_MINOR_VER_INVALID.
     */
    public final static int MD_MAJOR_VER = 1;
    public final static int MD_MINOR_VER = 2;
    public final static int MD_MINOR_VER_INVALID = 0;
    /**
     * Written as a little-endian short, so the first flag byte in the buffer is 0xFF; Loader
     * switches to little-endian when that byte is nonzero.
     */
    public final static int MD_BYTEORDER_FLAG = 0xFF;

    /**
     * Sum of the header fields build() writes: 4 magic, 1 + 1 version, 2 byte-order flag, 1 header
     * size, 1 node size, 4 node-table offset, 4 node count and 2 reserved.
     */
    public final static int MD_HEADER_SIZE = 20;
    //  结点表
    public final static int MD_NODE_SIZE = 28;
    //  文件校验和大小
    public final static int MD_CHECKSUM_SIZE = 16;

    /**
     * 文件树结点（记录文件/目录属性和索引子文件）
     */
    public static class FileNode implements Comparable<FileNode> {
        /**
         * A single entry name, not a path; the path seen during enumeration goes in relativeName.
         * Builder refuses names longer than 255 UTF-8 bytes.
         */
        public final String fileName;
        public final long lastModified;	//  最后一次修改时间
        /**
         * For a directory, add() raises this by each child's size, so it ends as its starting
         * value plus the total of everything beneath it.
         */
        public long fileSize;  //  总大小
        public long dataOffset;

        /**
         * Null marks a plain file and any list, even an empty one, marks a directory; isDirectory
         * and the writer's 0x80 flag both test this.
         */
        public final List<FileNode> childNodes;
        /**
         * Counts descendants at every depth and is updated only by add(); Loader fills childNodes
         * directly, so loaded trees keep it at 0.
         */
        public int totalChildNodesCount; // 下所有子结点总数

        @Override // Comparable
        public int compareTo(FileNode o) {
            // Same case-insensitive order that enumeration sorts listings in, so Loader's sort
            // reproduces the sibling order.
            return fileName.compareToIgnoreCase(o.fileName);
        }

        public FileNode(String fileName) throws IOException {
            this(fileName, 0, 0, 0, null);
        }

        public FileNode(String fileName, long lastModified, long fileSize, long dataOffset, List<FileNode> childNodes) throws IOException {
            // Names equal to '.' or starting with './' are refused with IOException before any
            // field is set.
            if (fileName.equals(".") || fileName.startsWith("./")) {
                throw new IOException("invalid file name: " + fileName);
            }
            this.fileName = fileName;
            this.lastModified = lastModified;
            this.fileSize = fileSize;
            this.dataOffset = dataOffset;

            this.childNodes = childNodes;
            this.totalChildNodesCount = 0;
        }


        public FileNode(AbstractFile file) throws IOException {
            this(file, file.isDirectory());
        }

        public FileNode(AbstractFile file, boolean isDirectory) throws IOException {
            this(file.getName(), file.lastModified(), file.length(), 0, isDirectory ? new ArrayList<>() : null);
        }

        public FileNode(AbstractFile file, int childCount) throws IOException {
            // Always creates a list, even for a count of 0, so the node counts as a directory; a
            // positive count only presizes it.
            this(file.getName(), file.lastModified(), file.length(), 0, childCount > 0 ? new ArrayList<>(childCount) : new ArrayList<>());
        }

        /**
         * The node must be a directory, since childNodes is null for files. Example: adding a file
         * of size 10 and a subdirectory already holding files of sizes 3 and 4 (size 7, total 2)
         * raises this size by 17 and the total by 4.
         */
        public void add(FileNode fileNode) {
            childNodes.add(fileNode);
            fileSize += fileNode.fileSize;
            totalChildNodesCount += fileNode.totalChildNodesCount + 1;
        }

        //  导出时候关联的成员
        public int childIndex = -1;
        /**
         * Builder requires this for every file with size above 0, and Loader fills it for every
         * file it reads.
         */
        public byte[] md5sum;

        //  便于用户助记关联对象
        public String relativeName;
        /**
         * Slots for callers to attach their own objects; nothing in this class reads them.
         */
        public Object ud;
        public Object ud2;
        public Object ud3;

        public boolean isDirectory() {
            return null != childNodes;
        }

        public String hashKey() {
            // Files with the same digest and length get the same key. A file with size 0 returns
            // the empty string without touching md5sum.
            return 0 < fileSize ? Hex.encodeHexString(md5sum) + fileSize : "";
        }
    }

    /**
     * 遍历回调
     */
    public interface EnumCallback {
        /**
         * Called once per node; for a directory this happens before its children are added, so its
         * size and counts don't yet include them.
         */
        void onEnumFile(FileNode fileNode, AbstractFile absFile) throws IOException;
    }

    /**
     * 文件遍历过滤，用于过滤掉不需要的文件/子目录（可以不创建过滤文件对象）
     */
    public interface EnumFilter {
        /**
         * Gets the path relative to the enumerated root, joined with '/' and with no leading
         * slash, for example 'assets/img.png'.
         */
        boolean isIgnored(String relativePath);
    }

    public final static EnumFilter FILTER_NONE = new EnumFilter() {
        @Override
        public boolean isIgnored(String relativePath) {
            return false;
        }
    };

    /**
     * relativePath is '' for the root and ends with '/' for other directories, so appending a
     * child's name gives its path. recurseLevel is how many more directory levels may be entered.
     */
    private static FileNode recurseEnum(AbstractFile rootDir, String relativePath, int recurseLevel, EnumCallback cb, EnumFilter ef) throws IOException {
        AbstractFile curDir;
        if (relativePath.length() > 0) {
            curDir = rootDir.getChildFile(relativePath);
        } else {
            curDir = rootDir;
        }
        AbstractFile[] subFiles = null;
        FileNode fileNode;
        if (curDir.isDirectory()) {
            // listFiles may return null; the node is then still a directory, with an empty list.
            subFiles = curDir.listFiles();
            fileNode = new FileNode(curDir, (null != subFiles) ? subFiles.length : 0);
        } else {
            fileNode = new FileNode(curDir, false);
        }
        fileNode.relativeName = relativePath;
        cb.onEnumFile(fileNode, curDir);

        if (null != subFiles && 0 != subFiles.length) {
            Arrays.sort(subFiles, (AbstractFile o1, AbstractFile o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
            for (AbstractFile file : subFiles) {
                String name = file.getName();
                String fileRelativePath = relativePath + name;
                // Names with the '.cgs_vfs_' prefix are skipped whatever the filter says, and a
                // skipped directory drops its whole subtree.
                if (name.startsWith(".cgs_vfs_") || ef.isIgnored(fileRelativePath)) {
                    System.out.println("Ignored file: " + fileRelativePath);
                    continue;
                }

                FileNode subFileNode;
                if (file.isDirectory()) {
                    // Only directories use up depth. The root starts at 260, so a directory 261
                    // levels below the root throws, while files at any depth pass.
                    if (recurseLevel <= 0) {
                        throw new IOException("path too deep");
                    }
                    subFileNode = recurseEnum(rootDir, fileRelativePath + '/', recurseLevel - 1, cb, ef);
                } else {
                    System.out.println("Add file: " + fileRelativePath + ", Size: " + App.humanReadableBytes(file.length()));
                    subFileNode = new FileNode(file);
                    subFileNode.relativeName = fileRelativePath;
                    cb.onEnumFile(subFileNode, file);
                }
                // Runs after the child's subtree is complete, so sizes and counts roll up from the
                // deepest level first.
                fileNode.add(subFileNode);
            }
        }
        return fileNode;
    }

    public static FileNode enumerate(AbstractFile inputDir, EnumCallback cb) throws IOException {
        return recurseEnum(inputDir, "", 260, cb, FILTER_NONE);
    }

    public static FileNode enumerate(AbstractFile inputDir, EnumCallback cb, EnumFilter ef) throws IOException {
        // A null filter falls back to FILTER_NONE.
        return recurseEnum(inputDir, "", 260, cb, (ef != null) ? ef : FILTER_NONE);
    }

    /**
     * Metadata 构建结果
     */
    public static class BuildResult {
        /**
         * Node count including the root. The two offsets below are byte positions in the output
         * buffer.
         */
        public int fileNodesCount;
        public int fileNodesOffset;
        public int checksumsOffset;
    }

    /**
     * 构建Metadata
     */
    public static class Builder {
        /**
         * Shared by the helper methods during one build() call and replaced by the next call.
         */
        private RandomAccessByteArrayOutputStream output;
        private Map<String, StringPointer> stringPointerMap;
        private List<FileNode> fileNodes;

        public BuildResult build(RandomAccessByteArrayOutputStream os, FileNode rootNode) throws IOException {
            final BuildResult result = new BuildResult();
            output = os;
            output.order(ByteOrder.LITTLE_ENDIAN);

            //  1，预留头字段所占空间
            output.seek(0);
            // The header needs the node-table offset and count, so its space is reserved here and
            // filled in last.
            output.setLength(MD_HEADER_SIZE);

            //  2, 遍历并去重字符串写入字符串表中
            stringPointerMap = new HashMap<>(1 << 16);
            // Puts every node into fileNodes, with the root at index 0, and writes the name table
            // right after the header.
            traverse(rootNode);

            //  3. 计算结点表、校验表偏移量
            result.fileNodesCount = fileNodes.size();
            // The node table starts where the name table ends, so its offset depends on how many
            // bytes name sharing saved.
            result.fileNodesOffset = output.getLength();
            // Example: with the name table ending at 120 and 5 nodes, nodes fill 120 to 259, and
            // checksums run from 260 to 339.
            result.checksumsOffset = result.fileNodesOffset + MD_NODE_SIZE * fileNodes.size();

            //  4. 预留结点表、校验表空间
            output.setLength(result.checksumsOffset + MD_CHECKSUM_SIZE * fileNodes.size());
            //  5, 写结点表
            int i = 0;
            for (FileNode fileNode : fileNodes) {
                // Each node goes to the slot of its own index, so the order of fileNodes is the
                // stored order, and childIndex refers to it.
                writeNode(fileNode, result.fileNodesOffset, i++);
            }

            //  6. 截断到当前写入位置
            output.setLength(result.checksumsOffset + MD_CHECKSUM_SIZE * fileNodes.size());
            output.seek(0);

            //  7，写文件头字段
            output.writeBytes(MD_FORMAT_MAGIC);
            output.writeByte(MD_MAJOR_VER);
            output.writeByte(MD_MINOR_VER);
            output.writeShort(MD_BYTEORDER_FLAG);	//  ByteOrder
            output.writeByte(MD_HEADER_SIZE);
            output.writeByte(MD_NODE_SIZE);
            // The root is index 0, so the node-table offset also locates the root.
            output.writeInt(result.fileNodesOffset);
            output.writeInt(fileNodes.size());
            output.writeShort(0);
            return result;
        }

        private void writeNode(FileNode f, int fileNodesOffset, int i) {
            // Passing the name through UTF-8 both ways gives it the same form as the map keys,
            // which traverse rebuilt from UTF-8 bytes.
            String fixedName = new String(f.fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            StringPointer info = stringPointerMap.get(fixedName);
            // Stored in whole seconds. Example: 1700000000123 ms becomes 1700000000 s, which fits
            // the low 4 bytes, so the 2-byte high part is 0; Loader multiplies by 1000 and the 123
            // ms are lost.
            long modified = f.lastModified / 1000L;
            output.seek(fileNodesOffset + i * MD_NODE_SIZE);
            //  一个文件的元数据信息大小是固定的，占用 28 个字节：
            //  1，1 个字节的位标记
            //  2，1 个字节的文件名字符串长度;
            //  3，4 个字节的文件名字符串指针;
            //  4，6 个字节的文件最后修改时间;
            //  5，8 字节的文件大小;
            //  6，4 字节的 Entry/DirTable 数目;
            //  7，4 字节的 Entry/DirTable 偏移量;
            output.writeByte(f.childNodes == null ? 0 : 0x80);
            // Fits in one byte because traverse refused longer names.
            output.writeByte(info.size);
            output.writeInt(info.ptr);
            output.writeShort((int) ((modified & 0xFF00000000L) >> 32));
            output.writeInt((int) modified);
            output.writeLong(f.fileSize);

            // Files use the last 8 bytes for the data offset, and directories use them for the
            // child count and the absolute offset of the first child.
            if (f.childNodes == null) {
                output.writeLong(f.dataOffset);
            } else {
                output.writeInt(f.childNodes.size());
                // Example: childIndex 3 with the table at 120 gives 120 + 3 * 28 = 204.
                output.writeInt(fileNodesOffset + f.childIndex * MD_NODE_SIZE);
            }

            //  16 字节的文件 MD5 校验值
            if (null == f.childNodes && 0 < f.fileSize) {
                // Checksums go in the parallel table at this node's index. Directories and empty
                // files get no write there.
                App.Assert(null != f.md5sum);
                output.seek(fileNodesOffset + fileNodes.size() * MD_NODE_SIZE + i * MD_CHECKSUM_SIZE);
                output.write(f.md5sum, 0, MD_CHECKSUM_SIZE);
            }
        }

        private void traverse(FileNode rootNode) throws IOException {
            ArrayList<byte[]> strings = new ArrayList<>(1 << 16);
            fileNodes = new ArrayList<>(1 << 17);
            // The root takes index 0, and every other node is appended in its parent's block of
            // children.
            fileNodes.add(rootNode);

            traverse(strings, rootNode);
            //  Longest strings first, so shorter ones can reuse bytes of strings already written
            strings.sort(new Comparator<byte[]>() {
                @Override
                public int compare(byte[] o1, byte[] o2) {
                    return Integer.compare(o2.length, o1.length);
                }
            });
            // offsets[i] is the buffer position of strings.get(i).
            int[] offsets = new int[strings.size()];
            for (int i = 0; i < strings.size(); i++) {
                byte[] s = strings.get(i);
                int j = i - 1;
                // Only earlier strings are searched, and they are at least as long. An equal
                // string matches at index 0, so duplicate names share one copy.
                for (; j >= 0; j--) {
                    byte[] stringTableData = strings.get(j);
                    int foundIndex = indexOf(stringTableData, s);
                    if (foundIndex != -1) {
                        // Example: if 'metadata' sits at 20, 'data' is found at index 4, gets
                        // pointer 24, and nothing new is written.
                        offsets[i] = offsets[j] + foundIndex;
                        stringPointerMap.put(new String(s, StandardCharsets.UTF_8), new StringPointer(s.length, offsets[i]));
                        break;
                    }
                }
                // No earlier string contains it, so it is appended at the current end of the
                // buffer, and that end becomes its pointer.
                if (j < 0) {
                    offsets[i] = output.getLength();
                    output.seek(offsets[i]);
                    output.write(s);
                    stringPointerMap.put(new String(s, StandardCharsets.UTF_8), new StringPointer(s.length, offsets[i]));
                }
            }
        }

        /**
         * 递归遍历所有文件结点，收集文件名并记录子结点索引
         */
        private void traverse(ArrayList<byte[]> strings, FileNode fileNode) throws IOException {
            byte[] fileNameBytes = fileNode.fileName.getBytes(StandardCharsets.UTF_8);
            // The node stores the name length in a single byte.
            if (fileNameBytes.length > 0xFF) {
                throw new IOException("File name too long: " + fileNode.fileName);
            }
            strings.add(fileNameBytes);

            if (fileNode.childNodes != null) {
                // All children are appended as one block before any of them is descended into,
                // which keeps each directory's children adjacent even though their own children
                // come later.
                fileNode.childIndex = fileNodes.size();
                fileNodes.addAll(fileNode.childNodes);
                for (FileNode f : fileNode.childNodes) {
                    traverse(strings, f);
                }
            }
        }

        private static int indexOf(byte[] data, byte[] target) {
            // Returns the first position where target matches, or -1, including when target is
            // longer than data. An empty target matches at 0.
            for (int i = 0; i <= data.length - target.length; i++) {
                int j = 0;
                for (; j < target.length; j++) {
                    if (data[i+j] != target[j]) {
                        break;
                    }
                }
                if (j == target.length) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Byte length and absolute buffer offset of a name.
         */
        static class StringPointer {
            StringPointer(int s, int p) {
                size = s;
                ptr = p;
            }
            int size, ptr;
        }
    }

    public static class Loader {
        public Loader(RandomAccessDataInput in, long offset, int len) throws IOException {
            this(in.readBytes(offset, len));
        }
        public Loader(byte[] metadata) throws IOException {
            this(metadata, 0, metadata.length);
        }
        public Loader(byte[] metadata, int off, int len) throws IOException {
            // slice() makes positions relative to off, so every stored offset counts from the
            // start of the metadata.
            data = ByteBuffer.wrap(metadata, off, len).slice();
            byte[] dst = new byte[4];
            data.get(dst, 0, dst.length);
            // Needs the magic, an exact major version and a minor version other than 0.
            if (!MD_FORMAT_MAGIC.equals(new String(dst)) || MD_MAJOR_VER != data.get() || MD_MINOR_VER_INVALID == data.get()) {
                throw new IOException("file metadata format");
            }
            // Only the first flag byte is checked. A zero there keeps ByteBuffer's default
            // big-endian order.
            if (0 != data.get()) {
                data.order(ByteOrder.LITTLE_ENDIAN);
            }
            data.get(); //   字节序标记的高字节
            // Fields are read at fixed positions right after the flag, so a larger headerSize
            // doesn't move them.
            headerSize = data.get();
            nodeSize = data.get();
            nodesOffset = data.getInt();
            nodesCount = data.getInt();
            if (nodeSize <= 0 || nodesCount < 0 || nodesOffset < 0) {
                throw new IOException("size");
            }
            assert headerSize >= MD_HEADER_SIZE;
            // Widened to long so large values can't overflow the check that the node and checksum
            // tables both fit in the buffer.
            if ((long) nodesOffset + (long) nodeSize * nodesCount + (long) MD_CHECKSUM_SIZE * nodesCount > data.limit()) {
                throw new IOException("size");
            }
            md5Offset = nodesOffset + nodeSize * nodesCount;
        }

        /**
         * Rebuilds one node and, for a directory, its children depth-first. The buffer position is
         * shared across the recursion, so each read seeks first.
         */
        private FileNode load(int offset) throws IOException {
            // Caps the nodes read in one load at nodesCount, so child pointers that loop back fail
            // instead of recursing without end.
            if (++loadedCount > nodesCount) {
                throw new IOException("node count");
            }
            data.position(offset);
            int b = data.get();
            boolean isDir = 0 != (b & 0x80);
            int nameLen = 0xFF & data.get();
            int nameDataBlockPointer = data.getInt();
            long timestamp0 = 0xFFFFFFFFL & data.getShort();
            long timestamp1 = 0xFFFFFFFFL & data.getInt();
            long lastModified = ((timestamp0 << 32) | timestamp1) * 1000;
            long fileSize = data.getLong();
            long dataOffset = 0;
            int childCount = 0;
            int childOffset = 0;
            if (isDir) {
                childCount = data.getInt();
                childOffset = data.getInt();
                // A directory can't claim more children than there are nodes left to load.
                if (childCount < 0 || childCount > nodesCount - loadedCount) {
                    throw new IOException("child count");
                }
                // The children must lie inside the node table, before the checksum table starts.
                if (childOffset < nodesOffset || (long) childOffset + (long) childCount * nodeSize > md5Offset) {
                    throw new IOException("child offset");
                }
            } else {
                dataOffset = data.getLong();
            }
            byte[] dst = new byte[nameLen];
            // A shared pointer can land inside a longer name, so only nameLen bytes are read.
            data.position(nameDataBlockPointer);
            data.get(dst);

            String fileName = new String(dst, StandardCharsets.UTF_8);
            FileNode fileNode = new FileNode(fileName, lastModified, fileSize, dataOffset, (isDir ? new ArrayList<FileNode>(childCount) : null));
            if (isDir) {
                offset = childOffset;
                for (int i = 0; i < childCount; i++, offset += nodeSize) {
                    FileNode childFileNode = load(offset);
                    fileNode.childNodes.add(childFileNode);
                }
                // Sorted with compareTo, ignoring case.
                Collections.sort(fileNode.childNodes);
            } else {
                fileNode.md5sum = new byte[MD_CHECKSUM_SIZE];
                // Works out the node's index from its offset to find its checksum; for example,
                // offset 204 with the table at 120 and 28-byte nodes is index 3.
                int index = (offset - nodesOffset) / nodeSize;
                data.position(md5Offset + index * MD_CHECKSUM_SIZE);
                data.get(fileNode.md5sum);
            }
            return fileNode;
        }
        public FileNode load() throws IOException {
            // Resetting the count lets one Loader load again. The root is always at the start of
            // the node table.
            loadedCount = 0;
            return load(nodesOffset);
        }

        private int loadedCount;
        final ByteBuffer data;
        final int headerSize;
        final int nodeSize;
        final int nodesOffset;
        final int nodesCount;
        final int md5Offset;
    }

    public static FileNode load(RandomAccessDataInput in, long offset, int len) throws IOException {
        return new Loader(in, offset, len).load();
    }
    public static FileNode load(byte[] metadata, int off, int len) throws IOException {
        return new Loader(metadata, off, len).load();
    }
    public static FileNode load(byte[] metadata) throws IOException {
        return new Loader(metadata, 0, metadata.length).load();
    }

    /** For debug. */
    public static void check(byte[] data) {
        //  Assuming that the metadata is little-endian
        ByteBuffer buff = ByteBuffer.wrap(data);
        // Little-endian is assumed here rather than read from the flag, and the magic is printed
        // as an int.
        buff.order(ByteOrder.LITTLE_ENDIAN);

        //  File header fields
        int magic = buff.getInt();
        System.out.println("Magic: " + Integer.toHexString(magic));
        int majorVersion = buff.get();
        System.out.println("MajorVer: " + majorVersion);
        int minorVersion = buff.get();
        System.out.println("MinorVer: " + minorVersion);
        int byteOrder = buff.getShort();
        System.out.println("ByteOrder: " + byteOrder);

        int headerSize = buff.get();
        int nodeSize = buff.get();
        // The node-table offset in the header also points at the root.
        int rootPtr = buff.getInt();
        System.out.println("HeaderSize: " + headerSize);
        System.out.println("NodeSize: " + nodeSize);
        System.out.println("RootPtr: " + rootPtr);

        checkNode(data, rootPtr, nodeSize);
    }
    private static void checkNode(byte[] data, int ptr, int nodeSize) {
        // Each node is read as its own nodeSize-byte window of the shared array.
        ByteBuffer node = ByteBuffer.wrap(data, ptr, nodeSize);
        node.order(ByteOrder.LITTLE_ENDIAN);

        System.out.println();
        boolean isDir =  (node.get() & 0x80) != 0;
        System.out.println("Type: " + (isDir ? "dir" : "file"));
        int nameLenInByte = node.get();
        int namePtr = node.getInt();
        System.out.println("Name: " + new String(data, namePtr, nameLenInByte, StandardCharsets.UTF_8));
        long highStamp = node.getShort();
        long lowStamp = node.getInt();
        long lastModifyTs = ((highStamp << 32) | lowStamp) * 1000;
        System.out.println("Last-Modified: " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(lastModifyTs)));
        System.out.println("FileSize: " + node.getLong());
        if (isDir) {
            int fileCount = node.getInt();
            int subNodesPtr = node.getInt();
            System.out.println("SubFileCount: " + fileCount);
            // Walks children in stored order, without the Loader's checks on counts and offsets.
            for (int i = 0; i < fileCount; i++, subNodesPtr+=nodeSize) {
                checkNode(data, subNodesPtr, nodeSize);
            }
        } else {
            System.out.println("EntryOffset: " + node.getLong());
        }
    }
}
