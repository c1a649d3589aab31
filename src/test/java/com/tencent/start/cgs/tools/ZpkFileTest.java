/*
 * Checks three pieces on their own: restoring a saved CRC32 value, refusing a plain zip as a zpk,
 * and loading metadata from a slice of a larger array.
 */
package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZpkFileTest {
    @TempDir
    Path tmp;

    @Test
    void crcRestoredWithResetDropsTheBytesSinceItWasTaken() {
        byte[] kept1 = TestFiles.random(1000, 1), dropped = TestFiles.random(777, 2), kept2 = TestFiles.random(5000, 3);
        CRC32 crc = new CRC32();
        crc.update(kept1, 0, kept1.length);
        // update inverts the value on entry and on exit, so the stored value is a finished CRC and
        // restoring it resumes exactly where it was taken. The result must match the JDK CRC over
        // kept1 then kept2 alone.
        int saved = crc.crc();
        crc.update(dropped, 0, dropped.length);
        crc.reset(saved);
        crc.update(kept2, 0, kept2.length);

        java.util.zip.CRC32 expected = new java.util.zip.CRC32();
        expected.update(kept1);
        expected.update(kept2);
        assertEquals(expected.getValue(), crc.getValue());
    }

    @Test
    void zipThatIsNotAZpkIsRefused() throws IOException {
        Path zip = tmp.resolve("plain.zip");
        byte[] data = "not a game".getBytes();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("readme.txt");
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            // A STORED entry needs its size and CRC set before putNextEntry.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
        }
        // close runs inside the lambda so that an open which wrongly succeeds still releases the
        // file.
        IOException e = assertThrows(IOException.class, () -> ZpkFile.open(zip.toString()).close());
        assertEquals("not a zpk file", e.getMessage());
    }

    @Test
    void metadataLoadsFromInsideALargerArray() throws IOException {
        ZpkMetadata.FileNode root = ZpkMetadata.enumerate(AbstractFile.make(TestFiles.game(tmp.resolve("game")).toFile()),
                (fileNode, file) -> fileNode.md5sum = new byte[ZpkMetadata.MD_CHECKSUM_SIZE]);
        RandomAccessByteArrayOutputStream out = new RandomAccessByteArrayOutputStream(1024);
        new ZpkMetadata.Builder().build(out, root);
        byte[] metadata = out.toByteArray(), embedded = new byte[metadata.length + 7];
        // The metadata starts at index 7 of a larger array, so load must honour both the offset
        // and the length.
        System.arraycopy(metadata, 0, embedded, 7, metadata.length);

        ZpkMetadata.FileNode loaded = ZpkMetadata.load(embedded, 7, metadata.length);
        assertEquals(List.of("a.txt", "dup.txt", "sub"), loaded.childNodes.stream().map(n -> n.fileName).collect(Collectors.toList()));
        assertEquals(root.fileSize, loaded.fileSize);
    }
}
