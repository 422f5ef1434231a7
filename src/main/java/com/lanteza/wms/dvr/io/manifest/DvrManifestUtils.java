/*
 * Names container manifest files by a fixed suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

public class DvrManifestUtils
{
	public static final String CONTAINER_MANIFEST_SUFFIX = ".manifest";

	/**
	 * The name of the manifest file that lists the entries of one chunk group container.
	 */
	public static String createContainerManifestName(String chunkGroupId)
	{
		// For chunk group "g12" this gives "g12.manifest".
		return chunkGroupId + CONTAINER_MANIFEST_SUFFIX;
	}
}
