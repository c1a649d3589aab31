/*
 * Holds the command-line entry point and shared helpers for the packing tools. main hands the
 * arguments to callMain, which routes on the first two words to the pack, unpack, update,
 * diff/patch or util commands. Any exception that escapes becomes a stack trace and exit status
 * -1. The other members are stateless helpers: DOS timestamp conversion, byte and duration
 * formatting, path joining, and whole-file CRC32 or digest calculation. The copy and read loops
 * stream a file in 4 MiB chunks through a Speedometer, which prints progress by default every two
 * seconds and a summary at the end. Both loops fail when the byte count read differs from the
 * file's length.
 */
package com.tencent.start.cgs.tools;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;

public class App {
    public static final String VERSION = BuildConfig.VERSION + "." + BuildConfig.BUILD_NO + " (" + BuildConfig.BUILD_TIME + ")";
    public static boolean ENABLE_DEBUG = BuildConfig.DEBUG;

    /**
     * The first factor is cast to long before multiplying. Pure int arithmetic would overflow,
     * since 4 GiB is 4294967296.
     */
    public static final long SIZE_4G = (long) 4 * 1024 * 1024 * 1024;

    static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * A SecureRandom seeded with the bytes of the current millisecond time as text. randomString
     * draws from it.
     */
    public static final Random rand = new SecureRandom(String.valueOf(System.currentTimeMillis()).getBytes());

    public static File getCurrentDirectory() throws IOException {
        // The canonical path resolves "." and any links, so the returned File is absolute and
        // normalized.
        return new File(new File(".").getCanonicalPath());
    }

    public static boolean isTextEmpty(String s) {
        return null == s || 0 == s.length();
    }
    /**
     * Appends a forward slash, not a backslash, unless the path already ends with '/'. An empty
     * path stays empty, so it never turns into "/".
     */
    public static String addBackslash(String path) {
        if (!path.isEmpty() && !path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     * Packs local calendar fields into a 32-bit DOS timestamp. Bits 25 to 31 hold years since
     * 1980, 21 to 24 the month (1 to 12), 16 to 20 the day, 11 to 15 the hour and 5 to 10 the
     * minute. Bits 0 to 4 hold seconds divided by two, so 45 seconds is stored as 22. Years before
     * 1980 are clamped to the earliest DOS date.
     */
    public static int javaToDosTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR) - 1980;
        if (year < 0) {
            // DOS time for 1980-01-01 00:00:00
            return 2162688;
        }
        return (int) ((year << 25 | (calendar.get(Calendar.MONTH) + 1) << 21
                | calendar.get(Calendar.DAY_OF_MONTH) << 16
                | calendar.get(Calendar.HOUR_OF_DAY) << 11 | calendar.get(Calendar.MINUTE) << 5
                | calendar.get(Calendar.SECOND) >> 1) & 0xFFFFFFFFL);
    }

    /**
     * Reverses javaToDosTime in the default time zone. The month is shifted back to Calendar's
     * zero base. Seconds come back doubled, so a stored 22 gives 44, and odd seconds from the
     * original time are lost.
     */
    public static long dosToJavaTime(long dtime) {
        int year = (int) (((dtime >> 25) & 0x7f) + 1980);
        int month = (int) (((dtime >> 21) & 0x0f) - 1);
        int day = (int) ((dtime >> 16) & 0x1f);
        int hour = (int) ((dtime >> 11) & 0x1f);
        int minute = (int) ((dtime >> 5) & 0x3f);
        int second = (int) ((dtime << 1) & 0x3e);
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * Throws AssertionError whether or not JVM assertions are enabled, because this is an ordinary
     * check, not an assert statement.
     */
    public static void Assert(boolean condition) {
        Assert(condition, "");
    }

    public static void Assert(boolean condition, String msg) {
        if (!condition) {
            throw new AssertionError(msg);
        }
    }

    /**
     * Picks the largest binary unit the value reaches and prints two decimals in the default
     * locale. For example, 1536 gives "1.50K" and 1048576 gives "1.00M". Values under 1024,
     * negatives included, print as whole bytes, such as "512B".
     */
    public static String humanReadableBytes(long bytes) {
        if (bytes >= (1024l * 1024 * 1024 * 1024)) {
            return String.format("%.2f", bytes / (1024.0 * 1024 * 1024 * 1024)) + 'T';
        } else if (bytes >= 1024 * 1024 * 1024) {
            return String.format("%.2f", bytes / (1024.0 * 1024 * 1024)) + 'G';
        } else if (bytes >= 1024 * 1024) {
            return String.format("%.2f", bytes / (1024.0 * 1024)) + 'M';
        } else if (bytes >= 1024) {
            return String.format("%.2f", bytes / 1024.0) + 'K';
        } else {
            return String.valueOf(bytes) + 'B';
        }
    }

    /**
     * Same thresholds as the long version, for the fractional rates the Speedometer computes.
     * Below 1 KiB the value is cut to a whole number, so 999.9 prints "999B".
     */
    public static String humanReadableBytes(double bytes) {
        if (Double.compare(bytes, 1024.0 * 1024 * 1024 * 1024) >= 0) {
            return String.format("%.2f", bytes / (1024.0 * 1024 * 1024 * 1024)) + 'T';
        } else if (Double.compare(bytes, 1024.0 * 1024 * 1024) >= 0) {
            return String.format("%.2f", bytes / (1024.0 * 1024 * 1024)) + 'G';
        } else if (Double.compare(bytes, 1024.0 * 1024) >= 0) {
            return String.format("%.2f", bytes / (1024.0 * 1024)) + 'M';
        } else if (Double.compare(bytes, 1024.0) >= 0) {
            return String.format("%.2f", bytes / 1024.0) + 'K';
        } else {
            return String.valueOf((long) bytes) + 'B';
        }
    }

    /**
     * Under one second it prints milliseconds, for example "250ms". Otherwise it prints days,
     * hours and minutes and always ends with whole seconds, dropping the leftover milliseconds.
     * Once a larger unit has printed, smaller empty units print as zero. So 86405000 gives
     * "1d0h0m5s" and 3605000 gives "1h0m5s", while 65000 gives just "1m5s".
     */
    public static String humanReadableTime(long ms) {
        if (ms < 1000) {
            return String.format("%dms", (int) ms);
        }

        boolean printZero = false;
        StringBuilder sb = new StringBuilder(24);
        if (ms >= 86400_000) {
            sb.append(String.format("%dd", (int) (ms / 86400_000)));
            ms %= 86400_000;
            printZero = true;
        }
        if (ms >= 3600_000) {
            sb.append(String.format("%dh", (int) (ms / 3600_000)));
            ms %= 3600_000;
            printZero = true;
        } else if (printZero) {
            sb.append("0h");
        }
        if (ms >= 60000) {
            sb.append(String.format("%dm", (int) (ms / 60000)));
            ms %= 60000;
        } else if (printZero) {
            sb.append("0m");
        }
        sb.append(String.format("%ds", (int) (ms / 1000)));
        return sb.toString();
    }

    /**
     * Under 1000 it prints nanoseconds. Under one second it prints milliseconds with three
     * decimals, so 1500000 gives "1.500ms". Longer spans are converted to milliseconds and
     * formatted by humanReadableTime.
     */
    public static String humanReadableTimeNanoSeconds(long nanoseconds) {
        if (nanoseconds < 1000) {
            return String.format("%dns", (int) nanoseconds);
        } else if (nanoseconds < 1000000000) {
            return String.format("%.3fms", nanoseconds / 1000000.0);
        } else {
            return humanReadableTime(nanoseconds / 1000000);
        }
    }

    /**
     * Tracks bytes processed against a known total and prints a progress line at most once per
     * interval. Call feed after each chunk and finish once at the end.
     */
    public static class Speedometer {
        private long bytes;
        private final long totalBytes;
        private final String totalBytesString;
        private final long startTimeNanoSeconds;
        private long nextTraceTimeNanoSeconds;
        private final long traceIntervalNanoSeconds;

        public Speedometer(long totalBytes, long traceIntervalNanoSeconds) {
            this.bytes = 0;
            this.totalBytes = totalBytes;
            this.totalBytesString = humanReadableBytes(totalBytes);
            this.startTimeNanoSeconds = System.nanoTime();
            this.traceIntervalNanoSeconds = traceIntervalNanoSeconds;
            this.nextTraceTimeNanoSeconds = this.startTimeNanoSeconds + this.traceIntervalNanoSeconds;
        }

        public Speedometer(long totalBytes) {
            this(totalBytes, 2000000000L);  // default interval is 2s
        }

        /**
         * Progress prints only while bytes are still short of the total and the interval has
         * passed. The final chunk, or a zero total, never triggers a trace, and finish reports
         * that instead.
         */
        public void feed(long byteCount) {
            bytes += byteCount;
            long currentTimeNanoSeconds = System.nanoTime();
            if (bytes < totalBytes) {
                if (currentTimeNanoSeconds >= nextTraceTimeNanoSeconds) {
                    trace(currentTimeNanoSeconds);
                }
            }
        }

        public void trace(long currentTimeNanoSeconds) {
            nextTraceTimeNanoSeconds = currentTimeNanoSeconds + traceIntervalNanoSeconds;
            // bytes * 1e6 / elapsed nanoseconds gives bytes per millisecond. It is multiplied by
            // 1000 for the per-second rate, and dividing the remaining bytes by it gives the
            // remaining milliseconds. For example, 50 MB in 2 s is 25000 bytes/ms, so 50 MB left
            // takes about 2000 ms.
            double speedMs = bytes * 1000000.0 / (currentTimeNanoSeconds - startTimeNanoSeconds);
            System.out.println(
                    humanReadableBytes(bytes) + "/" + totalBytesString + ", " +
                            String.format("%.2f", 100.0 * bytes / totalBytes) + "%, " +
                            humanReadableBytes(speedMs * 1000.0) + "/s, " +
                            humanReadableTime((long) ((totalBytes - bytes) / speedMs)) + " remain."
            );
        }

        public void finish() {
            long totalTimeSpendNanoSeconds = System.nanoTime() - startTimeNanoSeconds;
            double speedMs = bytes * 1000000.0 / totalTimeSpendNanoSeconds;
            System.out.println(
                    totalBytesString + ", " +
                            humanReadableBytes(speedMs * 1000.0) + "/s, " +
                            humanReadableTimeNanoSeconds(totalTimeSpendNanoSeconds) + " total"
            );
        }

        public long getTotalBytes() {
            return this.totalBytes;
        }

        public long getBytes() {
            return this.bytes;
        }

        public long getRemainBytes() {
            return this.totalBytes - this.bytes;
        }
    }

    public interface Checksum {
        public void update(byte[] buffer, int offset, int size);
    }
    public interface ReadCallback {
        public byte[] onRead(byte[] buffer, int offset, int size) throws IOException;
    }

    /**
     * Returns the text from the last dot, dot included, so "a.tar.gz" gives ".gz". A name with no
     * dot gives an empty string.
     */
    public static String getFileExtension(String name) {
        int dotIndex = name.lastIndexOf('.');
        return (-1 != dotIndex) ? name.substring(dotIndex) : "";
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    /**
     * Any parse failure, including null or out-of-range text, falls back to def instead of
     * throwing.
     */
    public static long safeParseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    public static long calcFileCrc32(AbstractFile file) throws IOException {
        long totalBytesRead = 0;
        java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
        try (InputStream in = file.getInputStream(0)) {
            byte[] buffer = new byte[4 * 1024 * 1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                crc32.update(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
        }
        // A byte count that differs from the length reported after reading is treated as a failed
        // read, for example when the file changed meanwhile.
        if (totalBytesRead != file.length()) {
            throw new IOException("totalBytesRead != file.length()");
        }
        return crc32.getValue();
    }

    public static byte[] calcFileMessageDigest(AbstractFile file, String algorithm) throws IOException {
        long totalBytesRead = 0;
        try {
            try (InputStream in = file.getInputStream(0)) {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                byte[] buffer = new byte[4 * 1024 * 1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    md.update(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                }
                if (totalBytesRead != file.length()) {
                    throw new IOException("totalBytesRead != file.length()");
                }
                return md.digest();
            }
        } catch (Exception e) {
            // Every failure, including an unknown algorithm name or the length mismatch above, is
            // rethrown as an IOException carrying only the original message.
            throw new IOException(e.getMessage());
        }
    }

    public static String calcFileMessageDigestHexString(AbstractFile file, String algorithm) throws IOException {
        return Hex.encodeHexString(calcFileMessageDigest(file, algorithm));
    }

    /**
     * Copies the file to output and, when checksum is given, feeds it each chunk in the same
     * order. The return value is the length taken before copying, which the remaining-bytes check
     * has confirmed equals the bytes written.
     */
    public static long writeFileWithProgress(DataOutput output, AbstractFile file, Checksum checksum) throws IOException {
        int bytesRead;
        Speedometer speedometer = new Speedometer(file.length());
        try (InputStream in = file.getInputStream(0)) {
            byte[] buf = new byte[4 * 1024 * 1024];
            while ((bytesRead = in.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
                if (null != checksum) {
                    checksum.update(buf, 0, bytesRead);
                }
                speedometer.feed(bytesRead);
            }
        }
        if (0 != speedometer.getRemainBytes()) {
            throw new IOException("totalBytesRead != file.length()");
        }
        speedometer.finish();
        return speedometer.getTotalBytes();
    }

    public static long readFileWithProgress(AbstractFile file, byte[] buf, ReadCallback cb) throws IOException {
        int bytesRead;
        Speedometer speedometer = new Speedometer(file.length());
        try (InputStream in = file.getInputStream(0)) {
            // A 4 MiB buffer is allocated only when buf is null. The callback may return a
            // different buffer for the next read, or null to get a fresh allocation, so buffers
            // can be swapped between reads.
            while ((bytesRead = in.read(buf = (null == buf ? new byte[4 * 1024 * 1024] : buf))) > 0) {
                buf = cb.onRead(buf, 0, bytesRead);
                speedometer.feed(bytesRead);
            }
        }
        // The check uses the byte counts read, not anything the callback returned. A file that
        // grew or shrank during the read throws before finish prints.
        if (0 != speedometer.getRemainBytes()) {
            throw new IOException("totalBytesRead != file.length()");
        }
        speedometer.finish();
        return speedometer.getTotalBytes();
    }

    public static long readFileWithProgress(AbstractFile file, ReadCallback cb) throws IOException {
        return readFileWithProgress(file, null, cb);
    }

    /**
     * Ends the process with status 1 after printing, so callers never continue past it.
     */
    public static void usage() {
        System.out.println("CGS Game Packet Tools " + VERSION);
        System.out.println("Usage:");
        ZpkFilePack.printUsage();
        ZpkFileUnpack.printUsage();
        ZpkFileDiff.printUsage();
        UtilTools.printUsage();
        System.exit(1);
    }

    public static String randomString(int length) {
        // Each character is drawn on its own and uniformly from these 36 lowercase letters and
        // digits.
        final String s = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            sb.append(s.charAt(rand.nextInt(s.length())));
        }
        return sb.toString();
    }

    public static String pathJoin(String... items) {
        if (0 == items.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String pre = items[0], cur;
        sb.append(pre);
        for (int i = 1; i < items.length; ++i) {
            cur = items[i];
            if (pre.endsWith("/")) {
                // pre="a/", cur="/b" => "a/b"
                // pre="a/", cur="b"  => "a/b"
                if (cur.startsWith("/")) {
                    sb.append(cur.substring(1));
                } else {
                    sb.append(cur);
                }
            } else {
                if (cur.startsWith("/")) {
                    // pre="a", cur="/b" => "a/b"
                    sb.append(cur);
                } else {
                    // pre="a", cur="b" => "a/b"
                    sb.append('/');
                    sb.append(cur);
                }
            }
            pre = cur;
        }
        return sb.toString();
    }

    public static void nop() {
    }

    private static void callMain(String[] args) throws Exception {
        // With fewer than three arguments only "version" is handled, and it prints the version
        // without the build time. Anything else shows usage.
        if (args.length < 3) {
            if (args.length > 0 && args[0].equals("version")) {
                System.out.println(BuildConfig.VERSION + "." + BuildConfig.BUILD_NO);
                return;
            }
            usage();
            return;
        }
        // The first word must equal ZpkFile.EXT_NAME without its first character. Then the second
        // word picks unpack, update, diff/patch or, for any other word, pack.
        if (args[0].equals(ZpkFile.EXT_NAME.substring(1))) {
            if (args[1].equals("unpack")) {
                ZpkFileUnpack.callMain(args);
            } else if (args[1].equals("update")) {
                ZpkFileDiff0.callMain(args);
            } else if (args[1].equals("diff") || args[1].equals("patch")) {
                ZpkFileDiff.callMain(args);
            } else {
                ZpkFilePack.callMain(args);
            }
            return;
        } else if (args[0].equals("util")) {
            UtilTools.callMain(args);
            return;
        }
        usage();
        return;
    }

    public static void main(String[] args) {
        try {
            callMain(args);
            // Calls System.exit explicitly, so the process ends with status 0 or -1 even if other
            // threads are still running.
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
