/*
 * Gives the tools one file API over two backends: local files through java.io.File and NFS version
 * 3 files through an NFS client library. The static make factories pick the backend, either by the
 * "nfs:" prefix of a URL string or by the type of the object passed, and each subclass wraps
 * exactly one underlying file object. Callers move around with getParentFile, getChildFile and
 * listFiles, which return wrappers of the same backend, and read or write data at a byte offset
 * through the stream getters. renameTo and link unwrap their argument, so it must wrap the same
 * backend.
 */
package com.tencent.start.cgs.tools;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFile {
    protected final String url;

    protected AbstractFile(String url) {
        this.url = url;
    }

    abstract public String getAbsolutePath();

    abstract public String getName();

    abstract public String getParent();

    abstract public AbstractFile getParentFile() throws IOException;

    abstract public AbstractFile getChildFile(String name) throws IOException;

    abstract public long length() throws IOException;

    abstract public long lastModified() throws IOException;

    abstract public boolean renameTo(AbstractFile dest);

    abstract public boolean mkdirs() throws IOException;

    abstract public boolean exists() throws IOException;

    abstract public boolean delete() throws IOException;

    abstract public boolean isDirectory() throws IOException;

    abstract public boolean isFile() throws IOException;

    abstract public AbstractFile[] listFiles() throws IOException;

    abstract public InputStream getInputStream(long offset) throws IOException;

    abstract public OutputStream getOutputStream(long offset) throws IOException;

    abstract public Object getClassType();

    abstract public Object asFile();

    abstract public void link(AbstractFile source) throws IOException;

    public static AbstractFile make(String url) throws IOException {
        if (url.startsWith("nfs:")) {
            return new NfsAbstractFile(url);
        }
        return new NativeAbstractFile(url);
    }

    public static AbstractFile make(File file) {
        return new NativeAbstractFile(file);
    }

    public static AbstractFile make(Nfs3File file) {
        return new NfsAbstractFile(file);
    }

    static class NfsAbstractFile extends AbstractFile {
        final Nfs3File file;

        public static Nfs3File getNfs3File(String url) throws IOException {
            // nfs://<server>/<export>/<path>

            if (File.separatorChar != '/') {
                // On platforms whose separator is not '/', every separator in the whole URL is
                // rewritten before parsing, so a path typed with backslashes still splits
                // correctly.
                url = url.replace(File.separatorChar, '/'); // win => linux
            }

            if (!url.startsWith("nfs://")) {
                throw new IOException("invalid nfs file: " + url);
            }

            int serverEnd = url.indexOf('/', 6);
            if (-1 == serverEnd) {
                throw new IOException("invalid nfs file: " + url);
            }

            int exportEnd = url.indexOf('/', serverEnd + 1);
            if (-1 == exportEnd) {
                throw new IOException("invalid nfs file: " + url);
            }

            String server = url.substring(6, serverEnd);
            String export = url.substring(serverEnd, exportEnd);
            String path = url.substring(exportEnd);
            // A fresh Nfs3 client is built for each URL, using a fixed zero-valued Unix
            // credential. Wrappers made by getParentFile, getChildFile and listFiles reuse the
            // parent's client instead.
            return new Nfs3File(new Nfs3(server, export, new CredentialUnix(0, 0, null), 3), path);
        }

        NfsAbstractFile(String url) throws IOException {
            super(url);
            this.file = getNfs3File(url);
        }

        NfsAbstractFile(Nfs3File file) {
            super(App.pathJoin("nfs://" + file.getNfs().getServer(),
                    file.getNfs().getExportedPath(),
                    file.getPath()));
            this.file = file;
        }

        @Override
        public String getAbsolutePath() {
            return url;
        }

        @Override
        public String getName() {
            return this.file.getName();
        }

        @Override
        public String getParent() {
            return this.file.getParent();
        }

        @Override
        public AbstractFile getParentFile() throws IOException {
            // The parent is built from the parent path on the same Nfs3 client, so no new
            // connection is set up.
            return new NfsAbstractFile(new Nfs3File(file.getNfs(), file.getParent()));
        }

        @Override
        public AbstractFile getChildFile(String name) throws IOException {
            return new NfsAbstractFile(new Nfs3File(file, name));
        }

        @Override
        public long length() throws IOException {
            return this.file.length();
        }

        @Override
        public long lastModified() throws IOException {
            return this.file.lastModified();
        }

        @Override
        public boolean renameTo(AbstractFile dest) {
            try {
                // dest must be an NfsAbstractFile. A local wrapper causes a ClassCastException,
                // which this catch does not turn into false.
                return this.file.renameTo(((NfsAbstractFile) dest).file);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean mkdirs() {
            try {
                // Reports success as true whenever mkdirs returns without throwing. Only an
                // IOException becomes false.
                this.file.mkdirs();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean exists() throws IOException {
            return this.file.exists();
        }

        @Override
        public boolean delete() throws IOException {
            // Returns true whenever the call does not throw. A failure reaches the caller as an
            // IOException, not as false.
            this.file.delete();
            return true;
        }

        @Override
        public boolean isDirectory() throws IOException {
            return this.file.isDirectory();
        }

        @Override
        public boolean isFile() throws IOException {
            return this.file.isFile();
        }

        @Override
        public AbstractFile[] listFiles() throws IOException {
            List<Nfs3File> files = this.file.listFiles();
            if (null == files) {
                return null;
            }
            // The iterator is advanced in step with the index, so result[i] wraps the i-th listed
            // entry. A null listing is passed on as null, not as an empty array.
            Iterator<Nfs3File> it = files.listIterator();
            AbstractFile[] result = new AbstractFile[files.size()];
            for (int i = 0; i < files.size(); ++i) {
                result[i] = new NfsAbstractFile(it.next());
            }
            return result;
        }

        @Override
        public InputStream getInputStream(long offset) throws IOException {
            return new NfsFileInputStream(file, offset, Integer.MAX_VALUE);
        }

        @Override
        public OutputStream getOutputStream(long offset) throws IOException {
            if (!this.file.exists()) {
                // A missing file is created first, so the output stream always opens on an
                // existing file.
                RandomAccessOutputFile.createNewFile(this.file);
            }
            return new NfsFileOutputStream(file, offset, 1);
        }

        @Override
        public Object getClassType() {
            return Nfs3File.class;
        }

        @Override
        public Object asFile() {
            return file;
        }

        @Override
        public void link(AbstractFile source) throws IOException {
            // The source's backend is checked through getClassType before asFile is cast, so a
            // local source is rejected with IOException rather than a cast failure.
            if (!(source.getClassType().equals(Nfs3File.class))) {
                throw new IOException("source must be a instance of Nfs3File");
            }
            file.link((Nfs3File) source.asFile());
        }

        @Override
        public String toString() {
            return this.file.toString();
        }
    }

    static class NativeAbstractFile extends AbstractFile {
        final File file;
        /**
         * Caches getName lazily. It is filled on the first call and reused after that.
         */
        String name;

        NativeAbstractFile(String path) {
            super(path);
            // The stored File is made absolute against the working directory, while url keeps the
            // raw path. getAbsolutePath therefore reports the absolute form.
            this.file = new File(path).getAbsoluteFile();
        }

        NativeAbstractFile(File file) {
            super(file.getPath());
            this.file = file;
        }

        @Override
        public String getAbsolutePath() {
            return this.file.getAbsolutePath();
        }

        @Override
        public String getName() {
            String name;
            if (null != this.name) {
                name = this.name;
            } else {
                this.name = name = this.file.getName();
            }
            return name;
        }

        @Override
        public String getParent() {
            return this.file.getParent();
        }

        @Override
        public AbstractFile getParentFile() {
            final File parent = this.file.getParentFile();
            // A root or a single relative element has no parent, and null is returned instead of a
            // wrapper.
            return null == parent ? null : new NativeAbstractFile(parent);
        }

        @Override
        public AbstractFile getChildFile(String name) {
            return new NativeAbstractFile(new File(this.file, name));
        }

        @Override
        public long length() throws IOException {
            return this.file.length();
        }

        @Override
        public long lastModified() throws IOException {
            return this.file.lastModified();
        }

        @Override
        public boolean renameTo(AbstractFile dest) {
            // dest must be a NativeAbstractFile. The cast throws for an NFS wrapper.
            return this.file.renameTo(((NativeAbstractFile) dest).file);
        }

        @Override
        public boolean mkdirs() {
            return this.file.mkdirs();
        }

        @Override
        public boolean exists() {
            return this.file.exists();
        }

        @Override
        public boolean delete() {
            return this.file.delete();
        }

        @Override
        public boolean isDirectory() {
            return this.file.isDirectory();
        }

        @Override
        public boolean isFile() {
            return this.file.isFile();
        }

        @Override
        public AbstractFile[] listFiles() {
            File[] files = this.file.listFiles();
            if (null == files) {
                return null;
            }
            AbstractFile[] result = new AbstractFile[files.length];
            for (int i = 0; i < files.length; ++i) {
                result[i] = new NativeAbstractFile(files[i]);
            }
            return result;
        }

        @Override
        public InputStream getInputStream(long offset) throws IOException {
            FileInputStream in = new FileInputStream(this.file);
            // The position moves only for a nonzero offset. An offset past the end simply makes
            // the first read report end of stream.
            if (0 != offset) {
                in.getChannel().position(offset);
            }
            return in;
        }

        @Override
        public OutputStream getOutputStream(long offset) throws IOException {
            // Offset 0 opens without append, which empties the file and writes from the start. A
            // nonzero offset opens in append mode and first truncates to the offset, so a 100-byte
            // file with offset 40 is cut to 40 bytes and writing resumes at byte 40. If the file
            // is already shorter than the offset, truncate changes nothing and writes land at the
            // current end.
            FileOutputStream out = new FileOutputStream(this.file, 0 != offset);
            if (0 != offset) {
                out.getChannel().truncate(offset);
            }
            return out;
        }

        @Override
        public Object getClassType() {
            return File.class;
        }

        @Override
        public Object asFile() {
            return file;
        }

        @Override
        public void link(AbstractFile source) throws IOException {
            // Creates a hard link at this wrapper's path that points to the source's existing
            // file. The source must wrap a local File, or the cast fails.
            Files.createLink(this.file.toPath(), ((File) source.asFile()).toPath());
        }

        @Override
        public String toString() {
            return this.file.toString();
        }
    }
}
