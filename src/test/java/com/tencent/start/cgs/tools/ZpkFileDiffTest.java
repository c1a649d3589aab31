/*
 * Builds two v1 packs once for the class, then derives new trees from v1. Each test checks that
 * diff then patch, update through the command line, or the ZpkFileDiff0 diff and patch produces a
 * zpk that unpacks to the new tree. A diff made from one pack and applied to the other must be
 * refused.
 */
package com.tencent.start.cgs.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZpkFileDiffTest {
    @TempDir
    static Path tmp;
    static Path v1Zpk;
    static Path smallZpk;

    @BeforeAll
    static void packV1() throws Exception {
        v1Zpk = TestFiles.pack(TestFiles.game(tmp.resolve("v1")), Files.createDirectory(tmp.resolve("zpk")), null);
        Path small = TestFiles.write(tmp.resolve("smallV1/a.txt"), "hello").getParent();
        smallZpk = TestFiles.pack(small, Files.createDirectory(tmp.resolve("smallZpk")), null);
        Thread.sleep(1100); // the new version's name has a later timestamp
    }

    /**
     * Files.walk lists each directory before its contents, so a directory is first created empty
     * and its files then land inside. COPY_ATTRIBUTES keeps v1's timestamps on the copies.
     */
    static Path copyV1(String name) throws IOException {
        Path v1 = tmp.resolve("v1"), dir = tmp.resolve(name);
        try (Stream<Path> paths = Files.walk(v1)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, dir.resolve(v1.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return dir;
    }

    /** zpk diff of v1 and the new tree, then zpk patch of v1: the patched zpk unpacks to the new tree. */
    static Path diffAndPatch(Path zpk, Path v2, String name) throws IOException {
        // createDirectory fails on an existing path, so each caller passes a new name. find needs
        // exactly one .zdif and one .zpk in out.
        Path out = Files.createDirectory(tmp.resolve(name));
        new ZpkFileDiff().diff(AbstractFile.make(out.toFile()), AbstractFile.make(zpk.toFile()), AbstractFile.make(v2.toFile()), null);
        Path zdif = TestFiles.find(out, ".zdif");
        new ZpkFileDiff().patch(AbstractFile.make(out.toFile()), AbstractFile.make(zpk.toFile()), AbstractFile.make(zdif.toFile()));
        assertEquals(TestFiles.tree(v2), TestFiles.tree(TestFiles.unpack(TestFiles.find(out, ".zpk").toString(), out.resolve("unpacked"))));
        return zdif;
    }

    @Test
    void smallChangeWithStoredIndexPatchesToTheNewTree() throws IOException {
        Path v2 = TestFiles.write(tmp.resolve("small/a.txt"), "hello, world").getParent();
        Path zdif = diffAndPatch(smallZpk, v2, "smallOut");

        // The zdif was made from smallZpk, so patching v1Zpk with it must fail with this message.
        IOException e = assertThrows(IOException.class, () -> new ZpkFileDiff().patch(
                AbstractFile.make(Files.createDirectory(tmp.resolve("wrong")).toFile()), AbstractFile.make(v1Zpk.toFile()),
                AbstractFile.make(zdif.toFile())));
        assertTrue(e.getMessage().startsWith("zpk file not match"), e.getMessage());
    }

    @Test
    void largeChangeWithDeflatedIndexPatchesToTheNewTree() throws IOException {
        Path v2 = copyV1("large");
        try (RandomAccessFile big = new RandomAccessFile(v2.resolve("sub/big.bin").toFile(), "rw")) {
            // 70,000 bytes are overwritten from 3 MiB + 5, ending well inside the 4 MiB + 1000
            // file. The size stays the same and only that span changes.
            big.seek(3 * 1024 * 1024 + 5);
            big.write(TestFiles.random(70_000, 9));
        }
        TestFiles.write(v2.resolve("added/new.bin"), TestFiles.random(200_000, 8));
        // Together with the rewrite, these steps add a new directory, drop one of the two equal
        // files and rename mid.bin. The patch must therefore handle added, removed and moved
        // paths.
        Files.delete(v2.resolve("dup.txt"));
        Files.move(v2.resolve("sub/mid.bin"), v2.resolve("sub/renamed.bin"));
        diffAndPatch(v1Zpk, v2, "largeOut");
    }

    @Test
    void updateAppendsTheNewVersionAndListsTheFiles() throws Exception {
        Path v2 = copyV1("update");
        TestFiles.write(v2.resolve("a.txt"), "changed");
        TestFiles.write(v2.resolve("added.txt"), "added");
        Files.delete(v2.resolve("sub/mid.bin"));
        Path out = Files.createDirectory(tmp.resolve("updateOut"));
        // The list file and the updated zpk are looked for beside this copy in out.
        Path zpk = Files.copy(v1Zpk, out.resolve(v1Zpk.getFileName()));

        TestFiles.app("zpk", "update", "-z", zpk.toString(), "-i", v2.toString(), "-l");
        Path listFile = TestFiles.find(out, ".zpk.list");
        // The updated zpk's name is the list file's name with .zpk.list replaced by .zpk.
        Path updated = listFile.resolveSibling(listFile.getFileName().toString().replace(".zpk.list", ".zpk"));
        assertEquals(TestFiles.tree(v2), TestFiles.tree(TestFiles.unpack(updated.toString(), tmp.resolve("updateUnpacked"))));

        String list = Files.readString(listFile);
        // a.txt changed and added.txt is new, giving two updates. sub/big.bin and dup.txt are
        // unchanged copies and must be reported as not modified.
        assertTrue(list.contains("update: a.txt,") && list.contains("update: added.txt,")
                && list.contains("2 files updated."), list);
        assertTrue(list.contains("not modified: sub/big.bin (") && list.contains("not modified: dup.txt (")
                && list.contains("2 files not modified."), list);
    }

    @Test
    void zpkdiffThenPatchGivesTheNewVersion() throws IOException {
        Path v2 = copyV1("zpkdiff");
        TestFiles.write(v2.resolve("sub/deep/empty.txt"), "not empty any more");
        Path out = Files.createDirectory(tmp.resolve("zpkdiffOut"));
        Path zpk = Files.copy(v1Zpk, out.resolve(v1Zpk.getFileName()));

        // With null as the first argument, the zpkdiff is found beside the zpk copy in out. The
        // only change is that the empty file gets content.
        new ZpkFileDiff0(false, false).diff(null, AbstractFile.make(zpk.toFile()), AbstractFile.make(v2.toFile()), null);
        Path zpkdiff = TestFiles.find(out, ZpkFileDiff0.ZPKDIFF_EXT_NAME);
        Path patched = Files.createDirectory(tmp.resolve("zpkdiffPatched"));
        new ZpkFileDiff0(false, false).patch(AbstractFile.make(patched.toFile()), AbstractFile.make(zpk.toFile()), AbstractFile.make(zpkdiff.toFile()));
        assertEquals(TestFiles.tree(v2), TestFiles.tree(TestFiles.unpack(TestFiles.find(patched, ".zpk").toString(), tmp.resolve("zpkdiffUnpacked"))));
    }
}
