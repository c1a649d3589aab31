/*
 * Builds, applies and merges incremental updates for zpk archives, reusing file data that an
 * existing archive already holds. `diff` writes a `.zpkdiff` file made of a `.cgs_vfs_diff` header
 * entry, which identifies the base archive and names the result, followed by a data section that
 * holds only new content. `patch` copies the base archive and appends that data section to it.
 * `update` appends new content straight onto a copy of the base archive. All three operations hand
 * work to the inherited `writeDataSection`, which calls back into the overridden `putIfAbsent`,
 * `writeFileData` and `getDataOffset`. These callbacks depend on the `output`, `finder` and
 * `dataPosOffset` fields, which are set just before that call and cleared after it.
 */
package com.tencent.start.cgs.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class ZpkFileDiff0 extends ZpkFilePack {
  public static final String ZPKDIFF_EXT_NAME = ".zpkdiff";
  public static final String ZPKDIFF_FILENAME = ".cgs_vfs_diff";

  /**
   * When true, a file that has no MD5 is never matched against the base archive by `finder.find`,
   * so its data is written again.
   */
  private final boolean strict;
  /**
   * When true, `diff` and `update` create `listNew` and `listExists` and write a `.list` report
   * beside the output. Both lists are created together, so a non-null `listNew` means `listExists`
   * is non-null too.
   */
  private final boolean list;
  private List<ZpkMetadata.FileNode> listNew;
  private List<ZpkMetadata.FileNode> listExists;

  /**
   * Looks up entries of the base archive. It is only set while `writeDataSection` runs.
   */
  private ZpkFile.Finder finder;
  /**
   * Shift added to the output position so that recorded data offsets point to where the bytes will
   * sit once they follow the base archive.
   */
  private long dataPosOffset;

  private AbstractFile outputFile;

  public ZpkFileDiff0 (boolean strict, boolean list) throws IOException {
    this.strict = strict;
    this.list = list;
  }

  @Override
  protected long getDataOffset () throws IOException {
    long pos = output.getFilePointer();
    // Worked example for `diff`: the base is 1000 bytes long and the header entry ends at 120, so
    // `dataPosOffset` is 880. Data written at diff position 120 is recorded as offset 1000, which
    // is where `patch` places it. A zero or negative shift leaves the position unchanged.
    return (dataPosOffset > 0L) ? (pos + dataPosOffset) : pos;
  }

  @Override
  protected ZpkMetadata.FileNode putIfAbsent (ZpkMetadata.FileNode fileNode) {
    // The superclass check finds duplicates within the content being packed. If it finds none, the
    // base archive is searched by checksum, so content already in the base is not stored again.
    ZpkMetadata.FileNode exists = super.putIfAbsent(fileNode);
    if (null == exists) {
      exists = finder.findChecksum(fileNode);
    }

    if (null != listNew) {
      (null == exists ? listNew : listExists).add(fileNode);
      // `ud2` keeps the matched base node so that `writeList` can print both names. It stays null
      // for new files.
      fileNode.ud2 = exists;
    }

    return exists;
  }

  @Override
  protected void writeFileData (ZpkMetadata.FileNode fileNode, AbstractFile file) throws IOException {
    ZpkMetadata.FileNode exists = null;

    // A known MD5 allows an exact checksum match. Without one, a looser `find` is used, but only
    // when not in strict mode.
    if (null != fileNode.md5sum) {
      exists = finder.findChecksum(fileNode);
    } else if (!strict) {
      exists = finder.find(fileNode);
    }

    if (null == exists) {
      super.writeFileData(fileNode, file);
    } else {
      if (null != listExists) {
        listExists.add(fileNode);
        fileNode.ud2 = exists;
      }

      boolean hadMd5 = (null != fileNode.md5sum);
      // Data is not written for a match. The node borrows the base entry's offset and MD5 instead,
      // so it points into the base archive's bytes.
      fileNode.dataOffset = exists.dataOffset;
      fileNode.md5sum = exists.md5sum;

      traceTheSame(fileNode, exists, hadMd5);
    }
  }

  /**
   * Copies `length` bytes from `in` to `out` at its current position. While the copy runs, the
   * first bytes written are a timestamped `APPEND_TAG` instead of the real data. Only after the
   * rest has been copied does it seek back and put the real head bytes in place. An interrupted
   * append therefore leaves the tag visible. The length must exceed the tag length.
   */
  private static void append (RandomAccessOutputFile out, InputStream in, long length) throws IOException {
    final String appendingTag = ZpkFile.getTimestampFileName(ZpkFile.APPEND_TAG, System.currentTimeMillis(), "");
    long headPos = out.getFilePointer(), bytes;
    byte[] head = new byte[appendingTag.length()];
    if (length > head.length && in.read(head) == head.length) {
      App.Speedometer sm = new App.Speedometer(length);
      out.write(appendingTag.getBytes(), 0, head.length);
      sm.feed(head.length);

      byte[] buffer = new byte[4 * 1024 * 1024];
      // Each read is capped at the remaining byte count, so bytes past `length` are never copied
      // even if the stream has more. An early end of stream stops the loop, and the check below
      // then reports it.
      while ((bytes = Math.min(buffer.length, sm.getRemainBytes())) > 0 && (bytes = in.read(buffer, 0, (int) bytes)) > 0) {
        out.write(buffer, 0, (int) bytes);
        sm.feed((int) bytes);
      }

      out.seek(headPos);
      out.write(head);
      out.flush();

      if (0L == sm.getRemainBytes()) {
        sm.finish();
      } else {
        throw new IOException("totalBytesRead != file.length()");
      }
    } else {
      throw new IOException("head data length");
    }
  }

  /**
   * Chooses where `update` writes new data. A plain `java.io.File` target is written through its
   * own output with no offset shift. For any other file type, data goes to a local temp file, with
   * offsets shifted by the archive length. On close, that temp file is appended to the archive and
   * then deleted.
   */
  private RandomAccessOutputFile cache (ZpkFile zpkFile) throws IOException {
    if (zpkFile.getFile().getClassType().equals(File.class)) {
      dataPosOffset = 0L;
      return zpkFile.getOutput();
    } else {
      dataPosOffset = zpkFile.length();
      File temp = File.createTempFile("~" + App.randomString(7), ZPKDIFF_EXT_NAME + ".tmp");
      temp.deleteOnExit();
      RandomAccessOutputFile tempOut = RandomAccessOutputFile.from(temp);
      return new RandomAccessOutputFile.WrapperRandomAccessOutputFile(tempOut) {
        @Override
        public void close () throws IOException {
          super.close();
          // This runs after the wrapped temp output has been closed, so every buffered byte is on
          // disk before its length is read and it is copied.
          try (FileInputStream in = new FileInputStream(temp);
               RandomAccessOutputFile out = zpkFile.getOutput()) {
            ZpkFileDiff0.append(out, in, temp.length());
          } finally {
            temp.delete();
          }
        }
      };
    }
  }

  private void writeDiffEntry (ZpkFile zpkFile) throws IOException {
    // Payload layout, little-endian: the base archive length (8 bytes), its checksum, then the new
    // name and then the old name, each preceded by a one-byte length. The public `patch` method
    // reads the fields back in this same order.
    try (RandomAccessByteArrayOutputStream out = new RandomAccessByteArrayOutputStream(1024)) {
      out.order(ByteOrder.LITTLE_ENDIAN);
      out.writeLong(zpkFile.length());
      out.write(zpkFile.getChecksum());
      String oldName = zpkFile.getFile().getName();
      // The new archive name keeps the old prefix and uses this build's timestamp. `patch` uses it
      // as the name of the file it produces.
      String newName = ZpkFile.getZpkFileName(ZpkFile.getZpkPrefix(oldName), buildTime);
      byte[] newNameBytes = newName.getBytes(StandardCharsets.UTF_8);
      byte[] oldNameBytes = oldName.getBytes(StandardCharsets.UTF_8);
      if (newNameBytes.length > ZpkFile.MAX_ZPK_FILE_NAME_LEN || oldNameBytes.length > ZpkFile.MAX_ZPK_FILE_NAME_LEN) {
        throw new IOException("file name too long: " + newName + ", " + oldName);
      }

      out.writeByte(newNameBytes.length);
      out.write(newNameBytes);
      out.writeByte(oldNameBytes.length);
      out.write(oldNameBytes);

      byte[] data = out.toByteArray();
      // The CRC32 covers only the payload. It is computed before the entry header because
      // `writeEntry` needs it there.
      crc32.reset();
      crc32.update(data, 0, data.length);

      // cgs_vfs_diff
      ZpkFile.writeEntry(
          output, ZPKDIFF_FILENAME, data.length,
          buildTime, crc32.getValue(), false);
      output.write(data);
    }
  }

  private void writeList (AbstractFile file) throws IOException {
    try (PrintStream out = new PrintStream(RandomAccessOutputFile.from(file))) {
      long totalSize = 0L;
      for (ZpkMetadata.FileNode fileNode : listNew) {
        totalSize += fileNode.fileSize;
        out.println("update: " + fileNode.relativeName +
            ", size: " + humanReadableBytes(fileNode.fileSize) +
            ", mtime: " + dateTimeFormat.format(fileNode.lastModified) +
            ", md5: " + Hex.encodeHexString(fileNode.md5sum));
      }
      out.println();
      out.println(listNew.size() + " files updated. " + humanReadableBytes(totalSize));

      out.println();

      totalSize = 0L;
      for (ZpkMetadata.FileNode fileNode : listExists) {
        totalSize += fileNode.fileSize;
        ZpkMetadata.FileNode exists = (ZpkMetadata.FileNode) fileNode.ud2;
        out.println("not modified: " + fileNode.relativeName +
            " (" + dateTimeFormat.format(fileNode.lastModified) + ") -> " +
            exists.relativeName + " (" + dateTimeFormat.format(exists.lastModified) + ")" +
            ", size: " + humanReadableBytes(fileNode.fileSize) +
            ", md5: " + Hex.encodeHexString(exists.md5sum));
      }
      out.println();
      out.print(listExists.size() + " files not modified. " + humanReadableBytes(totalSize));
    }
  }

  /**
   * Writes the diff to a temp file next to the target, then replaces any existing target with it.
   * When `outputDir` is null, the output goes in the base archive's folder. Returns the number of
   * bytes written to the diff file.
   */
  public long diff (
      AbstractFile outputDir,
      AbstractFile zFile,
      AbstractFile inputDir, ZpkMetadata.EnumFilter ef) throws IOException {
    if (null == outputDir) {
      outputDir = zFile.getParentFile();
    }
    if (list) {
      listNew = new ArrayList<>(128 * 1024);
      listExists = new ArrayList<>(128 * 1024);
    }

    String name = zFile.getName();
    String prefix = ZpkFile.getZpkPrefix(name);
    String ts = ZpkFile.getZpkTimestamp(name);

    // For example, prefix `game`, base timestamp `T1` and build time `T2` give a name built from
    // `game_T1_to`, `T2` and `.zpkdiff`. The exact joining is done by `getTimestampFileName`.
    String diffFileName = ZpkFile.getTimestampFileName(prefix + "_" + ts + "_to", buildTime, ZPKDIFF_EXT_NAME);

    AbstractFile outputFile = outputDir.getChildFile(diffFileName);
    System.out.println("Output File: " + outputFile);

    this.outputFile = outputFile;

    AbstractFile tempFile = getTempFile(outputFile);
    long bytesWritten;

    try (ZpkFile zpkFile = ZpkFile.open(zFile);
         RandomAccessOutputFile out = RandomAccessOutputFile.from(tempFile)) {

      // A build time earlier than the base archive's modification time is rejected.
      if (this.buildTime < zpkFile.getLastModified()) {
        throw new IOException("time error");
      }

      out.order(ByteOrder.LITTLE_ENDIAN);

      long startPos = out.getFilePointer();
      this.output = out;
      this.finder = zpkFile.finder();

      writeDiffEntry(zpkFile);

      // The header entry must not be longer than the base archive, so that `dataPosOffset` is
      // never negative.
      if (out.getFilePointer() > zpkFile.length) {
        throw new IOException("invalid data position offset");
      }
      dataPosOffset = zpkFile.length - out.getFilePointer();

      writeDataSection(inputDir, ef);

      this.finder = null;
      this.output = null;

      bytesWritten = out.length() - startPos;
    } catch (Exception e) {
      tempFile.delete();
      throw e;
    }

    if (outputFile.exists() && !outputFile.delete()) {
      tempFile.delete();
      throw new IOException("count not delete file: " + outputFile);
    }

    if (!tempFile.renameTo(outputFile)) {
      throw new IOException("count not rename: " + outputFile);
    }

    if (null != listNew) {
      writeList(outputDir.getChildFile(diffFileName + ".list"));
    }

    return bytesWritten;
  }

  /**
   * Builds the patched archive by making a copy of the base, moving to its end and appending the
   * diff's data entry together with its header. `in` must be positioned just after the
   * `.cgs_vfs_diff` entry. Returns the number of bytes appended.
   */
  private long patch (
      AbstractFile outputFile,
      RandomAccessInputFile in,
      ZpkFile zpkFile) throws IOException {
    long dataEntryPos = in.getFilePointer();
    ZpkFile.ZpkEntry dataEntry = ZpkFile.readEntry(in);

    if (!dataEntry.name.startsWith(ZpkFile.DATA_FILENAME)) {
      throw new IOException("not valid diff file: " + zpkFile.getFile());
    }
    // The size of the data entry's header in bytes. It is added to `dataEntry.size` below so that
    // the header and the data are copied together.
    long dataEntrySize = in.getFilePointer() - dataEntryPos;

    System.out.println("Output File: " + outputFile);
    this.outputFile = outputFile;
    AbstractFile tempFile = getTempFile(outputFile);

    // copy target zpk file
    tempFile.link(zpkFile.getFile());

    long bytesWritten;

    try (RandomAccessOutputFile out = RandomAccessOutputFile.from(tempFile)) {
      out.order(ByteOrder.LITTLE_ENDIAN);

      // seek to patch
      out.seek(zpkFile.length);

      this.output = out;

      // copy diff entry data
      in.seek(dataEntryPos);
      bytesWritten = dataEntrySize + dataEntry.size;

      append(out, in, bytesWritten);

      this.output = null;

    } catch (Exception e) {
      tempFile.delete();
      throw e;
    }

    if (outputFile.exists() && !outputFile.delete()) {
      tempFile.delete();
      throw new IOException("count not delete file: " + outputFile);
    }

    if (!tempFile.renameTo(outputFile)) {
      throw new IOException("count not rename: " + outputFile);
    }

    return bytesWritten;
  }

  /**
   * Reads and checks the diff header, verifies that `zFile` is the base archive it was built from,
   * and then delegates to the private `patch`. The output name comes from the diff itself.
   */
  public long patch (
      AbstractFile outputDir,
      AbstractFile zFile,
      AbstractFile inputFile) throws IOException {
    try (RandomAccessInputFile in = RandomAccessInputFile.from(inputFile);
         ZpkFile zpkFile = ZpkFile.open(zFile)) {
      ZpkFile.ZpkEntry headEntry = ZpkFile.readEntry(in);

      if (!(ZPKDIFF_FILENAME.equals(headEntry.name) &&
          headEntry.size >= 62 && headEntry.size <= 512)) {
        throw new IOException("not valid diff file: " + inputFile);
      }

      in.order(ByteOrder.LITTLE_ENDIAN);
      long length = in.readLong();
      byte[] checksum = new byte[16];
      in.readFully(checksum);

      int newNameLength = in.read();
      if (newNameLength > ZpkFile.MAX_ZPK_FILE_NAME_LEN) {
        throw new IOException("invalid name length: " + newNameLength);
      }
      String newZpkFileName = new String(in.readBytes(newNameLength), StandardCharsets.UTF_8);
      // The output name must be one plain file name. Empty names, `.`, `..`, path separators and
      // NUL are refused, so the result is always created directly inside `outputDir`.
      if (newZpkFileName.isEmpty() || newZpkFileName.equals(".") || newZpkFileName.equals("..") ||
          newZpkFileName.indexOf('/') >= 0 || newZpkFileName.indexOf('\\') >= 0 ||
          newZpkFileName.indexOf('\0') >= 0) {
        throw new IOException("invalid file name: " + newZpkFileName);
      }

      int oldNameLength = in.read();
      if (oldNameLength > ZpkFile.MAX_ZPK_FILE_NAME_LEN) {
        throw new IOException("invalid name length: " + oldNameLength);
      }
      String oldZpkFileName = new String(in.readBytes(oldNameLength), StandardCharsets.UTF_8);

      // The archive length and checksum must match exactly. A name mismatch below only prints a
      // warning, so a renamed base archive can still be patched.
      if (zpkFile.length != length || !Arrays.equals(zpkFile.getChecksum(), checksum)) {
        throw new IOException("zpk file not match. expected " + oldZpkFileName);
      }

      if (!oldZpkFileName.equals(zFile.getName())) {
        System.out.println("WARING: zpk file name not equals. " +
            "expected \"" + oldZpkFileName + "\" but get \"" + zFile.getName() + "\".");
      }

      if (null == outputDir) {
        outputDir = zFile.getParentFile();
      }

      return patch(outputDir.getChildFile(newZpkFileName), in, zpkFile);
    }
  }

  /**
   * Produces a new full archive by appending new content onto a copy of `zFile`, without producing
   * a separate diff. Content already in the base is referenced rather than copied. The result is
   * named with the old prefix and this build's timestamp.
   */
  public long update (AbstractFile outputDir,
                      AbstractFile zFile,
                      AbstractFile inputDir,
                      ZpkMetadata.EnumFilter ef) throws IOException {
    if (null == outputDir) {
      outputDir = zFile.getParentFile();
    }
    if (list) {
      listNew = new ArrayList<>(128 * 1024);
      listExists = new ArrayList<>(128 * 1024);
    }

    String name = zFile.getName();
    String nameWithTimestamp = ZpkFile.getZpkFileName(ZpkFile.getZpkPrefix(name), buildTime);
    AbstractFile outputFile = outputDir.getChildFile(nameWithTimestamp);

    this.outputFile = outputFile;
    System.out.println("Output File: " + outputFile);

    AbstractFile tempFile = getTempFile(outputFile);
    // copy target zpk file
    tempFile.link(zFile);

    long bytesWritten;

    try (ZpkFile zpkFile = ZpkFile.open(tempFile);
         RandomAccessOutputFile out = cache(zpkFile)) {
      if (this.buildTime < zpkFile.getLastModified()) {
        throw new IOException("time error");
      }

      out.order(ByteOrder.LITTLE_ENDIAN);

      long startPos = out.getFilePointer();
      this.output = out;
      this.finder = zpkFile.finder();

      writeDataSection(inputDir, ef);

      this.finder = null;
      this.output = null;

      bytesWritten = out.length() - startPos;

    } catch (Exception e) {
      tempFile.delete();
      throw e;
    }

    if (outputFile.exists() && !outputFile.delete()) {
      tempFile.delete();
      throw new IOException("count not delete file: " + outputFile);
    }

    if (!tempFile.renameTo(outputFile)) {
      throw new IOException("count not rename: " + outputFile);
    }

    if (null != listNew) {
      writeList(outputDir.getChildFile(nameWithTimestamp + ".list"));
    }

    return bytesWritten;
  }

  public static void printUsage () {
    System.out.println("  java -jar gamepack.jar zpk update -z <zpk_file> -i <input_dir> [-o <output_dir>] [-s] [-l]");
    System.out.println("  java -jar gamepack.jar zpk diff -z <zpk_file> -i <input_dir> [-o <output_dir>] [-s] [-l]");
    System.out.println("  java -jar gamepack.jar zpk patch -z <zpk_file> -i <input_diff> [-o <output_dir>]");
  }

  public static void usage () {
    System.out.println("Usage:");
    printUsage();
    System.exit(1);
  }

  /**
   * Expects `args[1]` to be the operation, with options starting at index 2. Fewer than six
   * arguments, an unknown option or an unknown operation prints usage and exits with status 1.
   */
  public static void callMain (String[] args) throws IOException {
    String op;
    int i;
    boolean strict = false, list = false;
    AbstractFile zFile = null, inputFile = null, outputFile = null;
    List<String> filterList = new ArrayList<>();
    int includeOrExclude = 0;

    if (args.length < 6) {
      usage();
      return;
    }

    op = args[1];
    for (i = 2; i < args.length; ) {
      switch (args[i++]) {
        case "-z":
          if (i < args.length) zFile = AbstractFile.make(args[i++]);
          break;
        case "-i":
          if (i < args.length) inputFile = AbstractFile.make(args[i++]);
          break;
        case "-o":
          if (i < args.length) outputFile = AbstractFile.make(args[i++]);
          break;
        case "-E":
          // Include and exclude patterns are never mixed. A `-I` throws away any earlier `-E`
          // patterns, and `-E` patterns that come after a `-I` are skipped.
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
        case "-s":
          strict = true;
          break;
        case "-l":
          list = true;
          break;
        default:
          usage();
      }
    }

    if (null == zFile || null == inputFile) {
      usage();
      return;
    }

    String name = zFile.getName();
    // Base archive names shorter than 21 characters are rejected before any work begins.
    if (name.length() < 21) {
      throw new IOException("invalid zpk file name");
    }

    long bytesWritten = 0L, cost;
    ZpkFileDiff0 builder = new ZpkFileDiff0(strict, list);
    long buildTime = builder.buildTime;

    switch (op) {
      case "update":
        bytesWritten = builder.update(outputFile, zFile, inputFile,
            (includeOrExclude == 1) ? new IncludesEnumFilter(filterList) :
                (includeOrExclude == 2) ? new ExcludesEnumFilter(filterList) : null);
        break;

      case "diff":
        bytesWritten = builder.diff(outputFile, zFile, inputFile,
            (includeOrExclude == 1) ? new IncludesEnumFilter(filterList) :
                (includeOrExclude == 2) ? new ExcludesEnumFilter(filterList) : null);
        break;

      case "patch":
        bytesWritten = builder.patch(outputFile, zFile, inputFile);
        break;

      default:
        usage();
        break;
    }

    outputFile = builder.outputFile;
    // The elapsed time is measured from the builder's `buildTime`, so it includes all the work.
    // The speed is bytes per millisecond multiplied by 1000.
    cost = System.currentTimeMillis() - buildTime;
    System.out.println("Done! ");
    System.out.println("Output File: " + outputFile +
        ". Size: " + humanReadableBytes(bytesWritten) +
        ". Speed: " + humanReadableBytes(bytesWritten * 1000.0 / cost) + "/s" +
        ". Cost: " + humanReadableTime(cost));
    System.out.println();
    System.exit(0);
  }
}
