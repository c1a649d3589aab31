/*
 * Copies one file to another location named by URL through AbstractFile, with resume and retry.
 * Bytes go first into a randomly named temp file beside the target, which is renamed onto the
 * target only after the full source length has been written. An I/O error during an attempt is
 * retried after a growing delay, resuming at the byte offset already written. A
 * CopyFailureException, whether raised inside an attempt or by an interrupted wait, ends the copy
 * at once.
 */
package com.tencent.start.cgs.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopy {

  /**
   * Marks failures that must not be retried, because the catch around each attempt rethrows this
   * type instead of counting it.
   */
  private static class CopyFailureException extends IOException {
    @SuppressWarnings("unused")
    public CopyFailureException(Exception e) {
      super(e);
    }

    @SuppressWarnings("unused")
    public CopyFailureException(String msg) {
      super(msg);
    }
  }

  /**
   * A negative maxRetries means retry almost without limit. Returns only after the rename
   * succeeds.
   */
  public static void cp(String sourceUrl, String targetUrl, long maxRetries) throws IOException {
    maxRetries = maxRetries < 0 ? Integer.MAX_VALUE : maxRetries;
    {
      AbstractFile s = AbstractFile.make(sourceUrl);
      AbstractFile t = AbstractFile.make(targetUrl);
      // An existing directory as target receives the copy under the source's own name.
      if (t.exists() && t.isDirectory()) {
        t = t.getChildFile(s.getName());
      }
      targetUrl = t.url;
    }
    // temp file beside the target: "~" + random + "." + target.name + ".tmp"
    final String targetTempUrl =
        AbstractFile.make(targetUrl)
            .getParentFile()
            .getChildFile("~" + App.randomString(7) + "." + AbstractFile.make(targetUrl).getName() + ".tmp")
            .url;
    if (null == targetTempUrl) {
      throw new CopyFailureException("unknown");
    }
    long offset = 0;
    // The source length is read once, and every attempt must reach exactly this many bytes.
    final long length = AbstractFile.make(sourceUrl).length();
    final long tracePeriodNs = 3000000000L; // 3 sec
    final String humanReadableFileSize = App.humanReadableBytes(length);
    // consecutive failures since the last successful write
    long failureCounter = 0;
    // There are maxRetries + 1 attempts in all. The counter is a long, so Integer.MAX_VALUE + 1
    // cannot overflow.
    for (long retry = 0; retry < maxRetries + 1; retry++) {
      try {
        if (retry > 0) {
          // The wait grows with consecutive failures, so the first retry waits 5 s, the second 15
          // s, and any later one 30 s.
          final long waitSec =
              1 == failureCounter
                  ? 5
                  : 2 == failureCounter
                      ? 15
                      : 30;
          System.out.println("Wait for retry. (" + failureCounter + ", " + waitSec + "s)");
          Thread.sleep(waitSec * 1000);
        }
        {
          AbstractFile source = AbstractFile.make(sourceUrl);
          AbstractFile targetTemp = AbstractFile.make(targetTempUrl);
          // A fresh start removes any stale temp file. A resume needs the temp file to hold at
          // least offset bytes, or the copy stops.
          if (0 == offset) {
            if (targetTemp.exists() && targetTemp.delete()) {
              App.nop();
            }
          } else if (offset > targetTemp.length()) {
            throw new CopyFailureException("invalid file length: " + offset + ", " + targetTemp.length());
          }
          // Both streams are opened at offset, so a retry continues where the last write stopped.
          try (InputStream in = source.getInputStream(offset);
               OutputStream out = targetTemp.getOutputStream(offset)
          ) {
            if (0 == retry) {
              System.out.println("Source: " + sourceUrl + ", length " + App.humanReadableBytes(length));
            } else {
              System.out.println("Transmission continued.");
              System.out.println("Source: " + sourceUrl + ", length " + App.humanReadableBytes(length) + ", offset "
                  + App.humanReadableBytes(offset));
            }
            System.out.println("Target: " + targetTempUrl);
            long totalSizePerInterval = 0;
            long startTimeNano = System.nanoTime();
            long nextTraceTimeNano = startTimeNano + tracePeriodNs;
            byte[] buf = new byte[1024 * 1024 * 4];
            int size;
	    while ((size = in.read(buf)) > 0) {
	      out.write(buf, 0, size);
	      // Any successful write resets the backoff to its shortest delay.
	      failureCounter = 0;
              totalSizePerInterval += size;
              offset += size;
              long curTimeNano = System.nanoTime();
              if (curTimeNano >= nextTraceTimeNano) {
                nextTraceTimeNano = curTimeNano + tracePeriodNs;
                // Bytes divided by nanoseconds, times 1e6, gives bytes per millisecond. For
                // example, 8388608 bytes in 2e9 ns gives 4194.304, times 1000 gives 4194304 B/s.
                // The remaining bytes divided by this rate give milliseconds.
                double totalTimeSpendNanoSec = curTimeNano - startTimeNano, microSndBps =
                    totalSizePerInterval * 1e6 / totalTimeSpendNanoSec;
                System.out.println(
                    App.humanReadableBytes(offset) + " / " + humanReadableFileSize + ", "
                        + String.format("%.2f", 100.0 * offset / length) + "%, "
                        + App.humanReadableBytes(microSndBps * 1000) + "/s, "
                        + App.humanReadableTime((long) ((length - offset) / microSndBps)) + " remain.");
              }
            }
            // A source that ends early is treated as fatal, not retried.
            if (offset != length) {
              throw new CopyFailureException("file length " + App.humanReadableBytes(length) + ", bytes written "
                  + App.humanReadableBytes(offset));
            }
            long totalTimeSpendNanoSec = System.nanoTime() - startTimeNano;
            double microSndBps = totalSizePerInterval * 1e6 / totalTimeSpendNanoSec;
            System.out.println(
                humanReadableFileSize + " / " + humanReadableFileSize + ", 100%, "
                    + App.humanReadableBytes(microSndBps * 1000) + "/s, "
                    + App.humanReadableTimeNanoSeconds(totalTimeSpendNanoSec) + ".");
            System.out.println("Completed.");
            // The temp file is closed before the rename so that no buffered bytes remain.
            out.flush();
            out.close();
            AbstractFile target = AbstractFile.make(targetUrl);
            // Deleting the old target first lets renameTo succeed where it would refuse to
            // overwrite.
            if (target.exists() && target.delete()) {
              App.nop();
            }
            if (!targetTemp.renameTo(target)) {
              throw new CopyFailureException(
                  "count not move file \"" + targetTempUrl + "\" to \"" + targetUrl + "\"");
            }
          }
        }
        return;
      } catch (CopyFailureException | InterruptedException e) {
        throw new CopyFailureException(e);
      } catch (Exception e) {
        // Other exceptions keep offset and retry.
        failureCounter += 1;
        System.err.println("Read/Write exception: " + e);
      }
    }
    throw new CopyFailureException("Copy failed.");
  }

}
