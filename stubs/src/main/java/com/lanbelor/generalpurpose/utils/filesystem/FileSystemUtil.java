// Stand-in for the maker's general-purpose library: file helpers.
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileSystemUtil {

	/**
	 * @return the bytes copied per second
	 */
	public static long copyFile(File from, File to) throws IOException {
		long start = System.currentTimeMillis();
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return to.length() * 1000 / Math.max(1, System.currentTimeMillis() - start);
	}

	public static void copyInOut(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/**
	 * deletes the folder with everything in it
	 */
	public static boolean deleteDir(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				deleteDir(files[i]);
			else
				files[i].delete();
		}
		return dir.delete();
	}

	public static List<File> listDirs(File dir) {
		List<File> dirs = new ArrayList<>();
		File[] files = dir.listFiles(File::isDirectory);
		for (int i = 0; files != null && i < files.length; i++)
			dirs.add(files[i]);
		return dirs;
	}

	/**
	 * adds the files of the folder whose name ends with the suffix, with recursive those of its
	 * subfolders too
	 */
	public static void listFiles(File dir, String suffix, List<File> found, boolean recursive) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (recursive)
					listFiles(files[i], suffix, found, true);
			} else if (files[i].getName().endsWith(suffix))
				found.add(files[i]);
		}
	}
}
