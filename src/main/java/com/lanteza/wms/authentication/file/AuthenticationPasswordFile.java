/*
 * checkReload compares the file's modification time with the last one read. On a change it parses
 * the whole file into a new map, which replaces the old one only after a full read. A failed read
 * keeps the old passwords and the old time, so the next call tries again. Lookups read whichever
 * map is current.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A password file: one user a line, the name then the password (none for a user without one), split by white space;
 * blank lines and lines starting with # are skipped. It is read again when the file changes.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * -1 forces the first read. A missing file reports 0, and its read fails, so every call tries
	 * again.
	 */
	private long lastModified = -1;
	private Map<String, String> passwords = new HashMap<String, String>();
	private RTPSession rtpSession = null;
	private IVHost vhost = null;

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	public synchronized void checkReload()
	{
		long modified = file.lastModified();
		if (modified == lastModified)
			return;
		Map<String, String> newPasswords = new HashMap<String, String>();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					// The limit of 2 keeps spaces inside the password: "user1  my secret" gives
					// the name user1 and the password "my secret".
					String[] parts = line.split("\\s+", 2);
					// A repeated name keeps its last line. A name alone maps to null, so
					// userExists is true while getPassword gives null.
					newPasswords.put(parts[0], parts.length > 1 ? parts[1].trim() : null);
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile: cannot read " + file + ": " + e.toString());
			return;
		}
		lastModified = modified;
		passwords = newPasswords;
	}

	public synchronized String getPassword(String username)
	{
		return passwords.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		return passwords.containsKey(username);
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
