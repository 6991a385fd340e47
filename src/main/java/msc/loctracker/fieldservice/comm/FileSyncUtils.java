/*
 * Builds and compares directory listings for syncing a file tree. listFilesWithChecksums turns a
 * tree into lines of the form relativePath;size;hexCrc32, writing each empty directory as size 0
 * with crc ffffffff. buildFileEntries matches a first listing against a second to mark each entry
 * RETAIN, DEL, CREATE or DOWNLOAD. The other helpers work on the resulting FileEntry2 list: they
 * sum and filter by action, delete DEL entries while pruning emptied parents, and create the
 * directories still wanted. Paths are rebuilt by joining rootPath and the relative path as plain
 * text.
 */
package msc.loctracker.fieldservice.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import msc.loctracker.fieldservice.comm.FileEntry2.FileAction;

public class FileSyncUtils {
	/**
	 * Streams the file through a 4096-byte buffer, feeding only the bytes each read returned; an
	 * empty file yields 0.
	 */
	public static final long computeCrc32(File file) throws IOException {
		Checksum crc32 = new CRC32();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel ch = raf.getChannel()) {
			byte[] buffer = new byte[4096];
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			while (true) {
				int rc = ch.read(bb);
				if (rc == -1) {
					break;
				}
				crc32.update(buffer, 0, rc);
				bb.clear();
			}
		}
		long crc = crc32.getValue();
		return crc;
	}
	/**
	 * Recursively gathers paths with the rootPath text removed, so with root /sd/x the file
	 * /sd/x/a/b.txt becomes /a/b.txt. Only childless directories go into dirTable, since other
	 * directories are implied by their files.
	 */
	private final static void collectFiles(String rootPath, File start, ArrayList<String> fileTable, ArrayList<String> dirTable) {
		File[] what = start.listFiles();
		// listFiles gives null for a non-directory or unreadable directory, which is skipped
		// without error.
		if (what == null) {
			return;
		}
		if (what.length == 0) {
			dirTable.add(start.getPath().replace(rootPath, ""));
		}
		for (File va : what) {
			if (va.isDirectory()) {
				collectFiles(rootPath, va, fileTable, dirTable);
			}
			if (va.isFile()) {
				String name = va.getPath().replace(rootPath, "");
				fileTable.add(name);
			}
		}
	}
	public final static ArrayList<String> listFilesWithChecksums(String rootPath, AtomicInteger totalFileCounter, AtomicInteger donefileCounter) throws IOException {
		File startDirectory = new File(rootPath);
		/*
		 * Recursive collection of file and directory names
		 */
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<String> dirNames = new ArrayList<String>();
		collectFiles(rootPath, startDirectory, fileNames, dirNames);
		/*
		 * Calculate hashes of files, construct combined listing
		 */
		ArrayList<String> result = new ArrayList<String>();
		// Directories come first, marked by size 0 and crc ffffffff for isDirectoryEntry; an empty
		// file lists as name;0;0 and so still counts as a file.
		for (String name : dirNames) {
			result.add(name + ";0;" + Long.toHexString(0xFFFFFFFFL));
		}
		// The total is set before hashing so callers polling both counters can show progress while
		// each file is read in full.
		totalFileCounter.set(fileNames.size());
		for (String name : fileNames) {
			File file = new File(rootPath + name);
			long size = file.length();
			long hash = computeCrc32(file);
			result.add(name + ";" + size + ";" + Long.toHexString(hash));
			donefileCounter.incrementAndGet();
		}
		return result;
	}
	/**
	 * Builds a list of file entries based on the client and server supplied facts
	 */
	public static ArrayList<FileEntry2> buildFileEntries(String rootPath, ArrayList<String> clientfileList, ArrayList<String> serverFileList) {
		// Lines are compared as whole strings, so a file whose size or crc differs yields a DEL
		// for the second list's line and a DOWNLOAD for the first list's line. Each line needs
		// three semicolon-separated fields with a decimal size, or parsing throws.
		ArrayList<FileEntry2> fileList = new ArrayList<FileEntry2>(clientfileList.size());
		/*
		 * Create section from server file list that could be DEL's or RETAIN's
		 */
		for (String serverEntry : serverFileList) {
			FileEntry2 entry = null;
			// A match is removed from the caller's first list; if the second list holds a line
			// twice but the first only once, the second copy becomes DEL.
			if (containsName(clientfileList, serverEntry)) {
				String[] values = serverEntry.split(";");
				if (isDirectoryEntry(serverEntry)) {
					entry = new FileEntry2(values[0], Long.parseLong(values[1]), true, FileAction.RETAIN);
				} else {
					entry = new FileEntry2(values[0], Long.parseLong(values[1]), false, FileAction.RETAIN);
				}
				/*
				 * Remove entry to avoid iterating over it again
				 */
				clientfileList.remove(serverEntry);
			} else {
				String[] values = serverEntry.split(";");
				if (isDirectoryEntry(serverEntry)) {
					entry = new FileEntry2(values[0], Long.parseLong(values[1]), true, FileAction.DEL);
				} else {
					entry = new FileEntry2(values[0], Long.parseLong(values[1]), false, FileAction.DEL);
				}
			}
			fileList.add(entry);
		}
		/*
		 * Now remaining client entries are CREATE or DOWNLOAD
		 */
		for (String clientEntry : clientfileList) {
			FileEntry2 entry = null;
			String[] values = clientEntry.split(";");
			// Entries resolving outside rootPath, such as /../y, are dropped instead of being
			// created or downloaded.
			if (!isInsideRoot(rootPath, values[0])) {
				continue;
			}
			if (isDirectoryEntry(clientEntry)) {
				entry = new FileEntry2(values[0], Long.parseLong(values[1]), true, FileAction.CREATE);
			} else {
				entry = new FileEntry2(values[0], Long.parseLong(values[1]), false, FileAction.DOWNLOAD);
			}
			fileList.add(entry);
		}
		return fileList;
	}
	/**
	 * Compares canonical paths, adding a trailing separator to the base so /sd/x2 is not taken as
	 * inside /sd/x; an IOException counts as outside.
	 */
	private static boolean isInsideRoot(String rootPath, String relativePath) {
		try {
			String base = new File(rootPath).getCanonicalPath();
			String target = new File(rootPath + relativePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	private final static boolean isDirectoryEntry(String entry) {
		String[] values = entry.split(";");
		// Long.toHexString(0xFFFFFFFFL) gives lowercase ffffffff, the marker written by
		// listFilesWithChecksums.
		if ((values[1].equals("0")) && (values[2].equals("ffffffff"))) {
			return true;
		}
		return false;
	}
	public final static String formatMegabytes(long value) {
		// The long division truncates before rounding, so 1572864 bytes (1.5 MiB) formats as 1.
		return "" + Math.round(value / (1024 * 1024));
	}
	private static boolean containsName(ArrayList<String> clientFileList, String serverEntry) {
		for (String item : clientFileList) {
			if (serverEntry.equals(item)) {
				return true;
			}
		}
		return false;
	}
	public final static long sumSizesByAction(ArrayList<FileEntry2> fileList, FileAction actionTypeToSum) {
		long sum = 0L;
		for (FileEntry2 file : fileList) {
			if (file.action == actionTypeToSum) {
				sum += file.size;
			}
		}
		return sum;
	}
	/**
	 * Deletes DEL entries in list order and returns the absolute path of the first one that cannot
	 * be deleted, leaving later entries untouched; null means every deletion succeeded.
	 */
	public final static String deleteMarkedFiles(String rootPath, ArrayList<FileEntry2> fileList) {
		for (FileEntry2 opentry : fileList) {
			if (opentry.action == FileAction.DEL) {
				File file = new File(rootPath + opentry.path);
				String dir = file.getParent();
				if (!file.delete()) {
					return file.getAbsolutePath();
				} else {
					deleteEmptyParents(rootPath, dir, fileList);
				}
			}
		}
		return null;
	}
	/**
	 * Climbs upward while the directory is empty and no CREATE or RETAIN directory path ends with
	 * it. The climb ends at rootPath or at the first non-empty or unlistable directory.
	 */
	public final static void deleteEmptyParents(String rootPath, String startPath, ArrayList<FileEntry2> fileList) {
		File file = new File(startPath);
		// Absolute paths are compared so the climb never removes rootPath itself.
		if (file.getAbsoluteFile().equals(new File(rootPath).getAbsoluteFile())) {
			return;
		}
		String[] entries = file.list();
		// A null listing means the path is missing or not a directory, which also ends the climb.
		if ((entries != null) && (entries.length <= 0)) {
			String parentPath = file.getParent();
			/* 
			 * See if this directory existed in download listing
			 */
			boolean isInDownloadListing = false;
			for (FileEntry2 item : fileList) {
				if (item.action == FileAction.CREATE || item.action == FileAction.RETAIN) {
					if (item.isDirectory) {
						// Plain suffix match: startPath /sd/x/a/b is kept when a CREATE or RETAIN
						// directory has path /a/b.
						if (startPath.endsWith(item.path)) {
							isInDownloadListing = true;
							break;
						}
					}
				}
			}
			if (!isInDownloadListing) {
				// The delete result is ignored; if it failed, the parent still lists this
				// directory, so the next step stops there.
				file.delete();
				deleteEmptyParents(rootPath, parentPath, fileList);
			}
		} else {
			return ;
		}
	}
	/**
	 * Carries on after a failure and returns false if any wanted directory is still missing.
	 */
	public static final boolean createDirs(String rootPath, ArrayList<FileEntry2> fileList) {
		boolean result = true;
		for (FileEntry2 item : fileList) {
			if (item.action == FileAction.CREATE || item.action == FileAction.RETAIN) {
				if (item.isDirectory) {
					File dir = new File(rootPath + item.path);
					// mkdirs also returns false for a directory that already exists, so an
					// existing directory is accepted as success.
					if (!dir.mkdirs() && !dir.isDirectory()) {
						result = false;
					}
				}
			}
		}
		return result;
	}
	public static final ArrayList<FileEntry2> filterByAction(ArrayList<FileEntry2> source, FileAction filteredAction) {
		// New list in source order holding the same entry objects.
		ArrayList<FileEntry2> results = new ArrayList<FileEntry2>(source.size());
		for (FileEntry2 item : source) {
			if (item.action == filteredAction) {
				results.add(item);
			}
		}
		return results;
	}
	/**
	 * Keeps only entries whose last path component occurs once across source; every entry sharing
	 * a name is dropped, so /a/x.map and /b/x.map both vanish.
	 */
	public static final ArrayList<FileEntry2> filterUniqueNames(String rootpath, ArrayList<FileEntry2> source) {
		ArrayList<FileEntry2> results = new ArrayList<FileEntry2>(source.size());
		Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>(results.size());
		for (FileEntry2 item : source) {
			String name = (new File(rootpath + item.path)).getName();
			if (!ht.containsKey(name)) {
				ht.put(name,  true);
			} else {
				ht.put(name, false);
			}
		}
		// A second pass is needed because uniqueness is known only after all names are counted.
		for (FileEntry2 item : source) {
			String name = (new File(rootpath + item.path)).getName();
			boolean unique = ht.get(name);
			if (unique) {
				results.add(item);
			}
		}
		return results;
	}
}
