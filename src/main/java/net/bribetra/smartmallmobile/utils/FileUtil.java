/*
 * Static file helpers that treat a blank path as naming no file and report the outcome as a
 * boolean.
 */
package net.bribetra.smartmallmobile.utils;

import java.io.File;

/**
 * File helpers of the cache and download code. Paths may be null or blank: they then name no
 * file.
 */
public class FileUtil {
	public static final String TAG = "FileUtil";

	public static boolean isFileExists(String path) {
		return !StringUtils.isBlank(path) && new File(path).isFile();
	}

	public static boolean deleteFile(String path) {
		// Returns false both when no file exists at the path and when the delete fails.
		return isFileExists(path) && new File(path).delete();
	}

	/**
	 * Replaces any file already at the destination.
	 */
	public static boolean renameFile(String from, String to) {
		if (!isFileExists(from) || StringUtils.isBlank(to)) {
			return false;
		}
		deleteFile(to);
		return new File(from).renameTo(new File(to));
	}

	/**
	 * Creates the directory and its missing parents; true when it exists afterwards.
	 */
	public static boolean createDir(String path) {
		if (StringUtils.isBlank(path)) {
			return false;
		}
		File dir = new File(path);
		// An existing directory gives true without calling mkdirs; a plain file at the path gives
		// false.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Total bytes of the files under a directory, subdirectories included.
	 */
	public static long getDirLength(File dir) {
		long length = 0;
		// listFiles returns null for a non-directory, so a plain file or a missing path counts as
		// 0 bytes.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				length += file.isDirectory() ? getDirLength(file) : file.length();
			}
		}
		return length;
	}
}
