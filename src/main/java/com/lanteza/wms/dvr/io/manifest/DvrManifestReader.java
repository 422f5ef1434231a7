/*
 * Reads a stored stream's manifests in one call: loadManifestFromFileSystem parses the primary
 * manifest and, only if that succeeds, creates and initializes an internal manifest. The getters
 * return those results, and null before any successful load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Loads a stored DVR stream's manifest from its file system: the main manifest's settings, and the manifest
 * that the stream's entries are imported into.
 */
public class DvrManifestReader
{
	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	private DvrManifestHolder mainManifestInfo = null;
	private IDvrManifest manifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public boolean loadManifestFromFileSystem()
	{
		mainManifestInfo = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
		// A missing or unreadable primary manifest returns false and creates no new internal
		// manifest.
		if (mainManifestInfo == null)
			return false;

		DvrInternalManifest internalManifest = new DvrInternalManifest();
		internalManifest.initialize();
		manifest = internalManifest;
		return true;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
}
