package com.tencent.start.cgs.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;

/** Trees of files for the tests, and the pack / unpack calls that the zpk commands make. */
final class TestFiles {
    private TestFiles() {
    }

    static Path write(Path file, byte[] data) throws IOException {
        // Parents are created first, so callers can write nested paths in one call.
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    static Path write(Path file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] random(int size, long seed) {
        byte[] data = new byte[size];
        // A fixed seed makes the bytes repeatable; each test uses its own seed so files differ in
        // content.
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Nested directories, two files with equal content, a file over 4 MiB; the last node is an empty file. */
    static Path game(Path dir) throws IOException {
        write(dir.resolve("a.txt"), "hello");
        write(dir.resolve("dup.txt"), "hello");
        // 4 MiB + 1000 bytes crosses the 4 MiB mark by a partial block.
        write(dir.resolve("sub/big.bin"), random(4 * 1024 * 1024 + 1000, 1));
        write(dir.resolve("sub/mid.bin"), random(100_000, 2));
        write(dir.resolve("sub/deep/empty.txt"), new byte[0]);
        return dir;
    }

    /** Relative path to "/" for a directory, or to the MD5 of a file's bytes. */
    static Map<String, String> tree(Path root) throws IOException {
        // The root maps to the key "", since a path relativized against itself is empty.
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files are compared by MD5 of their bytes only; times and permissions do not
                // count.
                tree.put(root.relativize(p).toString(), Files.isDirectory(p) ? "/" : DigestUtils.md5Hex(Files.readAllBytes(p)));
            }
        }
        return tree;
    }

    static Path pack(Path dir, Path outDir, ZpkMetadata.EnumFilter filter) throws IOException {
        ZpkFilePack pack = new ZpkFilePack();
        // The name carries the same buildTime the pack records, as the zpk commands name their
        // output.
        Path zpk = outDir.resolve(ZpkFile.getZpkFileName("game", pack.buildTime));
        pack.build(AbstractFile.make(zpk.toFile()), AbstractFile.make(dir.toFile()), filter);
        return zpk;
    }

    static Path unpack(String zpk, Path outDir) throws IOException {
        ZpkFileUnpack.unpack(AbstractFile.make(zpk), outDir.toFile());
        return outDir;
    }

    /** Runs the program in a child process, as `java -jar gamepack.jar args...` does; returns what it printed. */
    static String app(String... args) throws IOException, InterruptedException {
        // The child uses the same JVM and class path as the tests, so it runs the classes under
        // test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), App.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout, and all of it is read before waitFor, so a full pipe
        // cannot block the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (0 != process.waitFor()) {
            throw new IOException("exit code " + process.exitValue() + ": " + output);
        }
        return output;
    }

    /** The only file in dir whose name ends with ext. */
    static Path find(Path dir, String ext) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // The combiner runs only when a second match exists; orElseThrow throws when there is
            // none.
            return files.filter(p -> p.toString().endsWith(ext)).reduce((a, b) -> {
                throw new IllegalStateException("two " + ext + " files");
            }).orElseThrow();
        }
    }
}
