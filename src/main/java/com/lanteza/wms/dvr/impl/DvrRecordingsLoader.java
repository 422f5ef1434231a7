/*
 * Works in two passes over the application's DVR storage. The first pass scans container names for
 * versioned forms of the manager's base stream name, collecting the names and their versions. The
 * second pass opens each match, reads its primary manifest and passes it to the version handler.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamVersionHandler;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds the stored versions of a DVR manager's stream in the application's storage folder and has the
 * manager's version handler load the archived stores it keeps.
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private IDvrStreamManager streamManager = null;

	public void init(IDvrStreamManager streamManager)
	{
		this.streamManager = streamManager;
	}

	public void loadArchivedRecordings()
	{
		IApplicationInstance appInstance = streamManager.getApplicationInstance();
		String contextStr = appInstance.getContextStr();
		// The application-level file system is built from the manager's file-system class and
		// storage directory; if none can be made, nothing is loaded.
		IDvrFileSystem appFileSystem = DvrFileSystemFactory.createInstance(appInstance, streamManager.getDvrFileSystemClass(), streamManager.getDvrStorageDir(), contextStr);
		if (appFileSystem == null)
			return;

		String streamBaseName = streamManager.getStreamBaseName();
		List<String> storedNames = new ArrayList<String>();
		// A TreeSet keeps the versions unique and ascending.
		SortedSet<Integer> versions = new TreeSet<Integer>();
		for (String containerName : appFileSystem.listContainers())
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(containerName);
			// A negative version or a different base name drops the container.
			if (version < 0 || !streamBaseName.equals(DvrStreamManagerUtils.parseVersionedStreamForBase(containerName)))
				continue;
			storedNames.add(containerName);
			versions.add(Integer.valueOf(version));
		}

		IDvrStreamVersionHandler versionHandler = streamManager.getStreamVersionHandler();
		// Handling starts only after the scan, so every call sees the full version set, not just
		// the versions found so far.
		for (String storedName : storedNames)
		{
			// Each store's file system is rooted at the context plus the separator plus the stored
			// name.
			IDvrFileSystem storeFileSystem = DvrFileSystemFactory.createInstance(appInstance, streamManager.getDvrFileSystemClass(), streamManager.getDvrStorageDir(), contextStr + IDvrFileSystem.separator + storedName);
			if (storeFileSystem == null)
				continue;
			DvrManifestHolder manifestHolder = new DvrPrimaryManifestParser(appInstance, storeFileSystem).retrieveManifest();
			// A store without a readable manifest is logged and skipped; the remaining stores
			// still load.
			if (manifestHolder == null)
			{
				WMSLoggerFactory.getLogger(DvrRecordingsLoader.class).warn("DvrRecordingsLoader.loadArchivedRecordings: no manifest: " + contextStr + "/" + storedName);
				continue;
			}
			versionHandler.handleArchivedStream(streamManager, streamBaseName, storedName, versions, manifestHolder);
		}
	}
}
