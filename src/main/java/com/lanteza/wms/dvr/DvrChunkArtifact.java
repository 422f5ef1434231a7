/*
 * Names one stored DVR chunk file by container and artifact name with its size; getPath joins
 * container and artifact with the DVR file system separator.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String artifact = null;
	public String container = null;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		super();

		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString() 
	{
		return String.format(FileChunk.getChars(87, ""), container, artifact, size);

	}
}
