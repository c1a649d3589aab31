/*
 * Packs a directory into one archive file. The file holds a header entry with a fixed 32-byte
 * header, then a data entry holding the bytes of every non-empty file, a metadata block and a
 * footer. Everything is written to a temporary file that is renamed over the target at the end.
 * File contents are hashed as they are written; when a file's MD5 and size match an earlier file,
 * its bytes are dropped by seeking back, and its node points at the earlier copy's offset.
 * Reading, hashing and writing run on three threads linked by two bounded queues, and the shared
 * CRC32 and MD5 objects are updated in file order. Zip entry headers are reserved first and
 * written last, once sizes and checksums are known.
 */
package com.tencent.start.cgs.tools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.binary.Hex;

import com.tencent.start.cgs.tools.ZpkMetadata.BuildResult;
import com.tencent.start.cgs.tools.ZpkMetadata.Builder;
import com.tencent.start.cgs.tools.ZpkMetadata.EnumFilter;
import com.tencent.start.cgs.tools.ZpkMetadata.FileNode;

public class ZpkFilePack extends App {
	/**
	 * Set only while the four-argument build runs; every write and seek in this class goes through
	 * it.
	 */
	protected RandomAccessOutputFile output;
	/**
	 * Taken at construction; it stamps the entry names and timestamps and is the start point for
	 * the elapsed time printed by callMain.
	 */
	protected final long buildTime = System.currentTimeMillis();
	/**
	 * Runs over every byte that stays in the data entry; it is reset per section and rolled back
	 * when a duplicate file's bytes are dropped.
	 */
	protected final CRC32 crc32 = new CRC32();
	protected final MessageDigest md5;
	/**
	 * Maps the hex MD5 followed by the decimal size, e.g. a 32-character digest then "4096", to
	 * the first node seen with that content.
	 */
	protected final Map<String, FileNode> fileNodesMap = new HashMap<String, FileNode>(131072);

	/**
	 * Marks on queued buffers: FIRST and LAST carry no data and bracket each file; NONE buffers
	 * carry the bytes in between.
	 */
	protected static final int AWB_FLAG_NONE = 0;
	protected static final int AWB_FLAG_FIRST = 1;
	protected static final int AWB_FLAG_LAST = 2;

	protected static interface FileDataWriter {
		void write(FileNode fileNode, AbstractFile f) throws IOException;
		default void finish() throws IOException {}
	}

	/**
	 * Per-file state passed from the hashing thread to the writing thread: the CRC before the
	 * file, the earlier node with equal content, and the output position where the file started.
	 */
	protected static class AsyncWriteUserData {
		public int crc = 0;
		public FileNode exists = null;
		public long pos = 0L;
	}

	/**
	 * One queued item; buf, off and len describe a slice of file data, and flag tells where that
	 * slice lies in its file.
	 */
	protected static class AsyncWriteBuffer {
		final FileNode fileNode;
		final byte buf[];
		final int off;
		final int len;
		final int flag;

		AsyncWriteBuffer(FileNode fileNode, byte buf[], int off, int len, int flag) {
			this.fileNode = fileNode;
			this.buf = buf;
			this.off = off;
			this.len = len;
			this.flag = flag;
		}

		AsyncWriteBuffer(FileNode fileNode, int flag) {
			this(fileNode, null, 0, 0, flag);
		}
	}

	/**
	 * Call on writing file begin
	 * It should called and only be called in single-threaded.
	 */
	protected void onWriteFileBegin(FileNode fileNode) throws IOException {}

	/**
	 * Call on writing file data
	 * It should called and only be called in single-threaded.
	 */
	protected void onWriteFile(FileNode fileNode, byte[] buf, int off, int len) throws IOException {
		output.write(buf, off, len);
	}

	/**
	 * Call on writing file end
	 * It should called and only be called in single-threaded.
	 */
	protected void onWriteFileEnd(FileNode fileNode, boolean canceled) throws IOException {}

	/**
	 * Sentinel compared by identity; putting it on a queue makes the thread that takes it stop.
	 */
	protected static final AsyncWriteBuffer EXIT_FLAGS = new AsyncWriteBuffer(null, -1);

	/**
	 * Spreads each file over three threads: the caller reads, asyncThread hashes in calcWork, and
	 * a thread started in run writes in writeWork. Items pass through the two queues in order, so
	 * each worker sees one file's FIRST, data and LAST before the next file's.
	 */
	protected class AsyncFileDataWriter implements FileDataWriter, Runnable {
		Thread asyncThread;
		/**
		 * Both queues hold at most 8 items, so the reader blocks when hashing or writing falls
		 * behind, and buffered data stays bounded.
		 */
		protected final BlockingQueue<AsyncWriteBuffer> asyncQueue = new LinkedBlockingQueue<AsyncWriteBuffer>(8);
		protected final BlockingQueue<AsyncWriteBuffer> writeQueue = new LinkedBlockingQueue<AsyncWriteBuffer>(8);
		/**
		 * First exception from either worker; volatile so the reading thread sees it in write and
		 * finish.
		 */
		protected volatile Exception error;

		/**
		 * Records the first failure and takes the queue up to EXIT_FLAGS,
		 * so that the thread which fills it does not block on it.
		 */
		protected void fail(Exception e, BlockingQueue<AsyncWriteBuffer> queue) {
			if (null == error) {
				error = e;
			}
			try {
				// Discarding items up to the sentinel keeps put calls on the other side from
				// blocking forever once this side has stopped.
				while (EXIT_FLAGS != queue.take()) {
				}
			} catch (InterruptedException ignored) {
			}
		}

		protected void calcWork() throws Exception {
			for (AsyncWriteBuffer awb; EXIT_FLAGS != (awb = asyncQueue.take()); ) {
				FileNode fileNode = awb.fileNode;
				AsyncWriteUserData ud = (AsyncWriteUserData) fileNode.ud;

				// Start. Reset md5 and crc32
				if (AWB_FLAG_FIRST == awb.flag) {
					md5.reset();
					// Saves the running CRC before this file so it can be rolled back if the file
					// turns out to be a duplicate.
					ud.crc = ZpkFilePack.this.crc32.crc();
				}

				// Read buffer, calc crc32 and md5
				if (awb.len > 0) {
					ZpkFilePack.this.crc32.update(awb.buf, awb.off, awb.len);
					md5.update(awb.buf, awb.off, awb.len);
				}

				// End. Record md5 and compare
				if (AWB_FLAG_LAST == awb.flag) {
					// The digest is final only here, so a duplicate is found only after all its
					// buffers were hashed and many of them were already queued for writing.
					fileNode.md5sum = md5.digest();
					if (null != (ud.exists = ZpkFilePack.this.putIfAbsent(fileNode))) {
						// The duplicate's bytes will not stay in the output, so the CRC returns to
						// its value before the file.
						ZpkFilePack.this.crc32.reset(ud.crc);
					}
				}

				// Every item, including FIRST and LAST, goes on to the writer so it sees the same
				// file boundaries.
				writeQueue.put(awb);
			}
		}

		protected void writeWork() throws Exception {
			for (AsyncWriteBuffer awb; EXIT_FLAGS != (awb = writeQueue.take()); ) {
				FileNode fileNode = awb.fileNode;
				AsyncWriteUserData ud = (AsyncWriteUserData) fileNode.ud;

				// Start. Record file offset
				if (AWB_FLAG_FIRST == awb.flag) {
					// Both the raw position and the data offset are kept: the seek on a duplicate
					// uses the position, while the node keeps what getDataOffset reports.
					ud.pos = output.getFilePointer();
					fileNode.dataOffset = getDataOffset();
					onWriteFileBegin(fileNode);
				}

				// Write buffer if not exists.
				if (awb.len > 0 && null == ud.exists) {
					onWriteFile(fileNode, awb.buf, awb.off, awb.len);
				}

				// End. Compare, remove (if exists)
				if (AWB_FLAG_LAST == awb.flag) {
					if (null != ud.exists) {
						// Moving back to where the file began lets the next file or the metadata
						// overwrite the dropped bytes; any leftover tail is cut by setLength in
						// writeDataSection.
						output.seek(ud.pos);
						fileNode.dataOffset = ud.exists.dataOffset;
						fileNode.md5sum = ud.exists.md5sum;
						fileNode.ud = null;
						traceTheSame(fileNode, ud.exists, true);
					}

					onWriteFileEnd(fileNode, null != ud.exists);
				}
			}
		}

		@Override
		public void run() {
			// Writer thread; run itself does the hashing on asyncThread.
			Thread thread = new Thread(() -> {
				try {
					writeWork();
				} catch (Exception e) {
					fail(e, writeQueue);
				}
			});

			thread.start();

			try {
				calcWork();
			} catch (Exception e) {
				fail(e, asyncQueue);
			}
			try {
				// Sent after hashing ends, normally or by failure, so writeWork stops; the join
				// makes run end only once all writes are done.
				writeQueue.put(EXIT_FLAGS);
				thread.join();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Starts asyncThread at once; it waits on asyncQueue until write or finish puts something
		 * there. After finish joins it, this writer takes no more files.
		 */
		AsyncFileDataWriter() {
			asyncThread = new Thread(this);
			asyncThread.start();
		}

		@Override
		public void write(FileNode fileNode, AbstractFile f) throws IOException {
			// Raises a worker's earlier failure before queuing more, which aborts the enumeration
			// in writeDataSection.
			if (null != error) {
				throw new IOException(error);
			}
			// Catches a file whose length changed after enumeration recorded fileSize.
			if (f.length() != fileNode.fileSize) {
				throw new IOException("file length");
			}

			fileNode.ud = new AsyncWriteUserData();

			try {
				// Start
				asyncQueue.put(new AsyncWriteBuffer(fileNode, AWB_FLAG_FIRST));

				// Passive callback
				readFileWithProgress(f, (buf, off, len) -> {
					try {
						asyncQueue.put(new AsyncWriteBuffer(fileNode, buf, off, len, AWB_FLAG_NONE));
						return null;
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				});

				// End
				asyncQueue.put(new AsyncWriteBuffer(fileNode, AWB_FLAG_LAST));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void finish() throws IOException {
			try {
				// The sentinel ends calcWork, which in turn ends writeWork, so the join waits for
				// both threads.
				asyncQueue.put(EXIT_FLAGS);
				asyncThread.join();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (null != error) {
				throw new IOException(error);
			}
		}
	}

	/**
	 * Does the same steps as AsyncFileDataWriter on the calling thread: it hashes and writes each
	 * buffer, then looks up the digest and seeks back over the bytes if an equal file was already
	 * stored.
	 */
	protected class SyncFileDataWriter implements FileDataWriter {
		@Override
		public void write(FileNode fileNode, AbstractFile file) throws IOException {
			// Reset md5 and crc32
			md5.reset();
			// CRC before the file, restored if the file is a duplicate.
			final int crc = crc32.crc();

			// Record file offset
			fileNode.dataOffset = getDataOffset();

			// Start
			onWriteFileBegin(fileNode);

			// Read file
			readFileWithProgress(file, (buf, off, len) -> {
				crc32.update(buf, off, len);
				md5.update(buf, off, len);
				onWriteFile(fileNode, buf, off, len);
				return buf;
			});

			// Remove (if exists)
			fileNode.md5sum = md5.digest();
			// Returns the earlier node with the same digest and size, or null when this node was
			// added or is exempt.
			FileNode exists = putIfAbsent(fileNode);
			if (null != exists) {
				crc32.reset(crc);
				output.seek(fileNode.dataOffset);
				fileNode.dataOffset = exists.dataOffset;
				fileNode.md5sum = exists.md5sum;
				traceTheSame(fileNode, exists, true);
			}

			// End
			onWriteFileEnd(fileNode, null != exists);
		}
	}

	/**
	 * Created with each instance, so its threads start during construction.
	 */
	final FileDataWriter fileDataWriter = new AsyncFileDataWriter();

	public ZpkFilePack() throws IOException {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);			
		}
	}

	/**
	 * Only prints; the assertion checks that the two nodes match on size, which the map key
	 * already includes.
	 */
	protected void traceTheSame(FileNode fileNode, FileNode exists, boolean strict){
		Assert(fileNode.fileSize == exists.fileSize);
		System.out.println("File exists" + (strict ? "" : " (not strict)") + ": \"" + fileNode.relativeName + "\" (" + dateTimeFormat.format(fileNode.lastModified) + ") -> \""
				+ exists.relativeName + "\" (" + dateTimeFormat.format(exists.lastModified) + "), size=" + humanReadableBytes(fileNode.fileSize) + ", md5="
				+ Hex.encodeHexString(exists.md5sum));
	}

	protected FileNode putIfAbsent(FileNode fileNode) {
		// Directories and empty files are never recorded or matched, so they never share an
		// offset; other nodes are keyed by hex digest plus size.
		return fileNode.isDirectory() || 0L == fileNode.fileSize ? null : fileNodesMap.putIfAbsent(Hex.encodeHexString(fileNode.md5sum) + fileNode.fileSize, fileNode);
	}

	/**
	 * Offset stored in a node for its data; here it is the absolute output position, and the async
	 * writer calls it from the writer thread.
	 */
	protected long getDataOffset() throws IOException {
		return output.getFilePointer();
	}

	protected void onEnumerationBegin() throws IOException {}

	protected void onEnumerationEnd() throws IOException {}

	public static class DataSectionInfo {
		public long usedBytes;
		public long metadataOffset;
		public int metadataSize;
		public int metadataTotalSize;
		public long dataEndPosition;
	}

	protected void writeFileData(FileNode fileNode, AbstractFile f) throws IOException {
		fileDataWriter.write(fileNode, f);
	}

	/**
	 * Writes a zip entry header, then the data: file bytes, metadata and footer. The header is
	 * written last because its size and CRC are known only then. Returns the sizes and offsets
	 * that build puts in the header.
	 */
	protected DataSectionInfo writeDataSection(AbstractFile inputDir, EnumFilter enumFilter) throws IOException {
		DataSectionInfo result = new DataSectionInfo();
		
		String dataEntryName = ZpkFile.getTimestampFileName(ZpkFile.DATA_FILENAME, buildTime, "");
		long dataEntryPosition = output.getFilePointer();
		// The 64-bit entry form plus the UTF-8 name; the data must start exactly there, which the
		// assertion after writeEntry checks.
		long dataEntrySize = ZpkFile.ZIP_ENTRY_SIZE_64 + dataEntryName.getBytes(StandardCharsets.UTF_8).length;
		long dataPosition = dataEntryPosition + dataEntrySize;

		// Starts the CRC that covers the whole data entry: file bytes, metadata and footer.
		crc32.reset();
		output.seek(dataEntryPosition);
		// Placeholder at the entry position, overwritten later by writeEntry.
		output.write(ZpkFile.getTimestampFileName(ZpkFile.APPEND_TAG, buildTime, "").getBytes());
		output.seek(dataPosition);

		// Enumerate files and write file data 
		onEnumerationBegin();
		FileNode rootNode;
		try {
			rootNode = ZpkMetadata.enumerate(inputDir, (fileNode, file) -> {
				if (!fileNode.isDirectory() && 0L != fileNode.fileSize) {
					writeFileData(fileNode, file);
				}
			}, enumFilter);
		} catch (IOException | RuntimeException e) {
			// Ending the threads before rethrowing keeps them from blocking on the queues.
			fileDataWriter.finish(); // stop the writer threads
			throw e;
		}
		onEnumerationEnd();
		fileDataWriter.finish();
		// Size stored by enumeration in the root node.
		result.usedBytes = rootNode.fileSize;
		result.metadataOffset = output.getFilePointer();

		// Write metadata info
		RandomAccessByteArrayOutputStream out = new RandomAccessByteArrayOutputStream(64 * 1024 * 1024);
		BuildResult info = new Builder().build(out, rootNode);		
		byte[] fileMetadata = out.toByteArray();

		if (ENABLE_DEBUG) {
			ZpkMetadata.check(fileMetadata);
		}
		output.write(fileMetadata, 0, fileMetadata.length);
		crc32.update(fileMetadata, 0, fileMetadata.length);
		// checksumsOffset from the builder is stored as the metadata size, while the total size
		// also counts what follows it.
		result.metadataSize = info.checksumsOffset;
		result.metadataTotalSize = fileMetadata.length;

		final int footerSize = 32;
		// 33 bytes: magic, metadata offset relative to dataPosition, the two sizes, zero padding
		// up to byte 32, and a last byte holding 32 so the footer length can be read from the end.
		ByteBuffer buff = ByteBuffer.allocate(footerSize + 1);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(ZpkFile.DATA_FOOTER_MAGIC.getBytes());
		buff.putLong(result.metadataOffset - dataPosition);
		buff.putInt(result.metadataSize);
		buff.putInt(result.metadataTotalSize);
		buff.position(footerSize);
		buff.put((byte) footerSize);
		byte[] footerData = buff.array();
		output.write(footerData, 0, footerData.length);
		crc32.update(footerData, 0, footerData.length);

		long dataEndPosition = output.getFilePointer();
		long dataSize = dataEndPosition - dataPosition;
		// E.g. file bytes ending 1000 bytes after dataPosition and 200 bytes of metadata give a
		// data size of 1000 + 200 + 33 = 1233.
		Assert(dataSize == (result.metadataOffset - dataPosition + fileMetadata.length + footerSize + 1));

		// Write cgs_vfs_data
		output.seek(dataEntryPosition); // cgs_vfs_data
		// Overwrites the placeholder with the real entry, giving the data size and the CRC over
		// all data bytes.
		ZpkFile.writeEntry(output, dataEntryName, dataSize, buildTime, crc32.getValue(), true);
		Assert(output.getFilePointer() == dataPosition);

		// Cuts off stale bytes past the footer, such as a dropped duplicate that was longer than
		// what was written after it.
		output.setLength(dataEndPosition);
		result.dataEndPosition = dataEndPosition;
		return result;
	}

	/**
	 * Reserves the header entry and its 32 bytes by skipping over them, writes the data section,
	 * then goes back to fill them in. Returns the bytes from the header entry to the end of data.
	 */
	protected long build(AbstractFile inputDir, EnumFilter enumFilter) throws IOException {
		final int HEADER_SIZE = 0x20;

		// Preset header data
		long headerEntryPos = output.getFilePointer();
		long headerEntrySize = ZpkFile.ZIP_ENTRY_SIZE + ZpkFile.HEADER_FILENAME.getBytes(StandardCharsets.UTF_8).length;
		long headerPos = headerEntryPos + headerEntrySize;
		output.seek(headerPos + HEADER_SIZE);

		DataSectionInfo info = writeDataSection(inputDir, enumFilter);

		ByteBuffer buff = ByteBuffer.allocate(HEADER_SIZE);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		// Header layout, little-endian: used bytes, absolute metadata offset, metadata size, total
		// metadata size, and 8 zero bytes, 32 in all.
		buff.putLong(info.usedBytes);
		buff.putLong(info.metadataOffset);
		buff.putInt(info.metadataSize);
		buff.putInt(info.metadataTotalSize);
		buff.putLong(0L);
		byte[] headerData = buff.array();

		// Write header data
		crc32.reset();
		crc32.update(headerData, 0, HEADER_SIZE);
		Assert(headerData.length == HEADER_SIZE);
		output.seek(headerEntryPos);
		ZpkFile.writeEntry(output, ZpkFile.HEADER_FILENAME, HEADER_SIZE, buildTime, crc32.getValue(), false);
		Assert(headerPos == output.getFilePointer());
		output.write(headerData, 0, HEADER_SIZE);
		Assert(headerPos + HEADER_SIZE == output.getFilePointer());

		return info.dataEndPosition - headerEntryPos;
	}

	public static AbstractFile getTempFile(AbstractFile outputFile) throws IOException {
		// Same directory as the target, so the final renameTo stays within one directory; the
		// random part keeps concurrent builds apart.
		AbstractFile tempFile = outputFile.getParentFile().getChildFile("~" + App.randomString(7) + "." + outputFile.getName() + ".tmp");
		// mkdirs returns false when the directory already exists, so only then can an old temp
		// file be there to delete.
		if (!tempFile.getParentFile().mkdirs()) {
			if (tempFile.exists() && !tempFile.delete()) {
				throw new IOException("count not delete file: " + tempFile);
			}
		}
		return tempFile;
	}

	public long build(AbstractFile outputFile, AbstractFile inputDir, EnumFilter enumFilter) throws IOException {
		AbstractFile tempFile = getTempFile(outputFile);

		try {
			return build(tempFile, outputFile, inputDir, enumFilter);
		} catch (Exception e) {
			// Any failure removes the partial temp file, and the cause is rethrown wrapped in an
			// IOException, even if it already was one.
			tempFile.delete();
			throw new IOException(e);
		}
	}

	protected long build(AbstractFile tempFile, AbstractFile outputFile, AbstractFile inputDir, EnumFilter enumFilter) throws IOException {
		long fileSize;
		// The file is closed by this block before it is renamed over the target.
		try (RandomAccessOutputFile out = RandomAccessOutputFile.from(tempFile)) {
			output = out;
			output.order(ByteOrder.LITTLE_ENDIAN);
			fileSize = build(inputDir, enumFilter);
			output.flush();
			output = null;
		}

		if (outputFile.exists() && !outputFile.delete()) {
			throw new IOException("count not delete file: " + outputFile);
		}

		if (!tempFile.renameTo(outputFile)) {
			throw new IOException("count not rename: " + outputFile);
		}

		return fileSize;
	}

	public static class ExcludesEnumFilter implements EnumFilter {
		/**
		 * Glob matchers built from the patterns; an empty list ignores nothing.
		 */
		public List<PathMatcher> matchers;

		public ExcludesEnumFilter(List<String> excludes) {
			if (excludes != null) {
				matchers = new ArrayList<>(excludes.size());
				FileSystem fs = FileSystems.getDefault();
				for (String pattern : excludes) {
					matchers.add(fs.getPathMatcher("glob:" + pattern));
				}
			}
			else {
				matchers = new ArrayList<>();
			}
		}

		public boolean isIgnored(String pathName) {
			for (PathMatcher matcher : matchers) {
				// Standard glob rules apply to the whole given path: "*" stays within one
				// directory level and "**" crosses levels.
				if (matcher.matches(Path.of(pathName))) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Inverts the match: a path is ignored unless some pattern matches it, so an empty list
	 * ignores every path.
	 */
	public static class IncludesEnumFilter extends ExcludesEnumFilter {
		public IncludesEnumFilter(List<String> includes) {
			super(includes);
		}

		public boolean isIgnored(String pathName) {
			return !super.isIgnored(pathName);
		}
	}

	public static void printUsage() {
		System.out.println("  java -jar gamepack.jar zpk pack [-k <key_name>] -i <input_dir> -o <output_dir> -E <exclude_pattern> -E <exclude_pattern> ...");
		System.out.println("  java -jar gamepack.jar zpk pack [-k <key_name>] -i <input_dir> -o <output_dir> -I <include_pattern> -I <include_pattern> ...");
	}

	public static void usage() {
		System.out.println("Usage:");
		printUsage();
		System.exit(1);
	}

	public static void callMain(String[] args) throws IOException {
		AbstractFile inputDir = null;
		AbstractFile outputFile = null;
		List<String> filterList = new ArrayList<>();
		int includeOrExclude = 0;
		String key = null;

		// args[0] is skipped; a second word "pack" is skipped too.
		int i = args[1].equals("pack") ? 2 : 1;
		while (i < args.length) {
			// An option at the end without its value is ignored; any unknown word prints usage and
			// exits.
			switch (args[i++]) {
				case "-k" -> {
					if (i < args.length) {
						key = args[i++];
					}
				}
				case "-i" -> {
					if (i < args.length) {
						inputDir = AbstractFile.make(args[i++]);
					}
				}
				case "-o" -> {
					if (i < args.length) {
						outputFile = AbstractFile.make(args[i++]);
					}
				}
				case "-E" -> {
					// Excludes apply only while no include was given; e.g. "-E a -I b -E c" leaves
					// just the include b.
					if (i < args.length && includeOrExclude != 1) {
						includeOrExclude = 2;
						filterList.add(args[i++]);
					} else if (i < args.length) {
						i++; // include patterns given: the exclude pattern is ignored
					}
				}
				case "-I" -> {
					if (i < args.length) {
						if (includeOrExclude == 2) {
							filterList.clear(); // include patterns replace the exclude patterns
						}
						includeOrExclude = 1;
						filterList.add(args[i++]);
					}
				}
				case "-d" -> ENABLE_DEBUG = true;
				default -> usage();
			}
		}

		if (null == inputDir) {
			// usage exits the JVM, so the return is never reached.
			usage();
			return;
		}

		if (!inputDir.isDirectory()) {
			System.err.println("File not a directory: " + inputDir);
			System.exit(2);
		}

		ZpkFilePack builder = new ZpkFilePack();
		final long buildTime = builder.buildTime;
		if (null == outputFile) {
			outputFile = AbstractFile.make(new File(".").getAbsolutePath());
		}

		// When no key is given and the output is not named with the archive extension, the input
		// directory's name becomes the key.
		if (isTextEmpty(key) && !outputFile.getName().toLowerCase().endsWith(ZpkFile.EXT_NAME)) {
			key = inputDir.getName();
		}

		if (!isTextEmpty(key)) {
			// With a key, the output path is treated as a directory: e.g. -i games/foo and no -o
			// gives ./foo/ plus the name from getZpkFileName.
			outputFile = outputFile.getChildFile(key).getChildFile(ZpkFile.getZpkFileName(key, buildTime));
		}
		System.out.println("Output File: " + outputFile);
		// Includes are used only when -I was seen, excludes only when -E was; otherwise there is
		// no filter.
		long fileSize = builder.build(outputFile, inputDir, includeOrExclude == 1 ? new IncludesEnumFilter(filterList) : (includeOrExclude == 2 ? new ExcludesEnumFilter(filterList) : null));
		// Time from builder creation, so it covers the whole build; speed is bytes times 1000 over
		// milliseconds.
		long cost = System.currentTimeMillis() - buildTime;
		System.out.println("Done! ");
		System.out.println("Output File: " + outputFile + ". Size: " + humanReadableBytes(fileSize) + ". Speed: " + humanReadableBytes(fileSize * 1000.0 / cost) + "/s. Cost: "
				+ humanReadableTime(cost));
		System.out.println();
		// Exits explicitly once the build is done.
		System.exit(0);
	}
}
