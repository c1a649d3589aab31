/*
 * Command-line entry for the vfs tool: it checks that at least four arguments exist, reads args[1]
 * as the command group and args[2] as the action, and passes args[3] to the create or apply
 * handler.
 */
package com.tencent.start.cgs.tools;

import java.io.IOException;

public class VfsTools {

    public static void printUsage() {
        System.out.println("  java -jar gamepack.jar vfs precache create <file.cachedpages>");
        System.out.println("  java -jar gamepack.jar vfs precache apply <file.precache>");
    }

    public static void usage() {
        System.out.println("Usage:");
        printUsage();
        System.exit(1);
    }

    private static void createPrecache(String precacheFile) {
    }

    private static void applyPrecache(String precacheFile) {
    }

    public static void callMain(String[] args) throws IOException {
        // Too few arguments print usage and exit with status 1; unrecognized words below only
        // print usage.
        if (args.length < 4) {
            usage();
            return;
        }
        if (args[1].equals("precache")) {
            switch (args[2]) {
                case "create":
                    createPrecache(args[3]);
                    return;
                case "apply":
                    applyPrecache(args[3]);
                    return;
            }
        }
        printUsage();
    }
}
