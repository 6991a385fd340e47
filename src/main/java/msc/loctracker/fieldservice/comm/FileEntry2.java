package msc.loctracker.fieldservice.comm;

/**
 * A file entry with its planned sync action
 */
public class FileEntry2 {
	public String path;
	/**
	 * Parsed from the listing's second field; directory entries carry 0.
	 */
	public long size;
	public boolean isDirectory;
	public FileAction action;
	public FileEntry2(String path, long size, boolean isDirectory, FileAction action) {
		this.path = path;
		this.size = size;
		this.isDirectory = isDirectory;
		this.action = action;
	}
	/**
	 * Set once by buildFileEntries. The filters compare it by identity.
	 */
	public enum FileAction {
		RETAIN, /* Entry is present in both lists with the same size/hash (will leave as is) */
		CREATE, /* Directory that is missing locally and must be created */
		DEL, 	/* Entry exists locally but is not wanted, so we will delete it */
		DOWNLOAD	/* File is missing locally and must be downloaded */
	}
}
