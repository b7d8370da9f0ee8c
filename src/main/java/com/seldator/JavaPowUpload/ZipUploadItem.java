/*
 * Builds one upload item out of many: child items are registered in insertion order, their files
 * are written as entries into a zip, jar or tar archive in a temp file, and the archive's final
 * length is split back among them. Entries are opened with createEntry, filled through writeData
 * and closed with closeCurrentEntry; finish closes the stream and, for tar-gzip and tar-bzip2,
 * compresses the tar into a second file while reporting the other half of each child's progress.
 * The format string from Upload.Compress.Format selects the branch in every format-dependent
 * method.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.DataNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream.UnicodeExtraFieldPolicy;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Upload item that packs its child items into a single zip, jar or tar archive.
 */
public class ZipUploadItem extends UploadItem {

	/**
	 * Children keyed by id; insertion order is kept, and getItemAt relies on it to walk the
	 * children by index during tar compression. Adding an id again replaces the value but keeps
	 * its first position.
	 */
	private LinkedHashMap items = new LinkedHashMap();

	/**
	 * Stays null when the format matches none of zip, jar or tar, or creation failed; writeData
	 * then writes nothing and returns 0.
	 */
	private OutputStream archiveStream = null;
	/**
	 * Set to null once tar compression deletes the file, after which openArchiveInputStream
	 * returns null.
	 */
	private File archiveFile = null;
	/**
	 * Exact values zip and jar, or any value containing tar, pick the archive type; tar-gzip and
	 * tar-bzip2 also add a compression pass.
	 */
	private String format = "zip";
	/**
	 * currentIndex and currentItem track which child receives progress while the tar is
	 * compressed; only compressTarFile, writeProgress and advanceToNextItem use them.
	 */
	private int currentIndex;
	private UploadListItem currentItem;

	public ZipUploadItem(String instanceId, DataNode node) throws FileNotFoundException {
		super(instanceId, node);
		attributes = new HashMap();
		// The archive goes to this item's own file system path; the FileOutputStream below creates
		// or truncates it.
		archiveFile = new File(this.getFileSystemPath());

		// createArchiveStream reads the same parameter again on its own, so both must see the same
		// value.
		format = Manager.getInstance(instanceId).getParam("Upload.Compress.Format").toLowerCase();

		FileOutputStream fileStream = new FileOutputStream(archiveFile);
		try {
			archiveStream = createArchiveStream(instanceId, fileStream);
		} catch (ArchiveException e) {
			e.printStackTrace();
		} 
		// Without an archive stream (unknown format or an ArchiveException) nothing else holds the
		// file stream, so it is closed here.
		if (archiveStream == null) {
			try {
				fileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The three checks are independent; for example tar-gzip matches only the tar check and yields
	 * a plain tar stream, with compression applied later in compressTarFile. Any other value
	 * returns null.
	 */
	public static OutputStream createArchiveStream(String instanceId, OutputStream stream) throws ArchiveException {
		ArchiveOutputStream archiveStream = null;
		String format = Manager.getInstance(instanceId).getParam("Upload.Compress.Format").toLowerCase();

		if (format.equalsIgnoreCase("zip")) {
			archiveStream = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.ZIP, stream);
		}
		if (format.equalsIgnoreCase("jar")) {
			archiveStream = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.JAR, stream);
		}
		if (format.contains("tar")) {
			archiveStream = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.TAR, stream);
		}

		// LONGFILE_TRUNCATE cuts entry names that exceed the tar header limit instead of throwing.
		if (archiveStream instanceof TarArchiveOutputStream) {
			((TarArchiveOutputStream)archiveStream).setLongFileMode(TarArchiveOutputStream.LONGFILE_TRUNCATE);
		}
		if (archiveStream instanceof JarArchiveOutputStream) {
			((JarArchiveOutputStream)archiveStream).setLevel(getCompressionLevel(instanceId));
		}
		// Jar streams also pass this check, since JarArchiveOutputStream extends
		// ZipArchiveOutputStream, so they receive the same UTF-8 name settings and the level is
		// set a second time.
		if (archiveStream instanceof ZipArchiveOutputStream) {
			((ZipArchiveOutputStream)archiveStream).setEncoding("UTF-8");
			((ZipArchiveOutputStream)archiveStream).setLevel(getCompressionLevel(instanceId));
			((ZipArchiveOutputStream)archiveStream).setFallbackToUTF8(true);
			((ZipArchiveOutputStream)archiveStream).setUseLanguageEncodingFlag(true);
			((ZipArchiveOutputStream)archiveStream).setCreateUnicodeExtraFields(UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
		}
		return archiveStream;

	}

	/**
	 * Case-insensitive mapping: BEST_SPEED gives Deflater.BEST_SPEED (1), BEST_COMPRESSION gives
	 * Deflater.BEST_COMPRESSION (9), and any other value keeps DEFAULT_COMPRESSION (-1).
	 */
	public static int getCompressionLevel(String instanceId) {
		int compressionLevel = Deflater.DEFAULT_COMPRESSION;

		String level = Manager.getInstance(instanceId).getParam("Upload.Compress.Level");

		if (level.equalsIgnoreCase("BEST_SPEED")) {
			compressionLevel = Deflater.BEST_SPEED;
		}
		if (level.equalsIgnoreCase("BEST_COMPRESSION")) {
			compressionLevel = Deflater.BEST_COMPRESSION;
		}

		return compressionLevel;
	}

	/**
	 * Example: name "upload_#COUNTER#", counter 3 and format "tar-gzip" give "upload_3.tar" in the
	 * temp directory.
	 */
	public static File buildArchiveFile(String format, String sid, int counter) {
		// Every tar variant gets the plain .tar extension; compressTarFile appends .gz or .bz2
		// later.
		String fmt = format;
		if (format.toLowerCase().contains("tar")) {
			fmt = "tar";
		}

		String name = Manager.getInstance(sid).getParam("Upload.Compress.ArchiveFileName");
		// replaceAll treats the placeholders as regular expressions; #UNIQUEID# becomes a fresh
		// random UUID on each call, so repeated calls give different names.
		name = name.replaceAll("#UNIQUEID#", UUID.randomUUID().toString()).replaceAll("#COUNTER#", String.valueOf(counter));

		name += "." + fmt.toLowerCase();

		return new File(AppUtils.getTempDirectory(), name);
	}


	public OutputStream getArchiveStream() {
		return archiveStream;
	}

	/**
	 * Returns the byte count to report as progress. Example: 1001 bytes written for tar-gzip
	 * return 500 by integer division, the same bytes for zip return 1001, and with no archive
	 * stream 0 is returned.
	 */
	public int writeData(byte[] buff, int bytesRead) throws IOException {
		if (archiveStream != null) {
			archiveStream.write(buff, 0, bytesRead);

			if (!format.equalsIgnoreCase("tar-gzip") && !format.equalsIgnoreCase("tar-bzip2")) {
				return bytesRead;
			}

			// the other half of the progress is reported while the tar file is compressed
			return bytesRead / 2;
		}
		return 0;
	}

	/**
	 * Opens a fresh reader positioned at the archive's start each time; returns null when
	 * archiveFile is cleared, the format is unknown or the file cannot be opened. The caller must
	 * close it.
	 */
	public ArchiveInputStream openArchiveInputStream() {
		if (archiveFile != null) {
			try {
				if (format.equalsIgnoreCase("zip")) {
					return new ZipArchiveInputStream(new FileInputStream(archiveFile));
				}
				if (format.equalsIgnoreCase("jar")) {
					return new JarArchiveInputStream(new FileInputStream(archiveFile));
				}
				if (format.contains("tar")) {
					return new TarArchiveInputStream(new FileInputStream(archiveFile));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Compressed tar variants count as one entry without reading anything; other formats are
	 * scanned in full, giving 0 on a read error or when no reader can be opened.
	 */
	public long countEntries() {
		if (format.equalsIgnoreCase("tar-gzip") || format.equalsIgnoreCase("tar-bzip2")) {
			return 1L;
		}

		ArchiveInputStream istream = openArchiveInputStream();
		if (istream != null) {
			long entryCount = 0l;
			try {
				while (istream.getNextEntry() != null) {
					entryCount++;
				}

			} catch (IOException e) {
				return 0;
			} finally {
				if (istream != null) {
					try {
						istream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return entryCount;
		}
		return 0;
	}

	/**
	 * Rereads the archive from the start on every call and returns the first entry whose name
	 * equals the path, or null when none matches, since the loop ends on a null entry, or when
	 * reading fails.
	 */
	public ArchiveEntry findEntry(String path) {
		ArchiveEntry ae = null;

		ArchiveInputStream istream = openArchiveInputStream();

		// Only one leading backslash is dropped, matching the way createEntry stores names.
		if (path.indexOf("\\") == 0) {
			path = path.substring(1);
		}

		if (istream != null) {

			try {
				while ((ae = istream.getNextEntry()) != null) {
					if (ae.getName().equals(path)) {
						break;
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
				ae = null;

			} finally {

				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return ae;
		}
		return null;
	}

	/**
	 * Returns -1 when the entry is missing or is a tar entry.
	 */
	public long getEntryCompressedSize(String path) {
		ArchiveEntry ae = null;

		if (path.indexOf("\\") == 0) {
			path = path.substring(1);
		}
		ae = findEntry(path);
		return getCompressedSize2(ae);
	}

	/**
	 * Only zip and jar entries report a compressed size; tar entries and null give -1.
	 */
	public long getCompressedSize2 (ArchiveEntry ae) {
		long compressedSize = -1;
		if (ae != null) {
			if (ae instanceof ZipArchiveEntry) {
				compressedSize = ((ZipArchiveEntry)ae).getCompressedSize();
			}
			if (ae instanceof JarArchiveEntry) {
				compressedSize = ((JarArchiveEntry)ae).getCompressedSize();
			}
		}

		return compressedSize;
	}

	/**
	 * UploadItem children are marked with this archive's id through setArchive.
	 */
	public void addItem(UploadListItem item) {
		items.put(item.getId(), item);

		if (item instanceof UploadItem) {
			((UploadItem)item).setArchive(getId());
		}
	}

	/**
	 * Splits the final archive length among the items in proportion to their own sizes
	 * and stores the result as each item's compressed size.
	 */
	public void updateCompressedSizes() {
		Iterator it = items.values().iterator();

		UploadItem item = null;
		long compressedSize = 0L;
		// The weight sum is taken before the loop because setCompressedSize in the loop overwrites
		// the values getTotalCompressedSize reads.
		long totalUncompressedSize = getTotalCompressedSize();
		long compressedArchiveSize = (long) getLength();

		while (it.hasNext()) {
			item =(UploadItem)it.next();

			if (item != null) {
				compressedSize = item.compressedSize();
				if (compressedSize <= 0) {
					compressedSize = (long) item.getLength();
				}
				// Example: weights 300 and 100 with a 200-byte archive give round(200*300/400)=150
				// and 50. If every weight is zero, 0/0 is NaN and Math.round gives 0.
				compressedSize = Math.round((double)compressedArchiveSize * ((double)compressedSize / (double)totalUncompressedSize));

				item.setCompressedSize(compressedSize);
				Logger.write(item.getFullPath() + " : " + item.getLength() + " - " + compressedSize);
			}
		}
	}

	/**
	 * Sums each child's weight: its compressedSize when positive, otherwise its length.
	 * compressTarFile and updateCompressedSizes both divide by this sum.
	 */
	public long getTotalCompressedSize() {
		Iterator it = items.values().iterator();

		UploadItem item = null;
		long compressedSize = 0L;
		long overallCompressedSize = 0L;

		while (it.hasNext()) {
			item =(UploadItem)it.next();
			if (item != null) {
				compressedSize = item.compressedSize();
				if (compressedSize <= 0) {
					compressedSize = (long) item.getLength();
				}
				overallCompressedSize += compressedSize;
			}
		}
		return overallCompressedSize;
	}

	public Object[] getItems() {
		return items.values().toArray();
	}

	/**
	 * Only children whose isFile is true are counted.
	 */
	public long countFiles() {
		Iterator it = items.values().iterator();
		UploadItem item = null;
		long fileCount = 0;

		while (it.hasNext()) {
			item =(UploadItem)it.next();
			if (item != null) {
				if (item.isFile()) {
					fileCount ++;
				}
			}
		}
		return fileCount;
	}

	/**
	 * Propagates the new status to every child, and for statuses 4 and 3 also marks each child
	 * checked.
	 */
	@Override
	protected void setStatus(int i) {
		super.setStatus(i);

		// Field initializers run after the UploadItem constructor, so items is still null if
		// setStatus is called from there; the check skips the loop in that case.
		if (items != null && items.values() != null) {

			Iterator iter = items.values().iterator();
			UploadItem item = null;
			while (iter.hasNext()) {
				item = (UploadItem)iter.next();
				if (item != null) {
					item.setStatus(i);
					if (i == 4 || i == 3) {
						item.setChecked(true);
					}
				}
			}
		}
	}

	/**
	 * Children are detached with removeFromArchive before the base cleanup, then the file at this
	 * item's path is deleted; an exception there is only logged.
	 */
	@Override
	void deleteTempFiles() {
		Iterator iter = items.values().iterator();
		UploadItem item = null;

		while (iter.hasNext()) {
			item = (UploadItem)iter.next();
			if (item != null) {
				item.removeFromArchive();
			}
		}

		super.deleteTempFiles();
		try {
			if (this.getFileSystemPath() != null && (new File(this.getFileSystemPath()).exists())) {
				new File(this.getFileSystemPath()).delete();
			}
		} catch (Exception e) {
			Logger.write("Can not delete tmp zip file...");
		}
	}

	/**
	 * For a thumbnail, the entry is named by buildThumbnailFilename, under the child's parent path
	 * unless PlaceThumbnailsAtRoot is set, and its file comes from getThumbnailPath. Zip and tar
	 * entries take size and time from the file on disk; jar entries get only the name. Returns
	 * null without writing when there is no archive stream.
	 */
	public ArchiveEntry createEntry(UploadListItem item, boolean isThumbnail) throws IOException {
		String name = ((UploadItem)item).getFullPath();
		String fileSystemPath = ((UploadItem)item).getFileSystemPath();
		ArchiveEntry entry = null;

		if (isThumbnail) {
			if (!Manager.getInstance(instanceId).getParamBool("Upload.Compress.PlaceThumbnailsAtRoot")) {
				name = item.getParentPath() + item.buildThumbnailFilename();
			}else{
				name = item.buildThumbnailFilename();
			}
			fileSystemPath = item.getThumbnailPath();
		}

		// Stripping the leading backslash keeps stored names in the form findEntry compares
		// against.
		if (name.indexOf("\\") == 0) {
			name = name.substring(1);
		}

		if (archiveStream != null && archiveStream instanceof ArchiveOutputStream) {
			if (format.equalsIgnoreCase("zip")) {
				entry = new ZipArchiveEntry(new File(fileSystemPath), name);
			}
			if (format.equalsIgnoreCase("jar")) {
				entry = new JarArchiveEntry(name);
			}
			if (format.contains("tar")) {
				entry = new TarArchiveEntry(new File(fileSystemPath), name);
			}
			((ArchiveOutputStream)archiveStream).putArchiveEntry(entry);
		}
		return entry;
	}

	public void closeCurrentEntry() throws IOException {
		if (archiveStream != null && archiveStream instanceof ArchiveOutputStream) {
			((ArchiveOutputStream)archiveStream).closeArchiveEntry();
		}
	}

	/**
	 * The stream is closed first so the archive is complete before compression and before its
	 * length is read. Compression runs before setLength, so getUploadLength is read after the node
	 * has been repointed to the compressed file.
	 */
	public void finish(boolean uploadActive) {
		try {
			getArchiveStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (format.equalsIgnoreCase("tar-gzip") || format.equalsIgnoreCase("tar-bzip2")) {
			compressTarFile();
		}
		this.setLength(this.getUploadLength());

		updateCompressedSizes();
	}

	/**
	 * Streams the finished tar into a sibling .gz or .bz2 file in 16 KiB reads while walking the
	 * children to report the second half of each one's progress. Any exception leaves the tar and
	 * the node unchanged.
	 */
	private void compressTarFile() {
		FileOutputStream fostream = null;
		CompressorOutputStream costream = null;
		InputStream istream = null;
		try {
			long compressedSize = this.getTotalCompressedSize();
			// Example: upload length 2000 and weight sum 1000 give ratio 2.0, so a full 16384-byte
			// read reports 16384/2*2 = 16384; the halving is integer division before the multiply.
			double ratio = (double)this.getUploadLength() / (double)compressedSize;

			String target = archiveFile.getAbsolutePath();
			if (format.contains("gzip")) {
				target += ".gz";
			}else{
				target += ".bz2";
			}
			fostream = new FileOutputStream(target);

			if (format.contains("gzip")) {
				costream = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.GZIP, fostream);
			}else{
				costream = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.BZIP2, fostream);
			}

			istream = new FileInputStream(archiveFile.getAbsolutePath());

			byte[] buff = new byte[0x4000];

			int bytesRead = 0;
			Manager manager = Manager.getInstance(instanceId);
			currentIndex = 0;
			currentItem = this.getItemAt(currentIndex);
			// The first child starts at half its length, the half already reported through
			// writeData.
			Manager.getInstance(instanceId).progressInfo.currentFileBytesRead = (long) currentItem.getLength() / 2;
			Manager.getInstance(instanceId).progressInfo.currentFileTotalSize = (long) currentItem.getLength();
			Manager.getInstance(instanceId).progressInfo.currentFileName = currentItem.getFilename();
			Manager.getInstance(instanceId).progressInfo.currentFileId = currentItem.getId();

			while ((bytesRead = istream.read(buff)) > 0){

				// While a stop is requested, the loop still reads to the end of the tar but
				// neither compresses nor reports those bytes.
				if (!manager.getControlPanel().getActionHandler().stopRequested) {

					costream.write(buff, 0, bytesRead);
					writeProgress(bytesRead / 2 * ratio);
				}
			}
			while (advanceToNextItem());

			// Children not reached by progress are advanced through above, each getting status 0
			// as it is left; the last one gets it here.
			currentItem.setStatus(0);

			// Closing the compressor writes its trailer and also closes the file stream beneath
			// it.
			costream.close();
			istream.close();

			((DataNode)node.getChildren().get(0)).setText(target);
			node.getAttributes().put("name", new File(target).getName());

			// The tar is removed and archiveFile cleared; countEntries does not read the archive
			// for these formats.
			if (archiveFile != null && archiveFile.exists()) {
				archiveFile.delete();
				archiveFile = null;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CompressorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The compressor wraps the file stream, so the file stream is closed on its own only
			// when the compressor was never created.
			try {
				if (costream != null) {
					costream.close();
				} else if (fostream != null) {
					fostream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (istream != null) {
					istream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Credits bytes to the current child up to its length and passes the overflow to the next
	 * child by recursion. Example: currentFileBytesRead 900, length 1000 and 250 incoming report
	 * 100 here, then 150 to the next child; with no next child the overflow is dropped.
	 */
	private void writeProgress(double bytesRead) {

		long currentItemWrittenBytes = Manager.getInstance(instanceId).progressInfo.currentFileBytesRead;

		if ((currentItemWrittenBytes + bytesRead) > currentItem.getLength()) {
			Manager.getInstance(instanceId).getControlPanel().getActionHandler().onProgress(
					(int)(currentItem.getLength() - currentItemWrittenBytes),
					Manager.getInstance(instanceId).getFileListPanel().findNodeByItem(null, currentItem), 
					currentItem);
			int difference = (int)(currentItemWrittenBytes + bytesRead - currentItem.getLength());
			Logger.write("difference : " + difference);

			// the remainder belongs to the next item
			if (advanceToNextItem()) {
				writeProgress(difference);
			}
		}else{

			Manager.getInstance(instanceId).getControlPanel().getActionHandler().onProgress((int)bytesRead, 
					Manager.getInstance(instanceId).getFileListPanel().findNodeByItem(null, currentItem),
					currentItem);
		}


	}

	/**
	 * On success the old child gets status 0 with its full length recorded as read, and the new
	 * one gets status 1 with half its length; otherwise currentIndex is restored and currentItem
	 * stays unchanged, and the false result ends compressTarFile's draining loop.
	 */
	private boolean advanceToNextItem() {
		currentIndex ++;
		UploadListItem nextItem = this.getItemAt(currentIndex);
		if (nextItem != null) {
			currentItem.setStatus(0);
			Manager.getInstance(instanceId).progressInfo.currentFileBytesRead = ((long) currentItem.getLength());
			currentItem = nextItem;
			currentItem.setStatus(1);
			Manager.getInstance(instanceId).progressInfo.currentFileBytesRead = (long) currentItem.getLength() / 2;
			Manager.getInstance(instanceId).progressInfo.currentFileTotalSize = (long) currentItem.getLength();
			Manager.getInstance(instanceId).progressInfo.currentFileName = currentItem.getFilename();
			Manager.getInstance(instanceId).progressInfo.currentFileId = currentItem.getId();

			return true;
		}
		currentIndex --;
		return false;
	}

	private UploadListItem getItemAt(int index) {
		// getItems copies the map values into a new array on every call, and the index follows
		// insertion order; past the end null is returned.
		if (getItems().length > index) {
			return (UploadListItem)getItems()[index];
		}
		return null;
	}

	/**
	 * Static counterpart of createEntry for a caller-held stream: opens an entry with an explicit
	 * size and no file on disk, or returns false without writing when the stream is not an
	 * ArchiveOutputStream. The format is reread from Upload.Compress.Format, so it must match the
	 * format the stream was created with.
	 */
	public static boolean putEntry(String sid, OutputStream outputStream, String name, long fileLength) throws IOException {
		if (outputStream instanceof ArchiveOutputStream) {
			String format = Manager.getInstance(sid).getParam("Upload.Compress.Format").toLowerCase();
			ArchiveEntry entry = null;

			if (format.equalsIgnoreCase("zip")) {
				entry = new ZipArchiveEntry(name);
				((ZipArchiveEntry)entry).setSize(fileLength);
			}
			if (format.equalsIgnoreCase("jar")) {
				entry = new JarArchiveEntry(name);
				((JarArchiveEntry)entry).setSize(fileLength);
			}
			// Tar headers carry the size ahead of the data, so fileLength must equal the bytes
			// written into the entry.
			if (format.contains("tar")) {
				entry = new TarArchiveEntry(name);
				((TarArchiveEntry)entry).setSize(fileLength);
			}
			((ArchiveOutputStream)outputStream).putArchiveEntry(entry);
			return true;
		}
		return false;

	}

	/**
	 * Closes the entry opened by putEntry; a stream that is not an ArchiveOutputStream makes the
	 * cast throw ClassCastException.
	 */
	public static void closeStreamEntry(OutputStream stream) throws IOException {
		((ArchiveOutputStream)stream).closeArchiveEntry();
	}
}
