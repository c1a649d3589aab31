package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
        }
        IOException e = assertThrows(IOException.class, () -> ZpkFile.open(zip.toString()).close());
        assertEquals("not a zpk file", e.getMessage());
    }
}
