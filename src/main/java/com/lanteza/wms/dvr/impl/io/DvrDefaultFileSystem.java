/*
 * Maps a recorded stream's storage onto the local disk: each stream is a directory named after the
 * stream under a base path, and its containers and artifacts are subdirectories and files inside
 * it. init must run first, because it sets basePath and builds streamDir, which every other method
 * resolves against. Stream-level methods create, delete or move streamDir itself, while container
 * methods build paths relative to it with getContainerFile, and joinPath lets the two-argument
 * forms address an entry inside a container. Outcomes are returned as booleans, with errors
 * logged.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;

	/**
	 * Gates every debug log line; the warning in delete for a failed removal is also written only
	 * when this is set.
	 */
	private boolean debug = false;
	
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;

		// The stream directory is basePath joined with the container name, so basePath "/data" and
		// container "live" give /data/live.
		streamDir = getBaseFile(streamContainer);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.copyValueOf("", 9 + 105), FileChunk.getChars(16 - -8, ""), streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist()
	{
		boolean exists = streamDir.exists();
		
		if(debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(36 + 30, ""), Base64.copyValueOf("", 333 / 58), exists));
			
		return exists;
	}

	public boolean createFileSystem()
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(224 / 41, ""), FileChunk.getChars(-14 - -62, ""), streamDir.getAbsolutePath()));

		// An existing directory skips mkdirs but still goes through the writable check, so true
		// means the directory exists and can be written.
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -43 - 50), streamDir.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.copyValueOf("", 21 - 57), streamDir.getAbsolutePath()));
			}
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 66 + 23), streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		// Removes the whole stream tree, including every container below it.
		boolean success = FileUtils.deleteDirectory(streamDir);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.copyValueOf("", 49 * 15), FileChunk.getChars(36 - 6, ""), success));

		return success;
	}

	public boolean moveFileSystem(String newStreamName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(303 / 89, ""), FileChunk.getChars(7 - 19, ""), streamDir, newStreamName));

		File newFile = getBaseFile(newStreamName);
		// Renames to the sibling directory basePath/newStreamName; the streamDir field is not
		// reassigned, so later calls on this object still resolve against the old path.
		boolean success = streamDir.renameTo(newFile);
		if (!success)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 939 / 244) + newFile);
		}
		return success;
	}

	public boolean delete(String container)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 31 - 23) + container + "");

		// Stays false when the entry is absent, so deleting something that does not exist reports
		// false.
		boolean success = false;
		File file = getContainerFile(container);
		if (file.exists())
			success = file.delete();

		if (debug)
			if (!success)
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(585 / 179, "") + file.getAbsolutePath() + FileChunk.getChars(-24 - -60, ""));
			else
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(15 * 31, "") + file.getAbsolutePath());

		return success;
	}

	public boolean delete(String container, String name)
	{
		return delete(joinPath(container, name));
	}

	public String[] listContainerArtifacts(String container)
	{
		// File.list returns null when the container is not a directory or cannot be read.
		return getContainerFile(container).list();
	}

	public String[] listContainers()
	{
		File[] fileList = streamDir.listFiles();
		List<String> containerList = new ArrayList<String>();

		// listFiles returns null when streamDir is missing or unreadable; the result is then an
		// empty array, and plain files are never counted as containers.
		if(fileList != null)
		{
			for (int i = 0; i < fileList.length; i++)
			{
				if (fileList[i].isDirectory())
					containerList.add(fileList[i].getName());
			}
		}

		return containerList.toArray(new String[containerList.size()]);
	}

	public boolean createContainer(String container)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 7 * 59) + container + "");

		File file = getContainerFile(container);
		// An existing entry returns true without checking that it is a directory.
		if (!file.exists())
		{
			if (!file.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 41 * 61), file.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(10 + 17, ""), file.getAbsolutePath()));
			}
		}

		return true;
	}

	public boolean rename(String oldContainerName, String newContainerName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(50 + 65, "") + oldContainerName + "" + newContainerName + "");

		File oldFile = getContainerFile(oldContainerName);
		// A missing source returns false before any rename; both names are resolved inside
		// streamDir.
		if (!oldFile.exists())
			return false;
		File newFile = getContainerFile(newContainerName);
		return oldFile.renameTo(newFile);
	}

	public boolean exists(String container)
	{
		boolean exists = getContainerFile(container).exists();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 205 / 40) + container + Base64.copyValueOf("", -28 - -31) + exists);

		return exists;
	}

	public boolean exists(String container, String name)
	{
		return exists(joinPath(container, name));
	}

	public boolean doesStreamContainerExist(String streamName)
	{
		// Resolves against basePath rather than streamDir, so it can test any stream name, such as
		// a move target.
		return getBaseFile(streamName).exists();
	}

	public String getAbsolutePath(String container)
	{
		return getContainerFile(container).getAbsolutePath();
	}

	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String name)
	{
		// File.length returns 0 for a missing file, so an absent artifact and an empty one look
		// the same.
		return getContainerFile(name).length();
	}

	// ---------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------

	private final File getContainerFile(String container)
	{
		return new File(streamDir, container);
	}

	private final File getBaseFile(String streamName)
	{
		return new File(basePath, streamName);
	}

	private final String joinPath(String container, String name)
	{
		// A null or empty container yields the bare name, and a null name yields the container;
		// otherwise "seg" and "a.ts" become "seg", the interface separator, then "a.ts".
		if(container == null || "".equals(container))
			return name;
		if(name == null)
			return container;
		return container + IDvrFileSystem.separator + name;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-59 - -27, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}
