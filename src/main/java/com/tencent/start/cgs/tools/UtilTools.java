/*
 * Handles the util subcommand named in args[1]: it checks the argument count for that subcommand,
 * runs it and returns. A wrong count or an unknown name falls through to usage, which prints the
 * help and exits with status 1.
 */
package com.tencent.start.cgs.tools;

import java.io.IOException;

public class UtilTools {

    public static void printUsage() {
        System.out.println("  java -jar gamepack.jar util cp <source> <target> [<max_retries>]");
        System.out.println("  java -jar gamepack.jar util crc32 <file>");
        System.out.println("  java -jar gamepack.jar util digest <algorithm> <file>");
    }

    public static void usage() {
        System.out.println("Usage:");
        printUsage();
        System.exit(1);
    }

    public static void callMain(String[] args) throws IOException {
        switch (args[1]) {
            case "cp":
                if (4 == args.length || 5 == args.length) {
                    // The optional fifth argument goes through App.safeParseLong with 0, and 0 is
                    // passed when it is absent.
                    FileCopy.cp(args[2], args[3], 5 == args.length ? App.safeParseLong(args[4], 0) : 0);
                    return;
                }
                break;
            case "crc32":
                if (3 == args.length) {
                    // Prints the CRC as eight lowercase hex digits, zero-padded.
                    System.out.println(String.format("%08x", App.calcFileCrc32(AbstractFile.make(args[2]))));
                    return;
                }
                break;
            case "digest":
                if (4 == args.length) {
                    // The algorithm comes before the file on the command line, so the arguments
                    // are swapped here.
                    System.out.println(App.calcFileMessageDigestHexString(AbstractFile.make(args[3]), args[2]));
                    return;
                }
                break;
        }
        usage();
    }
}
