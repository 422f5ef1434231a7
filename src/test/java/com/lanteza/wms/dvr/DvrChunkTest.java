/*
 * Checks that two separately built DvrChunk objects with the same start, duration, bytes and null
 * encrypts are equal and hash alike, so a HashSet finds one through the other.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DvrChunkTest
{
	private static DvrChunk chunk()
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		chunk.setBytes(new byte[] {1, 2, 3});
		chunk.setEncrypts(null);
		return chunk;
	}

	@Test
	public void equalChunksFindEachOtherInAHashSet()
	{
		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		chunks.add(chunk());
		assertTrue(chunks.contains(chunk()));
	}
}
