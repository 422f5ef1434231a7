/*
 * Checks that a DVR video chunk keeps its index, start, duration and bytes when it goes from an
 * origin DvrRawChunksHolder through serialize and deserialize into a fresh holder. It also checks
 * that a truncated byte array yields no chunks at all.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.httpstreamer.model.StreamingHost;

import org.junit.Test;

public class DvrRawChunksHolderTest
{
	@Test
	public void originChunksReachTheEdgeIntact() throws Exception
	{
		// the origin (HTTPStreamerAdapterDvrChunkStreamer.collectChunks) puts the stored chunks in a holder and
		// writes it; the edge (DvrStreamStoreBase.retrieveChunkFromRepeater) reads it back and takes its chunk
		DvrPacketHolder group = new DvrPacketHolder();
		for (int t = 0; t < 1000; t += 100)
			group.addHolder(new DvrPacketHolder(StreamingHost.packet(9, t, StreamingHost.avcFrame(t == 0, 300)), 9, 7, false, t, t * 90L));
		DvrChunk chunk = new DvrPacketConverter().createDvrVideoChunk(4000, 7, 1000, group);
		DvrRawChunksHolder origin = new DvrRawChunksHolder();
		// The block index 7 is given here and is read back from the edge block with getIndex.
		origin.addChunk(new DvrRawChunkBlock(9, 7, chunk));

		DvrRawChunksHolder edge = new DvrRawChunksHolder();
		edge.deserialize(origin.serialize());
		assertEquals(1, edge.getNumberChunks());
		DvrRawChunkBlock block = edge.getBlockList().get(0);
		assertEquals(7, block.getIndex());
		DvrChunk received = block.getChunk();
		assertEquals(4000, received.getDvrStart());
		assertEquals(1000, received.getDuration());
		assertArrayEquals(chunk.getBytes(), received.getBytes());

		// a response cut short gives no chunk rather than a chunk of the wrong bytes
		byte[] bytes = origin.serialize();
		DvrRawChunksHolder cut = new DvrRawChunksHolder();
		// Dropping only the last 10 bytes is enough to make the holder reject the whole chunk.
		cut.deserialize(java.util.Arrays.copyOf(bytes, bytes.length - 10));
		assertEquals(0, cut.getNumberChunks());
	}
}
