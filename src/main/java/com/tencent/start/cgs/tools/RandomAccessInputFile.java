package com.tencent.start.cgs.tools;

import com.emc.ecs.nfsclient.nfs.NfsReadResponse;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class RandomAccessInputFile extends RandomAccessDataInput {

  public abstract long length() throws IOException;
  public abstract long getFilePointer() throws IOException;

  /**
   * Reads up to {@code len} bytes of data from this file into an array of bytes, limited by the bytes remaining
   * before the end of the file.
   *
   * @param b   the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes read.
   * @return the total number of bytes read into the buffer, or {@code -1} if there is no more data because the end
   * of the file has been reached.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public int read(byte b[], int off, int len) throws IOException {
    // Never returns a short count. It reads exactly the clamped length through readFully, returns
    // -1 only at or past the end, and returns 0 for len 0.
    if (off < 0 || len < 0) {
      throw new IndexOutOfBoundsException();
    } else {
      final long maxLen = length();
      final long pos = getFilePointer();
      if (pos >= maxLen) {
        return -1;
      } else {
        if (pos + len > maxLen) {
          // The cast fits because maxLen - pos is less than len here.
          len = (int) (maxLen - pos);
        }
        if (len > 0) {
          this.readFully(b, off, len);
        }
        return len;
      }
    }
  }

  public abstract int pread(byte[] b, int off, int len, long position) throws IOException;

  @Override
  public int available() throws IOException {
    final long maxLen = length();
    final long pos = getFilePointer();
    if (pos >= maxLen) {
      return 0;
    } else {
      final long len = maxLen - pos;
      // Clamped because files can exceed int range.
      return (int) Math.min(len, Integer.MAX_VALUE);
    }
  }

  public static class RandomAccessNativeInputFile extends RandomAccessInputFile {
    protected final RandomAccessFile file;

    public RandomAccessNativeInputFile(final File file) throws IOException {
      this.file = new RandomAccessFile(file, "r");
    }

    public RandomAccessNativeInputFile(final RandomAccessFile file) {
      this.file = file;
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
    public int read() throws IOException {
      return file.read();
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
      file.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
      return file.skipBytes(n);
    }

    /**
     * Moves the shared file pointer and then restores it. Returns -1 when position is at or past
     * the end.
     */
    @Override
    public int pread(final byte[] b, final int off, final int len, final long position) throws IOException {
      final long pos = getFilePointer();
      seek(position);
      final int bytesRead = read(b, off, len);
      seek(pos);
      return bytesRead;
    }

  }

  public static RandomAccessInputFile from(final RandomAccessFile file) {
    return new RandomAccessNativeInputFile(file);
  }

  public static RandomAccessInputFile from(final File file) throws IOException {
    return new RandomAccessNativeInputFile(new RandomAccessFile(file, "r"));
  }

  public static class RandomAccessNfsInputFile extends RandomAccessInputFile {
    protected final Nfs3File file;
    protected final int rtmax;
    protected final byte[] buf;

    protected long filePos;

    public RandomAccessNfsInputFile(final Nfs3File file) throws IOException {
      this.file = file;
      // Each NFS read request is capped at the server's rtmax, limited to int range.
      this.rtmax = (int) Math.min(file.fsinfo().getFsInfo().rtmax, Integer.MAX_VALUE);
      // One-byte scratch buffer used only by read().
      this.buf = new byte[1];
      this.filePos = 0;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public long length() throws IOException {
      return file.length();
    }

    @Override
    public long getFilePointer() throws IOException {
      return filePos;
    }

    /**
     * Only records the position and does no I/O. Seeking past the end is allowed.
     */
    @Override
    public void seek(long pos) throws IOException {
      if (pos < 0) {
        throw new IOException("Negative seek offset");
      } else if (pos != getFilePointer()) {
        filePos = pos;
      }
    }

    @Override
    public int read() throws IOException {
      return read(buf, 0, 1) < 0 ? -1 : buf[0] & 0xFF;
    }

    /**
     * Splits the read into requests of at most rtmax bytes and advances filePos by each reply.
     * Throws EOFException if the server reports end of file before len bytes arrive, with filePos
     * left after the bytes that were received.
     */
    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
      if (null == b) {
        throw new NullPointerException();
      } else if (0 == len) {
        return;
      } else {
        int bytesRead = 0;
        NfsReadResponse resp;
        do {
          int bytesToRead = len - bytesRead;
          if (bytesToRead > rtmax) {
            bytesToRead = rtmax;
          }
          resp = file.read(filePos, bytesToRead, b, off + bytesRead);
          int bytes = resp.getBytesRead();
          filePos += bytes;
          if ((bytesRead += bytes) >= len) {
            return;
          }
        } while (!resp.isEof());
        throw new EOFException();
      }
    }

    /**
     * Clamps the skip to the file length and returns 0 when already at or past the end.
     */
    @Override
    public int skipBytes(int n) throws IOException {
      if (filePos + n < file.length()) {
        filePos += n;
        return n;
      } else if (filePos < file.length()) {
        n = (int) (file.length() - filePos);
        filePos = file.length();
        return n;
      } else {
        return 0;
      }
    }

    /**
     * Leaves filePos untouched. May return fewer than len bytes when end of file is reached.
     */
    @Override
    public int pread(final byte[] b, final int off, final int len, final long position) throws IOException {
      if (position < 0) {
        throw new IOException("Negative seek offset");
      }
      {
        int bytesRead = 0;
        NfsReadResponse resp;
        do {
          int bytesToRead = len - bytesRead;
          if (bytesToRead > rtmax) {
            bytesToRead = rtmax;
          }
          resp = file.read(position + bytesRead, bytesToRead, b, off + bytesRead);
          int bytes = resp.getBytesRead();
          if ((bytesRead += bytes) >= len) {
            break;
          }
        } while (!resp.isEof());
        return bytesRead;
      }
    }
  }

  public static RandomAccessInputFile from(final Nfs3File file) throws IOException {
    return new RandomAccessNfsInputFile(file);
  }

  /**
   * Picks the NFS reader when the file is backed by Nfs3File, otherwise a local RandomAccessFile.
   */
  public static RandomAccessInputFile from(final AbstractFile file) throws IOException {
    return file.getClassType().equals(Nfs3File.class)
        ? new RandomAccessNfsInputFile((Nfs3File) file.asFile())
        : new RandomAccessNativeInputFile((File) file.asFile());
  }
}
