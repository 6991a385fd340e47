package msc.loctracker.fieldservice.android.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;

public class FileUtils 
{
	public static final String logTag = "msc.loctracker.fieldservice.android.utils.r";
	
	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 */
	public static boolean copyFile( String src, String dst) {
		return copyFile(new File(src), new File(dst));
	}

	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 */
	public static boolean copyFile(File sourceFile, File destFile) {
		try {
			// Both channels close through try-with-resources even when the copy fails. Opening
			// destFile truncates any existing content.
			try (FileChannel source = new FileInputStream(sourceFile).getChannel();
				 FileChannel destination = new FileOutputStream(destFile).getChannel()) {
				destination.transferFrom(source, 0, source.size());
			}
		} catch (IOException e) {
			Log.e(logTag, "file copy error", e);
			return false;
		}
		return true;
	}

	/**
	 * Streams the content behind sourceUri into destFile in 1 KB chunks, overwriting it. Returns
	 * false if either side cannot be opened or a read or write fails, and destFile may then be
	 * partly written.
	 */
	public static boolean copyUriToFile(Uri sourceUri, File destFile, Application app) {

		try {
			try (OutputStream out = new FileOutputStream(destFile)) {
				try (final InputStream in = app.getContentResolver().openInputStream(sourceUri)) {
					final byte[] buffer = new byte[1024];
					int read;

					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
			}
		} catch (IOException e) {
			Log.e(logTag, "copy error", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the extension including the dot, e.g. "report.pdf" gives ".pdf" and "a.tar.gz" gives
	 * ".gz". A name without a dot gives an empty string. The whole string is searched, so
	 * "dir.v2/file" gives ".v2/file".
	 */
	public static String getFileExtension(String filename) {
		int dotIndex = filename.lastIndexOf(".");
		if (dotIndex == -1) {
			return "";
		}
		else {
			return filename.substring(dotIndex);
		}
	}

	/**
	 * Prefers the provider's display name for content URIs. Otherwise it falls back to the last
	 * path segment, e.g. "/storage/x/photo.jpg" gives "photo.jpg".
	 */
	public static String getFileName(Uri uri, ContentResolver cr) {
		String result = null;

		if (uri.getScheme().equals("content")) {
			Cursor cursor = cr.query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					result = cursor.getString(columnIndex);
				}
			}
			finally {
				// The cursor is closed even if reading the row throws.
				if (cursor != null)
					cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	public static File getDownloadsDir() {
		return getExternalFilesSubdir("downloads");
	}

	public static File getNavigationPathDir() {
		return getExternalFilesSubdir("navigation_path");
	}

	/**
	 * Get path for external files.
	 * Returns the given subdirectory of the app specific external files directory, creating it if needed,
	 * or null if external storage is not available or the directory cannot be created.
	 */
	public static File getExternalFilesSubdir(String dirName) {

		if (!isExternalStorageMounted()) {
			Log.i(logTag, "Returning external files dir: externalStorage is not available");
			return null;
		}

		Context ctx = ApplicationContextHandler.getInstance().getApplicationContext();
		File dirFile = new File(ctx.getExternalFilesDir(null), dirName);
		// The result of mkdirs is not checked here. The isDirectory test below covers both a
		// failed creation and an existing plain file with this name.
		if (!dirFile.exists())
			dirFile.mkdirs();
		if (dirFile.isDirectory()) {
			Log.i(logTag, "Returning external files dir: " + dirFile);
			return dirFile;
		}

		Log.i(logTag, "Returning external files dir: null");
		return null;
	}

	public static File getExternalPicturesDir(String dirName) {

		if (!isExternalStorageMounted()) {
			Log.i(logTag, "Returning external files dir: externalStorage is not available");
			return null;
		}

		Context ctx = ApplicationContextHandler.getInstance().getApplicationContext();
		// Same rules as getExternalFilesSubdir, but under the app specific Pictures directory.
		File dirFile = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), dirName);
		if (!dirFile.exists())
			dirFile.mkdirs();
		if (dirFile.isDirectory()) {
			Log.i(logTag, "Returning external files dir: " + dirFile);
			return dirFile;
		}

		Log.i(logTag, "Returning external files dir: null");
		return null;
	}

	/**
	 * @return the absolute path to the app specific downloads directory, or null if it is not available.
	 */
	public static String getDownloadsPath() {

        File f = getDownloadsDir();

		if (f != null)
			return f.getAbsolutePath();
		else
			return null;
	}

	/**
	 * @return the absolute path to the app specific Navigation path directory, or null if it is not available.
	 */
	public static String getNavigationPath() {

		File f = getNavigationPathDir();

		if (f != null)
			return f.getAbsolutePath();
		else
			return null;
	}

	public static boolean isExternalStorageMounted() {
	    boolean mExternalStorageAvailable;
	    String state = Environment.getExternalStorageState();

	    // A read-only mount counts as unavailable because callers create directories and write
	    // files.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = true;
	    } else {
	        // Read-only or otherwise not usable
	    	mExternalStorageAvailable = false;
	    }

	    return mExternalStorageAvailable;
	}

	// Public top-level directory with the given name, created if missing
	private static File getPublicDir(String dirName) {
		File file = Environment.getExternalStoragePublicDirectory(
						dirName);

		// A failed mkdirs is ignored, so callers get the File whether or not the directory exists.
		if (!file.exists())
			file.mkdirs();

		return file;
	}

	/**
	 * Builds the path of fileName inside the shared PDF temp directory, or returns the directory
	 * itself when fileName is null. The file itself is not created.
	 */
	public static String getTmpPdfUrl(String fileName) {
		final String DIR_NAME = "loctracker_fieldservice_pdf_tmp";

		File dirFile = getPublicDir(DIR_NAME);

		if (dirFile != null) {
			if (fileName != null) {
				Log.i(logTag, "Returning test URL: " +
						dirFile.getAbsolutePath() + File.separator + fileName);
				return dirFile.getAbsolutePath() + File.separator + fileName;
			}
			else {
				Log.i(logTag, "Returning test URL: " + dirFile.getAbsolutePath());
				return dirFile.getAbsolutePath();
			}
		}

		Log.i(logTag, "Returning test URL: " + null);
		return null;
	}

	/**
	 * Removes entries of the shared PDF temp directory older than deleteOlderThanMillis and keeps
	 * newer ones.
	 */
	public static void clearTmpPdfDir(long deleteOlderThanMillis) {
		File dir = getPublicDir("loctracker_fieldservice_pdf_tmp");

		if (dir != null) {
			Log.i(logTag, "clearPublicTmpPDFDir size: " +
					(dir.listFiles() != null ? dir.listFiles().length : null));
			deleteOlderThan(dir, deleteOlderThanMillis);
		}
	}

	// Deletes all files and subdirectories under dir.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns false.
	public static boolean deleteRecursively(File dir) {
		// dir itself is removed as well as its contents. A null dir returns false.
		if (dir != null) {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteRecursively(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}

			// The directory is now empty or this is a file so delete it
			return dir.delete();
		}

		return false;
	}

	/**
	 * Deletes the entries inside dir that were last modified more than deleteOlderThanMillis ago.
	 * If a deletion fails, the method continues with the next entry.
	 */
	public static void deleteOlderThan(File dir, long deleteOlderThanMillis) {
	    if (dir != null) {
	        if (dir.isDirectory()) {
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
		            File child = new File(dir, children[i]);

		            // Math.abs treats a modification time in the future like one in the past, so
		            // clock skew also ages an entry. Subdirectories go only if already empty,
		            // because File.delete does not recurse.
		            if (Math.abs(System.currentTimeMillis() - child.lastModified()) > deleteOlderThanMillis) {
			            child.delete();
			            Log.i(logTag, "deleteFolderContent allowed: " + child.getAbsolutePath());
		            }
		            else {
			            Log.i(logTag, "deleteFolderContent too early: " + child.getAbsolutePath());
		            }

	            }
	        }
	    }
	}
}
