/*
 * Drives the util commands cp, crc32 and digest in-process on local files. Copies are checked byte
 * for byte, and printed checksums are checked against the JDK's CRC32 and MessageDigest. One test
 * also checks AbstractFile's output stream at an offset.
 */
package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilToolsTest {
    @TempDir
    Path tmp;

    /** What `util ...` prints on its last line. */
    static String util(String... args) throws IOException {
        // System.out is swapped for a buffer and restored in finally, so a failing command does
        // not leave later output captured. Only the last printed line is returned.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            UtilTools.callMain(Stream.concat(Stream.of("util"), Stream.of(args)).toArray(String[]::new));
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().split("\n");
        return lines[lines.length - 1];
    }

    static List<String> names(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void cpIntoADirectoryAndToANewName() throws IOException {
        byte[] data = TestFiles.random(5 * 1024 * 1024, 4);
        Path source = TestFiles.write(tmp.resolve("src/game.bin"), data);
        Path target = Files.createDirectory(tmp.resolve("target"));

        // Copying into an existing directory keeps the source name game.bin, while copying to a
        // path inside it gives the new name copy.bin.
        util("cp", source.toString(), target.toString());
        util("cp", source.toString(), target.resolve("copy.bin").toString(), "2");
        assertEquals(List.of("copy.bin", "game.bin"), names(target));
        assertArrayEquals(data, Files.readAllBytes(target.resolve("game.bin")));
        assertArrayEquals(data, Files.readAllBytes(target.resolve("copy.bin")));
    }

    @Test
    void cpOfAnEmptyFileGivesAnEmptyFile() throws IOException {
        Path source = TestFiles.write(tmp.resolve("empty"), new byte[0]);
        util("cp", source.toString(), tmp.resolve("copy").toString());
        // The temporary directory starts empty, so the listing proves cp made no extra file beside
        // the zero-length copy.
        assertEquals(List.of("copy", "empty"), names(tmp));
        assertEquals(0, Files.size(tmp.resolve("copy")));
    }

    @Test
    void outputStreamAtAnOffsetKeepsTheBytesBeforeIt() throws IOException {
        Path file = TestFiles.write(tmp.resolve("part"), "0123456789");
        // Writing "ab" at offset 4 of the ten bytes "0123456789" keeps "0123" and leaves a
        // six-byte file, so the bytes after the written ones are gone.
        try (OutputStream out = AbstractFile.make(file.toString()).getOutputStream(4)) {
            out.write("ab".getBytes());
        }
        assertEquals("0123ab", Files.readString(file));
    }

    @Test
    void crc32AndDigestOfAFile() throws Exception {
        byte[] data = TestFiles.random(100_000, 5);
        Path file = TestFiles.write(tmp.resolve("data"), data);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);

        // %08x gives eight lowercase hex digits with leading zeros, the form crc32 is expected to
        // print.
        assertEquals(String.format("%08x", crc.getValue()), util("crc32", file.toString()));
        assertEquals(Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(data)), util("digest", "SHA-256", file.toString()));
    }
}
