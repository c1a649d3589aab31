/*
 * Packs the test tree to local zpk files and unpacks them. It checks round trips by MD5 tree, a
 * name without the build time, an empty directory, a damaged data byte, and include and exclude
 * filters. It also checks that a failed enumeration stops the pack's writer thread.
 */
package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZpkFileUnpackTest {
    @TempDir
    Path tmp;

    @Test
    void packThenUnpackGivesTheSameTree() throws IOException {
        Path game = TestFiles.game(tmp.resolve("game"));
        Path zpk = TestFiles.pack(game, tmp, null);
        assertEquals(TestFiles.tree(game), TestFiles.tree(TestFiles.unpack(zpk.toString(), tmp.resolve("out"))));
    }

    @Test
    void nameWithoutTimestampTakesTheNewestVersion() throws IOException {
        Path game = TestFiles.game(tmp.resolve("game"));
        // The name loses its build time, yet unpack must still find the version.
        Path zpk = Files.move(TestFiles.pack(game, tmp, null), tmp.resolve("game.zpk"));
        assertEquals(TestFiles.tree(game), TestFiles.tree(TestFiles.unpack(zpk.toString(), tmp.resolve("out"))));
    }

    @Test
    void emptyDirectoryUnpacksEmpty() throws IOException {
        Path empty = Files.createDirectory(tmp.resolve("empty"));
        Path zpk = TestFiles.pack(empty, tmp, null);
        // An empty source gives a tree holding only the root, mapped to "/".
        assertEquals(TestFiles.tree(empty), TestFiles.tree(TestFiles.unpack(zpk.toString(), tmp.resolve("out"))));
    }

    @Test
    void alteredFileDataFailsTheMd5Check() throws IOException {
        Path zpk = TestFiles.pack(TestFiles.game(tmp.resolve("game")), tmp, null);
        long dataOffset;
        try (ZpkFile zpkFile = ZpkFile.open(zpk.toString())) {
            // dataOffset is where mid.bin's data starts in the zpk. mid.bin is 100,000 bytes, so
            // offset 10 lies inside it.
            dataOffset = zpkFile.versions.get(0).reader().getNode("sub/mid.bin").dataOffset;
        }
        try (RandomAccessFile file = new RandomAccessFile(zpk.toFile(), "rw")) {
            file.seek(dataOffset + 10);
            int b = file.read();
            file.seek(dataOffset + 10);
            // XOR with 0xFF flips all eight bits, so the byte is sure to differ from what was
            // packed.
            file.write(b ^ 0xFF);
        }
        IOException e = assertThrows(IOException.class, () -> TestFiles.unpack(zpk.toString(), tmp.resolve("out")));
        assertTrue(e.getMessage().startsWith("md5 check failed: sub/mid.bin"), e.getMessage());
    }

    @Test
    void excludeAndIncludePatternsFilterThePaths() throws IOException {
        Path game = TestFiles.game(tmp.resolve("game"));
        Path excluded = TestFiles.pack(game, Files.createDirectory(tmp.resolve("e")),
                new ZpkFilePack.ExcludesEnumFilter(List.of("sub/*.bin", "dup.txt")));
        assertEquals(Set.of("", "a.txt", "sub", "sub/deep", "sub/deep/empty.txt"),
                TestFiles.tree(TestFiles.unpack(excluded.toString(), tmp.resolve("eout"))).keySet());

        Path included = TestFiles.pack(game, Files.createDirectory(tmp.resolve("i")),
                new ZpkFilePack.IncludesEnumFilter(List.of("sub", "sub/mid.bin")));
        Path out = TestFiles.unpack(included.toString(), tmp.resolve("iout"));
        // Only the listed paths come through, so sub/deep is left out. The size and MD5 checks
        // show that mid.bin kept its data.
        assertEquals(Set.of("", "sub", "sub/mid.bin"), TestFiles.tree(out).keySet());
        assertNotEquals(0, Files.size(out.resolve("sub/mid.bin")));
        assertEquals(TestFiles.tree(game).get("sub/mid.bin"), TestFiles.tree(out).get("sub/mid.bin"));
    }

    @Test
    void failedEnumerationStopsTheWriterThreads() throws IOException {
        // 261 nested directories named d under deep make a path that enumeration refuses as too
        // deep.
        Files.createDirectories(tmp.resolve("deep/" + "d/".repeat(261)));
        ZpkFilePack pack = new ZpkFilePack();
        IOException e = assertThrows(IOException.class, () -> pack.build(AbstractFile.make(tmp.resolve("deep.zpk").toFile()),
                AbstractFile.make(tmp.resolve("deep").toFile()), null));
        assertTrue(e.getMessage().endsWith("path too deep"), e.getMessage());
        // The cast assumes the pack's default writer is the async one, whose thread must have
        // ended once build throws.
        assertFalse(((ZpkFilePack.AsyncFileDataWriter) pack.fileDataWriter).asyncThread.isAlive());
    }
}
