package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the NFS server of scripts/nfs-server: GAMEPACK_NFS_URL holds the base URL that it prints. */
class NfsTest {
    @TempDir
    Path tmp;
    String nfsDir;

    @BeforeEach
    void nfsDir() throws IOException {
        String base = System.getenv("GAMEPACK_NFS_URL");
        assumeTrue(null != base, "GAMEPACK_NFS_URL is not set");
        nfsDir = base + "/test-" + App.randomString(8);
        AbstractFile.make(nfsDir).mkdirs();
    }

    @Test
    void packToNfsAndUnpackFromIt() throws IOException {
        Path game = TestFiles.game(tmp.resolve("game"));
        ZpkFilePack pack = new ZpkFilePack();
        String zpk = nfsDir + "/out/" + ZpkFile.getZpkFileName("game", pack.buildTime);
        pack.build(AbstractFile.make(zpk), AbstractFile.make(game.toFile()), null);
        assertEquals(TestFiles.tree(game), TestFiles.tree(TestFiles.unpack(zpk, tmp.resolve("out"))));
    }

    @Test
    void cpToANewNfsFileAndBack() throws IOException {
        byte[] data = TestFiles.random(3 * 1024 * 1024 + 7, 6);
        Path source = TestFiles.write(tmp.resolve("game.bin"), data);
        UtilToolsTest.util("cp", source.toString(), nfsDir + "/copy.bin");
        UtilToolsTest.util("cp", nfsDir + "/copy.bin", tmp.resolve("back.bin").toString());
        assertArrayEquals(data, Files.readAllBytes(tmp.resolve("back.bin")));
    }
}
