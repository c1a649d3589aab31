/*
 * Reads and writes a container made of ZIP local-file headers laid end to end, where the first
 * entry must be the header file and each data-file entry holds one version's payload, stored
 * uncompressed. The constructor walks the headers once, records each version's byte range,
 * requires entry times not to decrease, stops at end of file or at an appending tag, and hashes
 * the entries' metadata into a checksum. Version.Reader parses a footer at the end of a version's
 * range to load its FileNode tree, which it can extract to disk or expose file by file as
 * random-access views. Finder indexes files across versions by size, time and path, or by content
 * digest. Static helpers build and parse single entries, including a deflated variant.
 */
package com.tencent.start.cgs.tools;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import com.tencent.start.cgs.tools.ZpkMetadata.FileNode;
import org.apache.commons.codec.binary.Hex;

/**
 * One instance owns a single input handle that every Version.Reader shares; close releases it.
 */
public class ZpkFile implements Closeable
{
   public static final String EXT_NAME = ".zpk";
   public static final String HEADER_FILENAME = ".cgs_vfs_cgpk_header";
   public static final String DATA_FILENAME = ".cgs_vfs_data";
   public static final String APPEND_TAG = ".cgs_vfs_appending_tag_eOZXEYNh0";
   /**
    * Bytes in a fixed local header with an empty name and no extra field: signature 4, version 2,
    * flag 2, method 2, time 4, CRC 4, two sizes 4 each, name length 2 and extra length 2, which
    * totals 30.
    */
   public static final int ZIP_ENTRY_SIZE = 0x1E;
   /**
    * The fixed header plus the 20-byte ZIP64 extra field that writeEntry adds: 30 + 20 = 50.
    */
   public static final int ZIP_ENTRY_SIZE_64 = 0x32;
   public static final String DATA_FOOTER_MAGIC = "PKFF";
   public static final int MAX_ZPK_FILE_NAME_LEN = 127;

   /**
    * Metadata of one stored entry as readEntry returns it: size is the byte count of the entry's
    * data, time is in Java milliseconds converted from the DOS field, and crc32 is the unsigned
    * 32-bit value widened to long.
    */
   public static class ZpkEntry
   {
      public final String name;
      public final long size;
      public final long time;
      public final long crc32;

      public ZpkEntry(String name, long size, long time, long crc32)
      {
         this.name = name;
         this.size = size;
         this.time = time;
         this.crc32 = crc32;
      }
   }

   /**
    * Formats with the default time zone, so prefix "abc" yields "abc_" followed by a 15-character
    * stamp and then extName.
    */
   public static String getTimestampFileName(String prefix, long time, String extName)
   {
      return prefix + '_' + new SimpleDateFormat("yyyyMMdd_HHmmss").format(time) + extName;
   }

   /**
    * Expects the shape prefix + '_' + 15-character stamp + extension; the 16 covers the stamp and
    * the underscore. For a 23-character name "abc_" + stamp + ".zpk" this returns substring(0, 3)
    * = "abc".
    */
   public static String getZpkPrefix(String name)
   {
      return name.substring(0, name.length() - 16 - EXT_NAME.length());
   }

   /**
    * Returns the 15 characters just before the extension; for the same 23-character name this is
    * substring(4, 19).
    */
   public static String getZpkTimestamp(String name)
   {
      return name.substring(name.length() - EXT_NAME.length() - 15,
            name.length() - EXT_NAME.length());
   }

   public static String getZpkFileName(String prefix, long time)
   {
      return getTimestampFileName(prefix, time, EXT_NAME);
   }

   /**
    * Checks only the minimum length (20 with ".zpk") and a case-insensitive extension; the stamp
    * characters are not validated.
    */
   public static boolean isValidZpkFileName(String name)
   {
      return name.length() >= (EXT_NAME.length() + 16) &&
            name.substring(name.length() - EXT_NAME.length()).equalsIgnoreCase(EXT_NAME);
   }

   /**
    * Writes only the local header of a stored (method 0) entry, and the caller writes its data
    * afterwards; readEntry parses these fields back as little-endian.
    */
   public static void writeEntry(DataOutput output, String name, long size, long time,
                                 long crc32, boolean forceSize64) throws IOException
   {
      // Sizes from 2^32 (4 GiB) up do not fit the 32-bit fields, so ZIP64 is forced.
      if (!forceSize64 && size >= 4294967296L) forceSize64 = true;
      output.writeInt(0x04034B50); // ZIP_LOCSIG
      // Version needed is 0x2D for ZIP64, 0x14 for names ending in '/' and 0x0A otherwise;
      // readEntry accepts exactly these three.
      output.writeShort(forceSize64 ? 0x2D : (name.endsWith("/") ? 0x14 : 0x0A));
      output.writeShort(0); // flag
      output.writeShort(0); // method
      output.writeInt(App.javaToDosTime(time));
      output.writeInt((int) crc32);
      // With ZIP64 both 32-bit sizes hold the marker 0xFFFFFFFF and the real sizes go in the extra
      // field; compressed and uncompressed sizes are equal because the data is stored.
      output.writeInt(forceSize64 ? 0xFFFFFFFF : (int) size);
      output.writeInt(forceSize64 ? 0xFFFFFFFF : (int) size);
      final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
      output.writeShort(nameBytes.length);
      // 20 = header id (2) + payload length (2) + two 8-byte sizes.
      output.writeShort(forceSize64 ? 20 : 0);
      output.write(nameBytes);
      if (forceSize64)
      {
         // ZIP64 extended-information header id 1 with a 16-byte payload.
         output.writeShort(1);
         output.writeShort(16);
         output.writeLong(size); // compressed size
         output.writeLong(size); // uncompressed size
      }
   }

   /**
    * Writes one whole entry, header and data, trying raw deflate and keeping the result only when
    * it shrinks the data; uncompressEntry reads this layout back.
    */
   public static void compressEntry(DataOutput output, String name, long time, byte[] data,
                                    int off, int size) throws IOException
   {
      // The CRC covers the original uncompressed bytes, before data may be swapped for the
      // compressed buffer.
      final CRC32 crc32 = new CRC32();
      crc32.update(data, off, size);

      int compressedSize = size;
      // Payloads of 128 bytes or less are always stored.
      if (size > 128)
      {
         try
         {
            // nowrap true yields raw deflate with no zlib header or trailer, which is what ZIP
            // method 8 expects.
            final Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            def.setInput(data, off, size);
            def.finish();
            // The buffer is only as large as the input, so output that does not shrink fills it
            // and len equals size, which keeps the entry stored. For example, 1000 bytes deflating
            // to 300 give len 300 and method 8.
            final byte[] outBuf = new byte[size];
            final int len = def.deflate(outBuf, 0, outBuf.length);
            def.end();
            if (len < size)
            {
               data = outBuf;
               off = 0;
               compressedSize = len;
            }
         }
         catch (Exception ignored) {}
      }

      output.writeInt(0x04034B50); // ZIP_LOCSIG
      // Version 10 when stored and 20 when deflated; uncompressEntry accepts only these two.
      output.writeShort(size == compressedSize ? 10 : 20);
      // Bit 11 marks the name as UTF-8.
      output.writeShort(1 << 11); // flag
      output.writeShort(compressedSize == size ? 0 : 8); // method
      output.writeInt(App.javaToDosTime(time));
      output.writeInt((int) crc32.getValue());
      // Sizes go in 32-bit fields only; this path has no ZIP64 form because size is an int.
      output.writeInt(compressedSize);
      output.writeInt(size);
      final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
      output.writeShort(nameBytes.length);
      output.writeShort(0);
      output.write(nameBytes);
      // data and off point either at the caller's slice or at the compressed buffer from index 0.
      output.write(data, off, compressedSize);
   }

   public static void compressEntry(DataOutput output, String name, long time, byte[] data)
         throws IOException
   {
      compressEntry(output, name, time, data, 0, data.length);
   }

   /**
    * Parses one entry in compressEntry's layout at the current position and returns its name with
    * the uncompressed bytes, leaving the input just after the entry's data.
    */
   public static Map.Entry<String, byte[]> uncompressEntry(RandomAccessDataInput input)
         throws IOException
   {
      // ZIP fields are little-endian; this order stays set on the input for later reads.
      input.order(ByteOrder.LITTLE_ENDIAN);
      if (0x04034B50 != input.readInt())
         throw new IOException("bad format: zip entry header signature");
      final short ver = input.readShort();
      if (0x0A != ver && 0x14 != ver) throw new IOException("bad format: zip entry version");
      input.readShort(); // flag
      final short method = input.readShort();
      if (0 != method && 8 != method) throw new IOException("bad format: compression method");
      input.readUnsignedInt(); // last modified dos time
      input.readUnsignedInt(); // crc32
      // Both sizes are cast to int, because they size the buffers below.
      final int compressedSize = (int) input.readUnsignedInt();
      final int uncompressedSize = (int) input.readUnsignedInt();

      final int nameLength = input.readUnsignedShort();
      if (nameLength > 255)
         throw new IOException("bad format: name length");
      final int extraDataLength = input.readUnsignedShort();
      // compressEntry never writes an extra field, so any extra field is rejected.
      if (0 != extraDataLength) throw new IOException("bad format: extra data length");

      final byte[] nameBytes = new byte[nameLength];
      input.readFully(nameBytes);

      final byte[] inBuf = new byte[compressedSize];
      input.readFully(inBuf);

      // A stored entry returns the buffer it was read into.
      final byte[] outBuf = 0 == method ? inBuf : new byte[uncompressedSize];
      if (8 == method) try
      {
         final Inflater inf = new Inflater(true);
         inf.setInput(inBuf);
         int bytes = inf.inflate(outBuf);
         // An inflated count that differs from the header's size means the data is corrupt or
         // truncated.
         if (bytes != uncompressedSize)
            throw new IOException("bad size: bytes=" + bytes + ", uncompressedSize=" +
                  uncompressedSize);
         inf.end();
      }
      catch (DataFormatException e)
      {
         throw new IOException(e);
      }

      final String name = new String(nameBytes, StandardCharsets.UTF_8);
      // The entry is read-only: setValue throws.
      return new Map.Entry<String, byte[]>()
      {
         @Override public String getKey() { return name; }
         @Override public byte[] getValue() { return outBuf; }
         @Override public byte[] setValue(byte[] value) { throw new UnsupportedOperationException(); }
      };
   }

   /**
    * Accepts only stored entries in writeEntry's layout, with or without the ZIP64 extra field,
    * and leaves the input at the start of the entry's data; the caller must skip size bytes to
    * reach the next header.
    */
   public static ZpkEntry readEntry(RandomAccessDataInput input) throws IOException
   {
      input.order(ByteOrder.LITTLE_ENDIAN);
      if (0x04034B50 != input.readInt())
         throw new IOException("bad format: zip entry header signature");
      final short ver = input.readShort();
      if (0x2D != ver && 0x14 != ver && 0x0A != ver)
         throw new IOException("bad format: zip entry version");
      input.readShort(); // flag
      final short method = input.readShort();
      if (0 != method) throw new IOException("bad format: compression method");
      final long lastModifiedDosTime = input.readUnsignedInt();
      final long crc32 = input.readUnsignedInt();
      long compressedSize = input.readUnsignedInt();
      long uncompressedSize = input.readUnsignedInt();
      // Stored data requires both sizes to match.
      if (compressedSize != uncompressedSize)
         throw new IOException("bad format: compressed/uncompressed size");

      final int nameLength = input.readUnsignedShort();
      if (nameLength > 255)
         throw new IOException("bad format: name length");
      final int extraDataLength = input.readUnsignedShort();
      if (0 != extraDataLength && 20 != extraDataLength)
         throw new IOException("bad format: extra data length");

      // A 20-byte extra field is valid only when the 32-bit size holds the ZIP64 marker.
      if (20 == extraDataLength && 0xFFFFFFFFL != compressedSize)
         throw new IOException("bad format: extra data length/compressed size");

      final byte[] nameBytes = new byte[nameLength];
      input.readFully(nameBytes);

      if (extraDataLength > 0)
      {
         // Expects exactly the id 1, length 16 layout from writeEntry; the 64-bit sizes then
         // replace the marker values.
         if (1 != input.readShort() || 16 != input.readShort())
            throw new IOException("bad format: extra data");
         compressedSize = input.readLong(); // compressed size
         uncompressedSize = input.readLong(); // uncompressed size
         if (compressedSize != uncompressedSize)
            throw new IOException("bad format: extra data compressed/uncompressed size");
      }
      return (new ZpkEntry(new String(nameBytes, StandardCharsets.UTF_8),
            uncompressedSize, App.dosToJavaTime(lastModifiedDosTime), crc32));
   }

   /**
    * Consumes tag-length bytes from the current position whether or not they match, so the caller
    * must seek back afterwards; the bytes are decoded with the platform default charset.
    */
   public static boolean checkAppendingTag(RandomAccessDataInput input) throws IOException
   {
      final byte[] buf = new byte[APPEND_TAG.length()];
      input.readFully(buf);
      return APPEND_TAG.equals(new String(buf));
   }

   @Override
   public void close() throws IOException
   {
      if (input != null) input.close();
   }

   /**
    * One data-file entry: offset is where its data starts in the container and length is its byte
    * count.
    */
   public class Version
   {
      /**
       * Reads through the outer instance's shared input, so every call here moves that handle's
       * position.
       */
      public class Reader
      {
         public final long metadataPos;
         public final int metadataLen;
         public final FileNode root;
         MessageDigest md5;

         /**
          * The last byte of the range gives footerSize, and the footer starts footerSize bytes
          * before that byte. It holds the magic, an 8-byte metadata position relative to offset,
          * then the metadata size and the total size as unsigned 32-bit values.
          */
         private Reader() throws IOException
         {
            input.seek(offset + length - 1);
            final int footerSize = input.readByte();

            final byte[] magic = new byte[4];
            input.seek(offset + length - 1 - footerSize);
            input.readFully(magic);
            if (!DATA_FOOTER_MAGIC.equals(new String(magic))) throw new IOException("data section footer magic");
            metadataPos = input.readLong();
            final long metadataSize = input.readUnsignedInt();
            final long metadataTotalSize = input.readUnsignedInt();
            // The total must cover the size, fit an int for the loader and not exceed the
            // version's length.
            if (metadataSize > metadataTotalSize || metadataTotalSize > Integer.MAX_VALUE ||
                  metadataTotalSize > length)
               throw new IOException("file metadata size");
            metadataLen = (int) metadataTotalSize;

            root = new ZpkMetadata.Loader(input, offset + metadataPos, metadataLen).load();
         }

         /**
          * Copies fileSize bytes from absolute position offset of the shared input in 4 MiB chunks
          * and feeds the digest when one is given; the speedometer's remaining count drives the
          * loop.
          */
         private void dumpFile(OutputStream output, long offset, long fileSize, MessageDigest md)
               throws IOException
         {
            input.seek(offset);

            final App.Speedometer speedometer = new App.Speedometer(fileSize);
            long remainBytes;
            final byte[] buffer = new byte[4 * 1024 * 1024];
            while ((remainBytes = speedometer.getRemainBytes()) > 0)
            {
               // The last chunk is cut to what remains, so 5 MiB is copied as 4 MiB and then 1
               // MiB.
               final int bytesRead = (int) Math.min(buffer.length, remainBytes);
               input.readFully(buffer, 0, bytesRead);
               output.write(buffer, 0, bytesRead);
               if (md != null) md.update(buffer, 0, bytesRead);
               speedometer.feed(bytesRead);
            }

            if (0 != speedometer.getRemainBytes())
               throw new IOException("totalBytesRead != file.length()");
            speedometer.finish();
         }

         /**
          * One MD5 instance is created on first use and reused for every extracted file, so
          * callers reset it first.
          */
         MessageDigest md() throws IOException
         {
            if (null == md5)
            {
               try { md5 = MessageDigest.getInstance("MD5"); }
               catch (NoSuchAlgorithmException e) { throw new IOException(e); }
            }
            return md5;
         }

         /**
          * Writes one file node to disk and compares the MD5 of the bytes written with the node's
          * recorded md5sum, throwing on a mismatch.
          */
         private void dumpFile(File file, FileNode fileNode, String name) throws IOException
         {
            final MessageDigest md = md();
            md.reset();

            try (final OutputStream out = Files.newOutputStream(file.toPath()))
            {
               System.out.println("Write file: " + name + ", Size: " +
                     App.humanReadableBytes(fileNode.fileSize));
               final File parentFile = file.getParentFile();
               if (!parentFile.exists()) parentFile.mkdirs();
               dumpFile(out, fileNode.dataOffset, fileNode.fileSize, md);
            }

            // Empty files skip the digest comparison.
            if (fileNode.fileSize > 0)
            {
               final byte[] md5sum = md.digest();
               if (!Arrays.equals(fileNode.md5sum, md5sum))
                  throw new IOException("md5 check failed: " + name +
                        ". expected " + Hex.encodeHexString(fileNode.md5sum) + " but " +
                        Hex.encodeHexString(md5sum) + ". size: " + fileNode.fileSize);
            }
         }

         /**
          * Rejects names whose canonical path falls outside dir, such as "../x". The separator is
          * appended to the base so that a sibling such as "/out2" does not pass as a child of
          * "/out".
          */
         private File resolveChild(File dir, String name) throws IOException
         {
            final File file = new File(dir, name);
            final String base = dir.getCanonicalPath();
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix))
               throw new IOException("invalid file name: " + name);
            return file;
         }

         /**
          * Extracts a directory node depth first, creating the directory when it is missing;
          * relativePath is the slash-terminated prefix used for the names in log and error
          * messages.
          */
         private void recurseDump(File output, FileNode fileNode, String relativePath)
               throws IOException
         {
            if (null == fileNode.childNodes)
               throw new IOException("not a directory: " + output.getPath());
            if (!output.exists() && !output.mkdirs())
               throw new IOException("count not create directory: " + output.getPath());
            for (FileNode childNode : fileNode.childNodes)
            {
               final File file = resolveChild(output, childNode.fileName);
               final String relativeName = relativePath + childNode.fileName;
               if (null != childNode.childNodes)
                  recurseDump(file, childNode, relativeName + '/');
               else
                  dumpFile(file, childNode, relativeName);
               // Set after the child is written, because writing into a directory changes that
               // directory's own modification time.
               file.setLastModified(childNode.lastModified);
            }
         }

         /**
          * Extracts the whole tree under output and returns the root node's fileSize.
          */
         public long dump(File output) throws IOException
         {
            recurseDump(output, root, "");
            return root.fileSize;
         }

         /**
          * Walks slash-separated components from root, skipping leading slashes, with a binary
          * search per level, so each childNodes list must be sorted in FileNode's natural order.
          * Returns null for a missing component, for an empty path and for a trailing slash:
          * "a/b/" sets parent to b and then leaves the loop. A file met partway along the path
          * also ends the walk with null.
          */
         public FileNode getNode(String path) throws IOException
         {
            int start = 0;
            final int len = path.length();
            while (start < len && path.charAt(start) == '/') ++start;
            for (FileNode parent = root; start < len && null != parent.childNodes; )
            {
               int end = path.indexOf('/', start);
               final String name = -1 == end ? path.substring(start) : path.substring(start, end);
               // The probe carries only the name, so matching depends on how FileNode compares
               // names.
               int index = Collections.binarySearch(parent.childNodes, new FileNode(name));
               if (index < 0) return null;
               FileNode node = parent.childNodes.get(index);
               if (-1 == end) return node;
               parent = node;
               start = end + 1;
            }
            return null;
         }

         /**
          * Returns a view limited to the node's byte range; pos is relative to the node's start,
          * and seek only records it, so bounds are checked on the next read.
          */
         public RandomAccessInputFile open(final FileNode node) throws IOException
         {
            return new RandomAccessInputFile()
            {
               // Opens its own input from the container's file rather than using the shared input
               // that the Reader seeks.
               final RandomAccessInputFile in = RandomAccessInputFile.from(file);
               long pos = 0;

               @Override public void close() throws IOException { in.close(); }
               @Override public long length() { return node.fileSize; }
               @Override public long getFilePointer() { return pos; }
               @Override public void seek(long pos) { this.pos = pos; }

               @Override
               public void readFully(byte[] buf, int off, int len) throws IOException
               {
                  if (buf == null) throw new NullPointerException("buf == null");
                  if (off < 0 || len < 0 || off + len > buf.length)
                     throw new IndexOutOfBoundsException();
                  if (len == 0) return;
                  // Reading at or past the end throws before any byte is copied.
                  if (pos >= node.fileSize) throw new EOFException();
                  final int size = (int) Math.min(len, node.fileSize - pos);
                  in.seek(node.dataOffset + pos);
                  in.readFully(buf, off, size);
                  pos += size;
                  // A read that crosses the end copies what is left and advances pos, then throws;
                  // with 10 bytes left and len 16, it copies 10 and throws EOFException.
                  if (size < len) throw new EOFException();
               }

               @Override
               public int skipBytes(int n)
               {
                  if (pos >= node.fileSize) return 0;
                  final int size = (int) Math.min(n, node.fileSize - pos);
                  pos += size;
                  return size;
               }

               @Override
               public int read() throws IOException
               {
                  if (pos >= node.fileSize) return -1;
                  // The inner handle is repositioned for every byte because the position is kept
                  // in pos, not in the handle.
                  in.seek(node.dataOffset + pos);
                  ++pos;
                  return in.read();
               }

               // A positional read that leaves pos untouched: it returns -1 at or past the end and
               // trims len to stop at the node's end, so with length 100, position 90 and len 20
               // it reads 10 bytes.
               @Override
               public int pread(byte[] buf, int off, int len, long position) throws IOException
               {
                  if (off < 0 || len < 0) throw new IndexOutOfBoundsException();
                  if (position >= length()) return -1;
                  if (position + len > length()) len = (int) (length() - position);
                  return in.pread(buf, off, len, node.dataOffset + position);
               }
            };
         }

         public RandomAccessInputFile open(String path) throws IOException
         {
            FileNode node = getNode(path);
            // Throws FileNotFoundException when getNode finds nothing.
            if (null == node) throw new FileNotFoundException(path);
            return open(node);
         }
      }

      public final String version;
      public final long offset;
      public final long length;
      private Reader reader;

      private Version(String version, long offset, long length)
      {
         this.version = version;
         this.offset = offset;
         this.length = length;
      }

      /**
       * The first call parses the footer and metadata; if that throws, reader stays null and the
       * next call tries again.
       */
      public Reader reader() throws IOException
      {
         if (null != reader) return reader;
         reader = new Reader();
         return reader;
      }
   }

   /**
    * Orders by size, then by last-modified time, then by relative name ignoring case; Finder sorts
    * and searches with it, so relativeName must already be set.
    */
   final static Comparator<FileNode> FILE_NODE_ORDER = (o1, o2) -> {
      if (o1.fileSize < o2.fileSize) return -1;
      if (o1.fileSize > o2.fileSize) return 1;
      if (o1.lastModified < o2.lastModified) return -1;
      if (o1.lastModified > o2.lastModified) return 1;
      return o1.relativeName.compareToIgnoreCase(o2.relativeName);
   };

   /**
    * Indexes non-empty files by a content key (hex MD5 followed by the decimal size) and keeps the
    * same deduplicated nodes sorted by FILE_NODE_ORDER.
    */
   public static class Finder
   {
      private final Map<String, FileNode> map;
      private final FileNode[] array;

      /**
       * The first node seen for a content key wins, so earlier versions in the list take
       * precedence; the counts serve only as capacity hints.
       */
      public Finder(List<Version> versions) throws IOException
      {
         int size = 0;
         for (Version version : versions) size += version.reader().root.totalChildNodesCount;
         map = new HashMap<>(size);
         final ArrayList<FileNode> nodes = new ArrayList<>(size);
         for (Version version : versions) recurseAdd(version.reader().root, "", nodes);
         array = nodes.toArray(new FileNode[0]);
         Arrays.sort(array, FILE_NODE_ORDER);
      }

      public Finder(Version version) throws IOException
      {
         final int size = version.reader().root.totalChildNodesCount;
         map = new HashMap<>(size);
         final ArrayList<FileNode> nodes = new ArrayList<>(size);
         recurseAdd(version.reader().root, "", nodes);
         array = nodes.toArray(new FileNode[0]);
         Arrays.sort(array, FILE_NODE_ORDER);
      }

      /**
       * Builds the index straight from metadata bytes at off and len, without a Version.
       */
      public Finder(RandomAccessDataInput in, long off, int len) throws IOException
      {
         final FileNode root = new ZpkMetadata.Loader(in, off, len).load();
         final int size = root.totalChildNodesCount;
         map = new HashMap<>(size);
         final ArrayList<FileNode> nodes = new ArrayList<>(size);
         recurseAdd(root, "", nodes);
         array = nodes.toArray(new FileNode[0]);
         Arrays.sort(array, FILE_NODE_ORDER);
      }

      /**
       * Sets relativeName on each child it visits, changing the FileNode objects themselves;
       * directories recurse with a '/'-terminated prefix and empty files are left out.
       */
      private void recurseAdd(FileNode fileNode, String relativePath, ArrayList<FileNode> nodes)
      {
         if (null == fileNode.childNodes) return;
         for (FileNode childNode : fileNode.childNodes)
         {
            childNode.relativeName = relativePath + childNode.fileName;
            if (childNode.isDirectory()) recurseAdd(childNode, childNode.relativeName + '/', nodes);
            else if (childNode.fileSize > 0)
            {
               // A 1024-byte file gets its 32 hex digest digits followed by "1024".
               final String key = Hex.encodeHexString(childNode.md5sum) + childNode.fileSize;
               // Only the first node per key goes into the array, so find does not locate a later
               // file with identical content at another path.
               if (null == map.putIfAbsent(key, childNode)) nodes.add(childNode);
            }
         }
      }

      /**
       * Returns the node that the binary search lands on only when its size, time and name
       * (ignoring case) all equal the query's; returns null otherwise.
       */
      public FileNode find(FileNode fileNode)
      {
         final int n = Arrays.binarySearch(array, fileNode, FILE_NODE_ORDER);
         if (n < 0) return null;
         final FileNode exists = array[n];
         return (exists.fileSize == fileNode.fileSize &&
               exists.lastModified == fileNode.lastModified &&
               exists.relativeName.equalsIgnoreCase(fileNode.relativeName)) ? exists : null;
      }

      /**
       * Matches by content key only, whatever the path or time; fileNode.md5sum must be set.
       */
      public FileNode findChecksum(FileNode fileNode)
      {
         return map.get(Hex.encodeHexString(fileNode.md5sum) + fileNode.fileSize);
      }
   }

   /**
    * length ends at the last entry or where the appending tag begins; checksum is the MD5 of the
    * metadata collected from the entries' headers.
    */
   protected final AbstractFile file;
   protected final RandomAccessInputFile input;
   protected final List<Version> versions = new ArrayList<>();
   protected final long length;
   protected final long lastModified;
   protected final byte[] checksum;
   protected Finder finder;

   /**
    * Reads one header and appends its name, time, size and CRC to mem, and the constructor hashes
    * these bytes into checksum. writeBytes keeps only the low byte of each char.
    */
   protected static ZpkEntry loadEntry(RandomAccessDataInput input, DataOutput mem)
         throws IOException
   {
      final ZpkEntry entry = readEntry(input);
      mem.writeBytes(entry.name);
      mem.writeLong(entry.time);
      mem.writeLong(entry.size);
      mem.writeInt((int) entry.crc32);
      return entry;
   }

   /**
    * Builds an instance from values the caller supplies, without scanning the file.
    */
   protected ZpkFile(AbstractFile file, RandomAccessInputFile input, long length,
                     long lastModified, byte[] checksum)
   {
      this.file = file;
      this.input = input;
      this.length = length;
      this.lastModified = lastModified;
      this.checksum = checksum;
   }

   public ZpkFile(AbstractFile file) throws IOException
   {
      this.file = file;
      final RandomAccessInputFile input = RandomAccessInputFile.from(this.file);
      this.input = input;
      final long fileSize = input.length();
      final RandomAccessByteArrayOutputStream mem = new RandomAccessByteArrayOutputStream(1024);
      mem.order(ByteOrder.LITTLE_ENDIAN);

      // The first entry must be the header file, with a size that fits skipBytes' int argument.
      final ZpkEntry headerEntry = loadEntry(input, mem);
      if (!HEADER_FILENAME.equals(headerEntry.name) || headerEntry.size > Integer.MAX_VALUE)
         throw new IOException("not a zpk file");

      input.skipBytes((int) headerEntry.size);
      // position always points at the next entry header.
      long position = input.getFilePointer();
      long mtime = headerEntry.time; // last modified

      // Each pass stops at the file end, stops at an appending tag, or reads one entry and jumps
      // past its data.
      while (true)
      {
         if (position == fileSize)
         {
            length = fileSize;
            break;
         }
         if (position > fileSize) throw new IOException("zpk file end");
         // Bytes from the tag on are left out of length, so getOutput starts writing where the tag
         // begins.
         if (checkAppendingTag(input))
         {
            length = position;
            break;
         }

         // Rewinds over the bytes that checkAppendingTag consumed.
         input.seek(position);

         final ZpkEntry entry = loadEntry(input, mem);
         position = input.getFilePointer();

         // Entry times must not decrease in file order, starting from the header's time; the last
         // and largest becomes lastModified.
         if (entry.time < mtime)
            throw new IOException("entry.time: " + App.dateTimeFormat.format(entry.time) + ", header.time: " +
                  App.dateTimeFormat.format(headerEntry.time));
         mtime = entry.time;

         if (entry.name.startsWith(DATA_FILENAME))
         {
            // Skips the prefix and the one character after it, and the rest names the version; the
            // version's data starts at position, right after this header.
            final String name = entry.name.substring(DATA_FILENAME.length() + 1);
            versions.add(new Version(name, position, entry.size));
         }
         position += entry.size;
         input.seek(position);
      }
      // A container holding no data-file entry is rejected.
      if (versions.isEmpty()) throw new IOException("no version");
      final MessageDigest md;
      try { md = MessageDigest.getInstance("MD5"); }
      catch (NoSuchAlgorithmException e) { throw new IOException(e); }
      final byte[] bytes = mem.toByteArray();
      md.update(bytes, 0, bytes.length);
      checksum = md.digest();
      lastModified = mtime;
   }

   public AbstractFile getFile() { return file; }
   public long length() { return length; }
   public long getLength() { return length; }
   public long getLastModified() { return lastModified; }
   public byte[] getChecksum() { return checksum; }

   /**
    * Returns the first version with this name in file order, or null.
    */
   public Version getVersion(String version)
   {
      for (Version ver : versions) { if (version.equals(ver.version)) return ver; }
      return null;
   }

   /**
    * Like getVersion, but throws when the version is absent.
    */
   public Version version(String version) throws IOException
   {
      for (Version ver : versions) { if (version.equals(ver.version)) return ver; }
      throw new IOException("version not found: " + version);
   }

   public Finder finder() throws IOException
   {
      // Built once over all versions and then cached.
      if (null == finder) finder = new Finder(versions);
      return finder;
   }

   /**
    * Opens a separate little-endian output positioned at length, for appending entries after the
    * last one.
    */
   public RandomAccessOutputFile getOutput() throws IOException
   {
      final RandomAccessOutputFile out = RandomAccessOutputFile.from(file);
      out.order(ByteOrder.LITTLE_ENDIAN);
      out.seek(length);
      return out;
   }

   public static ZpkFile open(String path) throws IOException
   {
      return new ZpkFile(AbstractFile.make(path));
   }

   public static ZpkFile open(AbstractFile file) throws IOException
   {
      return new ZpkFile(file);
   }
}
