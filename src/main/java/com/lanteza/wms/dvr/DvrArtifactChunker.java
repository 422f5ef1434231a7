package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A base class for DvrArtifactChunkers to provide basic hour, minute, second (HHmmss)
 * chunking logic for building TS, FLV, and MP4 files.  This will generally
 * match how segmenters like the MPEGTS segmenter will chunk up the stream for 
 * encoders/packagers/streaming servers.
 *
 */
public class DvrArtifactChunker implements IDvrChunker {

	protected DvrStreamStoreBase streamStore = null;
	
	// default per-chunk artifact group duration (specified in seconds)
	private int chunkGroupDuration = 10*60; // 10 mins.
	
	/**
	 * Construct the chunk base for the given store.
	 * 
	 * @param store DvrStreamStoreBase
	 * @param chunkGroupDuration int
	 */
	public DvrArtifactChunker(DvrStreamStoreBase store, int chunkGroupDuration) {
		this.streamStore = store;
		this.chunkGroupDuration = chunkGroupDuration;
		
		if(chunkGroupDuration <= 5) {
			
			String message = String.format(com.lanteza.util.Base64.copyValueOf("",(int)82-8),chunkGroupDuration,10*3*5*4);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			// fall back to the default duration
			this.chunkGroupDuration = 10*60;
		}
               
	}
	
	@Override
	public String determineChunkGroupIdentifier(long timecode) {

		long secondsOfChunk = calculateChunkGroupTime(timecode);
		
		long h = secondsOfChunk / 3600; // hours
		long m = (secondsOfChunk % 3600) / 60; // and minutes
		long s = secondsOfChunk % 60;	// and seconds
		
		String identifier = String.format(FileChunk.getChars((int)(31*47),""), h, m,s);
		return identifier;
	}

	@Override
	public long calculateChunkGroupTime(long timecode) {
		// We store and manage in seconds
		long secondsOfChunk = timecode / 1000;
		// find the proper boundary
		secondsOfChunk = (secondsOfChunk / chunkGroupDuration) * chunkGroupDuration; 
		return secondsOfChunk;
	}

	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}
	
	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
