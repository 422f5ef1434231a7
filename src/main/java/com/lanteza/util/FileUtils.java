/*
 * File helpers for copying, recursive deletion, cleaning names and renaming an existing file to
 * the next free numbered name.
 */
package com.lanteza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	public static void copyFile2(File source, File destination) throws IOException
	{
		// REPLACE_EXISTING overwrites a destination file that already exists.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean deleteDirectory(File dir)
	{
		// Children are deleted first because a directory must be empty to delete; listFiles gives
		// null for a plain file, which is then deleted on its own. Only the result of the
		// top-level delete is returned.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	// characters that file systems refuse in a name become '_'
	public static String toValidFilename(String name)
	{
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	// moves an existing file aside to name_N.ext with the first free N
	public static void versionFile(File file)
	{
		if (!file.exists())
			return;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot >= 0 ? name.substring(0, dot) : name;
		String ext = dot >= 0 ? name.substring(dot) : "";
		int version = 0;
		File versioned;
		do
		{
			// Numbering starts at 0: report.mp4 with report_0.mp4 present becomes report_1.mp4.
			versioned = new File(file.getParentFile(), base + "_" + version + ext);
			version++;
		}
		while (versioned.exists());
		file.renameTo(versioned);
	}
}
