/*
 * A single process-wide instance maps absolute paths to password files, so two File objects naming
 * one path share an instance, made on the first request.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one instance a file.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> files = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public AuthenticationPasswordFile getPasswordFile(File file)
	{
		AuthenticationPasswordFile passwordFile;
		synchronized (files)
		{
			String key = file.getAbsolutePath();
			passwordFile = files.get(key);
			if (passwordFile == null)
			{
				passwordFile = new AuthenticationPasswordFile(file);
				files.put(key, passwordFile);
			}
		}
		// Called outside the map lock; checkReload locks the file object, so a slow read holds up
		// only that file.
		passwordFile.checkReload();
		return passwordFile;
	}
}
