/*
 * Runs pack, unpack, cp and the NFS output and input files against a live NFS server, with each
 * test in a fresh directory under the base URL from GAMEPACK_NFS_URL. Local sources and results
 * live under JUnit's temporary directory. Every remote result is brought back and compared with
 * what went in, either byte for byte or as an MD5 tree.
 */
package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

/** Needs the NFS server of scripts/nfs-server: GAMEPACK_NFS_URL holds the base URL that it prints. */
class NfsTest {
    @TempDir
    Path tmp;
    String nfsDir;

    @BeforeEach
    void nfsDir() throws IOException {
        String base = System.getenv("GAMEPACK_NFS_URL");
        // Without the variable each test is skipped rather than failed. The random eight-character
        // suffix keeps runs from sharing a directory, and mkdirs must create it before any test
        // writes under it.
        assumeTrue(null != base, "GAMEPACK_NFS_URL is not set");
        nfsDir = base + "/test-" + App.randomString(8);
        AbstractFile.make(nfsDir).mkdirs();
    }

    @Test
    void packToNfsAndUnpackFromIt() throws IOException {
        Path game = TestFiles.game(tmp.resolve("game"));
        ZpkFilePack pack = new ZpkFilePack();
        // The pack is created first because the output name is built from its buildTime.
        String zpk = nfsDir + "/out/" + ZpkFile.getZpkFileName("game", pack.buildTime);
        pack.build(AbstractFile.make(zpk), AbstractFile.make(game.toFile()), null);
        assertEquals(TestFiles.tree(game), TestFiles.tree(TestFiles.unpack(zpk, tmp.resolve("out"))));
    }

    @Test
    void cpToANewNfsFileAndBack() throws IOException {
        // 3 MiB plus 7 bytes is an odd size, so no power-of-two block size divides it and the copy
        // must end with a partial block.
        byte[] data = TestFiles.random(3 * 1024 * 1024 + 7, 6);
        Path source = TestFiles.write(tmp.resolve("game.bin"), data);
        UtilToolsTest.util("cp", source.toString(), nfsDir + "/copy.bin");
        UtilToolsTest.util("cp", nfsDir + "/copy.bin", tmp.resolve("back.bin").toString());
        assertArrayEquals(data, Files.readAllBytes(tmp.resolve("back.bin")));
    }

    @Test
    void syncOutputWritesEveryBufferAndReadEndsWithMinusOne() throws IOException {
        byte[] data = TestFiles.random(100, 7);
        AbstractFile file = AbstractFile.make(nfsDir + "/sync.bin");
        try (RandomAccessOutputFile out = new RandomAccessOutputFile.RandomAccessNfsOutputFile((Nfs3File) file.asFile(), 16)) {
            out.write(data, 0, data.length);
        }
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (RandomAccessInputFile in = RandomAccessInputFile.from(file)) {
            // Reading one byte at a time until read() gives a negative value checks both that all
            // 100 written bytes come back and that the end is reported.
            for (int b; (b = in.read()) >= 0; ) {
                read.write(b);
            }
        }
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    void writesUnderARegularFileFailInsteadOfHanging() throws IOException {
        // nfsDir/file is a regular file, so every path below it must fail to be created.
        UtilToolsTest.util("cp", TestFiles.write(tmp.resolve("file"), "x").toString(), nfsDir + "/file");
        Path game = tmp.resolve("game");
        for (int i = 0; i < 100; i++) {
            TestFiles.write(game.resolve("f" + i), "file " + i);
        }
        // Each step must throw within 60 seconds, so a hang fails the test instead of stalling the
        // run. The one-byte write is expected to succeed, so its error has to come out of close.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            assertThrows(IOException.class, () -> new ZpkFilePack().build(AbstractFile.make(nfsDir + "/file/game.zpk"),
                    AbstractFile.make(game.toFile()), null));

            Nfs3File file = (Nfs3File) AbstractFile.make(nfsDir + "/file/out.bin").asFile();
            RandomAccessOutputFile fullQueue = new RandomAccessOutputFile.RandomAccessOutputNfsFileAsync(file, 16, 2);
            assertThrows(IOException.class, () -> fullQueue.write(new byte[1 << 20], 0, 1 << 20));
            RandomAccessOutputFile lastWrite = new RandomAccessOutputFile.RandomAccessOutputNfsFileAsync(file);
            lastWrite.write(1);
            assertThrows(IOException.class, lastWrite::close);
        });
    }
}
