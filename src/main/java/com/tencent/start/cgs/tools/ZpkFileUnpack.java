/*
 * Unpacks one version of a zpk archive into a directory from the command line. callMain reads the
 * -z and -o options, calls unpack, then prints the size written, the speed and the time taken, and
 * exits with status 0. unpack picks the version named by a timestamp in the file name when that
 * timestamp has the expected form. Otherwise it takes the last entry of the archive's version
 * list. It then dumps that version's reader into the directory.
 */
package com.tencent.start.cgs.tools;

import java.io.File;
import java.io.IOException;

public class ZpkFileUnpack extends App {

    /**
     * Writes the version named by the zpk file name's timestamp (the newest one for a name without timestamp).
     *
     * @return the total size of the files written
     */
    public static long unpack(AbstractFile zFile, File outputDir) throws IOException {
        final String name = zFile.getName();
        final String ts = ZpkFile.isValidZpkFileName(name) ? ZpkFile.getZpkTimestamp(name) : "";
        try (ZpkFile zpkFile = ZpkFile.open(zFile)) {
            // A timestamp is used only if it is eight digits, an underscore and six digits. An
            // invalid name gives an empty string, which fails this test.
            final ZpkFile.Version version = ts.matches("\\d{8}_\\d{6}")
                    ? zpkFile.version(ts)
                    : zpkFile.versions.get(zpkFile.versions.size() - 1);
            System.out.println("Version: " + version.version);
            return version.reader().dump(outputDir);
        }
    }

    public static void printUsage() {
        System.out.println("  java -jar gamepack.jar zpk unpack -z <zpk_file> -o <output_dir>");
    }

    public static void usage() {
        System.out.println("Usage:");
        printUsage();
        System.exit(1);
    }

    public static void callMain(String[] args) throws IOException {
        AbstractFile zFile = null;
        File outputDir = null;
        // Options start at index 2, after the two command words, and each flag takes the next
        // argument as its value.
        int i = 2;
        while (i < args.length) {
            switch (args[i++]) {
                case "-z":
                    if (i < args.length) {
                        zFile = AbstractFile.make(args[i++]);
                    }
                    break;
                case "-o":
                    if (i < args.length) {
                        outputDir = new File(args[i++]);
                    }
                    break;
                default:
                    usage();
                    break;
            }
        }
        // A flag given last with no value leaves its field null, so that case also ends here in
        // usage.
        if (null == zFile || null == outputDir) {
            usage();
            return;
        }
        final long startTime = System.currentTimeMillis();
        long fileLength = unpack(zFile, outputDir);
        long cost = System.currentTimeMillis() - startTime;
        System.out.println("Done! ");
        System.out.println("Output File: " + outputDir +
                ". Size: " + humanReadableBytes(fileLength) +
                ". Speed: " + humanReadableBytes(fileLength * 1000.0 / cost) + "/s. Cost: " + humanReadableTime(cost));
        System.out.println();
        System.exit(0);
    }
}
