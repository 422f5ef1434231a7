package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * DVR player adapter that keeps per-instance state (sequence counter, encryptor), so one
 * instance's bootstrap versions increase across calls.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	/**
	 * Passed as the first format argument of most log messages.
	 */
	private final static Object logTag = FileChunk.getChars(1463 / 247, "");

    public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
    
	// encrypts the chunk data when set
	private SanJoseEncryptor encryptor = null;
    // bootstrap info version for the manifest
    private int sequence = 0;
	
	public DvrPlayerAdapterSanJose()
	{
		super();
	}
	
    /**
     * Drops codec-config audio and video holders and converts every other holder into a block via
     * SanJoseUtilities.holderToRTMPBlock. The result is wrapped in a TS holder with the original
     * type, codec and timecode and passed to encryptAndAddHolder. The config holders made by
     * generateVideoConfigHolder and generateAudioConfigHolder are built with the codec-config flag
     * false, so they survive this filter and reach the chunk.
     */
    private final void convertAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
    {
    	// 8 = audio, 9 = video
    	if (holder.getType() == 8)
    	{
    		// Audio codec-config packets taken straight from the recording are skipped here; the
    		// chunk gets its audio config only from the generated holder.
    		if (holder.isCodecConfig())
    			return;
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			// A null conversion result means nothing is added and the chunk's counters stay
			// unchanged.
			if (block == null)
				return;
			SanJoseTSHolder newHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			// The chunk's data-size total is driven by the holder's data length rather than the
			// block length, so the original value is copied over.
			newHolder.setDataLen(holder.getDataLen());
			encryptAndAddHolder(chunk, newHolder);
    	}
    	else if (holder.getType() == 9)
    	{
    		// Same rule for video: a recorded AVC sequence header is skipped, and only the
    		// generated config holder gets through.
    		if (holder.isCodecConfig())
    			return;
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			SanJoseTSHolder newHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			newHolder.setDataLen(holder.getDataLen());
			if (holder.getType() == 9)
				newHolder.setKey(holder.isKey());
			encryptAndAddHolder(chunk, newHolder);
    	}
    	else
    	{
			// Types other than 8 and 9, such as the type-18 header, have no codec-config filter
			// and are always converted when a block comes back.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			SanJoseTSHolder newHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			newHolder.setDataLen(holder.getDataLen());
			encryptAndAddHolder(chunk, newHolder);
    	}
    }
    
	/**
	 * Encrypts the holder's byte range in place when an encryptor is set, then appends it. If
	 * encryptChunk returns null, the unencrypted bytes are kept and still added. A null holder is
	 * ignored.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder == null)
			return;
		if (encryptor != null)
		{
			byte[] block = holder.getBlock();
			int offset = holder.getOffset();
			int len = holder.getLen();
			byte[] encData = encryptor.encryptChunk(block, offset, len, true);
			if (encData != null)
			{
				// The encrypted bytes form a new array, so the offset resets to 0 and the length
				// becomes the encrypted length, which may differ from the plain length.
				holder.setBlock(encData);
				holder.setOffset(0);
				holder.setLen(encData.length);
			}
		}
		addHolderToChunk(chunk, holder);
	}
	
	/**
	 * Appends one holder's block range to the chunk and updates its counters. Audio holders
	 * increment the audio count. Video holders increment the video count and, when flagged key,
	 * the key count. Other types only add data. A null chunk means nothing happens.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk == null)
			return;
		byte[] block = holder.getBlock();
		
		switch (holder.getType())
		{
		case 8:
			chunk.incAudioCount();
			break;
		case 9:
			chunk.incVideoCount();
			if (holder.isKey())
				chunk.incVideoKeyCount();
			break;
		default:
			break;
		}
		// add to list of holders
		chunk.addBlock(block, holder.getOffset(), holder.getLen());
		// This accumulated data size is distinct from the block byte count; convertDvrChunks
		// writes chunk.getSize() into the header once all holders are added.
		chunk.incDataSize(holder.getDataLen());
	}
	
    /**
     * Returns the bootstrap box bytes for the request, or null when the base class yields no
     * entries or anything throws. Exceptions are logged with the store's context string.
     */
    public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrRequest)
    {
    	try
        {
        	List<DvrManifestEntry> entries = getPlaylistEntries(dvrStreamStore, dvrRequest);
        	if (entries == null || entries.isEmpty())
        		return null;

	        return buildAbst(appContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), dvrRequest);        	
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 85 + 82), logTag, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
        }
    	
    	return null;
    }
    
    /**
     * Serializes the bootstrap box: a header with a version counter and flags, current media time,
     * one server entry and one quality entry, then one segment run table and one fragment run
     * table. Every atom starts with a four-byte placeholder whose position is saved and later
     * patched by writeAtomSize. The result is null for empty entries, a null store, or any
     * exception.
     */
    private final byte[] buildAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest dvrRequest)
    {
		if (CollectionUtils.isEmpty(dvrEntries) || dvrStreamStore == null)
			return null;

		// The window size from the DVR properties serves both as the timescale written into the
		// box and as the numerator of the time scaling factor.
		SanJoseDvrPlaylistValues dvrValues = getPlaylistValues(appContext);

    	// Converts manifest timecodes into timescale units: windowSize 1000 gives a factor of 1.0,
    	// so a stop timecode of 60000 is written as 60000; windowSize 90000 gives 90.0, turning
    	// 60000 into 5400000.
    	double scaleAbst = 1.0 * dvrValues.windowSize / 1000.0;
    	int numFragments = dvrEntries.size();
		// The box is marked live only when the request is live and the store is still recording; a
		// finished recording is always written as non-live.
		boolean isLive = dvrRequest.isLiveRequest() && (dvrStreamStore != null ? dvrStreamStore.isRecording() : false);
		long startTci = -1;
		long endTci = -1;
	
    	SanJoseRandomAccessBuffer stream = null;
    	
    	try
    	{
	        String fragmentBitrate = streamName;
	        
	        String qualityEntryLocationVersion = Base64.copyValueOf("", 9 - -51);
	        String drmQualityEntryLocation = "";
	        String drmFragmentBaseUrl = "";
	        String drmFragmentUrlExtension = "";
	        String drmMultipleKeyError = "";
	        // One segment run entry of 8 bytes (first segment id and fragments per segment), hence
	        // qualityCount << 3 in the size sum.
	        int qualityCount = 1; // number of segment run entries
	        
	        // The last entry's stop timecode fixes currentMediaTime; the first entry is only
	        // logged.
	        DvrManifestEntry front = dvrEntries.get(0);
	        DvrManifestEntry back = dvrEntries.get(dvrEntries.size() - 1);
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 3 - 58), front));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1 + 126, ""), back));
			}

	        //////////////////////////////////////////////////
	        // Atom size computations
	        //////////////////////////////////////////////////

	        int abstSize = 0;
	        abstSize += 8; // atom size + atom name
	        abstSize += 4; // version + flags
	        abstSize += 4; // bootstrapInfoVersion
	        abstSize += 1; // profile + live + update flags
	        abstSize += 4; // timescale
	        abstSize += 8; // currentMediaTime
	        abstSize += 8; // smpteTimeCodeOffset
	        abstSize += SanJoseUtilities.getABSTStringLength(fragmentBitrate); // movieIdentifier
	        abstSize += 1; // serverEntryCount
	        abstSize += 1; // server entry
	        abstSize += 1; // qualityEntryCount
	        abstSize += SanJoseUtilities.getABSTStringLength(qualityEntryLocationVersion) + SanJoseUtilities.getABSTStringLength(drmQualityEntryLocation) + SanJoseUtilities.getABSTStringLength(drmFragmentBaseUrl);
	        abstSize += 1; // segmentRunTableCount
	        abstSize += 8; // atom size + atom name
	        abstSize += 4; // version + flags
	        abstSize += 1; // qualityEntryCount
	        abstSize += SanJoseUtilities.getABSTStringLength(drmFragmentUrlExtension);
	        abstSize += 4; // segmentRunEntryCount
	        abstSize += (qualityCount << 3); // segment run entries
	        abstSize += 1; // fragmentRunTableCount
	        abstSize += 8; // atom size + atom name
	        abstSize += 4; // version + flags
	        abstSize += 4; // timescale
	        abstSize += 1; // qualityEntryCount
	        abstSize += SanJoseUtilities.getABSTStringLength(drmMultipleKeyError);
	        abstSize += 4; // fragmentRunEntryCount
	        
			// Initial capacity: fixed fields plus 16 bytes per fragment run entry (4 id, 8 start,
			// 4 duration); 10 entries add 160 bytes.
			stream = new SanJoseRandomAccessBuffer(abstSize + (numFragments << 4));
	
	        byte[] buf4 = new byte[4];
	        byte[] buf8 = new byte[8];
	
	        //////////////////////////////////////////////////
	        // bootstrapInfoVersion
	        //////////////////////////////////////////////////
	
	        long pos_bootstrap_atom_length = stream.getFilePointer();
	        stream.write(buf4);
	        // Atom name
	        stream.write(Base64.copyValueOf("", 38 - -2).getBytes());
	        // Write version
	        BufferUtils.longToByteArray(1, buf4, 0, 1);
	        // One version byte followed by three flag bytes, the same layout used by both nested
	        // tables below.
	        stream.write(buf4, 0, 1);
	        // Write flag bits
	        BufferUtils.longToByteArray(0, buf4, 0, 3);
	        stream.write(buf4, 0, 3);
	        // Write sequence
	        BufferUtils.intToByteArray(sequence++, buf4, 0, 4);
	        stream.write(buf4);

	        //////////////////////////////////////////////////
	        // Profile, live and update flags
	        //////////////////////////////////////////////////

			int profile = 0;
	        boolean update = true;
			// Packs the profile into the top two bits, live into bit 5 and update into bit 0; live
			// gives 0 + 32 + 1 = 33, non-live gives 1.
			int flags = (profile << 6) + (isLive ? 1 << 5 : 0) + (update ? 1 : 0);
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(31 - 56, ""), profile, isLive, update, flags));
			}
	        BufferUtils.intToByteArray(flags, buf4, 0, 1);
	        stream.write(buf4, 0, 1);

	        //////////////////////////////////////////////////
	        // currentMediaTime
	        //////////////////////////////////////////////////

	        BufferUtils.longToByteArray(dvrValues.windowSize, buf8, 0, 4);  // timescale
	        // Only four bytes of the eight-byte buffer are written, giving a 32-bit timescale.
	        stream.write(buf8, 0, 4);
			// Rounded after scaling, so fractional results from a non-integer factor are lost to
			// the nearest unit.
			long currentMediaTime = Math.round(scaleAbst * back.getStopTimecode());
	        BufferUtils.longToByteArray(currentMediaTime, buf8, 0, 8);  // currentMediaTime
	        stream.write(buf8);
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(21 - 5, ""), currentMediaTime));
			}
	        BufferUtils.longToByteArray(0L, buf8, 0, 8);  // smpteTimeCodeOffset
	        stream.write(buf8);

	        // movieIdentifier
	        stream.write(streamName.getBytes());
	        // Each string field is written as raw bytes followed by a zero terminator, matching
	        // how getABSTStringLength is summed in the size estimate.
	        stream.write(0);

	        // serverEntryCount + Entries
	        stream.write(1);
	        // A single server entry with an empty string: just its terminator.
	        stream.write(0);

	        // qualityEntryCount + Entries
	        stream.write(1);
	        // One quality entry whose text is a fixed string; the two DRM strings that follow are
	        // empty and contribute only terminators.
	        stream.write(qualityEntryLocationVersion.getBytes());
	        stream.write(0);

	        // drmData
	        stream.write(drmQualityEntryLocation.getBytes());
	        stream.write(0);

	        // metaData
	        stream.write(drmFragmentBaseUrl.getBytes());
	        stream.write(0);

	        // segmentRunTableCount
	        stream.write(1);

	        //////////////////////////////////////////////////
	        // Segment run table.
	        //////////////////////////////////////////////////

	        long pos_frag_run_table_atom_length = stream.getFilePointer();
	        // Placeholder for the segment run table length, patched once its entries are written.
	        stream.write(buf4);
	        // atom name
	        stream.write(FileChunk.getChars(17 - 39, "").getBytes());
	        // version + flags
	        BufferUtils.longToByteArray(1, buf4, 0, 1);
	        stream.write(buf4, 0, 1);
	        // The table's three flag bytes carry the update flag in their low bit.
	        BufferUtils.longToByteArray(update ? 1 : 0, buf4, 0, 3);
	        stream.write(buf4, 0, 3);
	        // qualityEntryCount
	        stream.write(1);
			// qualitySegmentUrlModifiers
	        stream.write(drmFragmentUrlExtension.getBytes());
	        stream.write(0);
			// segmentRunEntryCount
			BufferUtils.longToByteArray(qualityCount, buf4, 0, 4);
	        stream.write(buf4);

	        // Each segment run entry
	        for (int q = 0; q < qualityCount; q++)
	        {
				// The current running segment ID.
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(59 - 14, ""), q, q + 1, numFragments));
				}
	            // With qualityCount 1 this writes a single entry (1, numFragments): segment 1
	            // holds all manifest entries, counted before any merging.
	            BufferUtils.longToByteArray((q + 1), buf4, 0, 4);
	            stream.write(buf4);
	            // fragments per segment
	            BufferUtils.longToByteArray(numFragments, buf4, 0, 4);
	            stream.write(buf4);
	        }
	        // Update atom size
	        stream.writeAtomSize(pos_frag_run_table_atom_length);

	        // Fragment run table box.
	        stream.write(1);
	        long pos_frag_table_atom_length = stream.getFilePointer();
	        stream.write(buf4);
	        stream.write(FileChunk.getChars(-11 - 46, "").getBytes());
	        BufferUtils.longToByteArray(1, buf4, 0, 1);
	        stream.write(buf4, 0, 1);
	        BufferUtils.longToByteArray(update ? 1 : 0, buf4, 0, 3);
	        stream.write(buf4, 0, 3);
	        
	        // The fragment table repeats the window size as its own timescale, so fragment times
	        // below use the same factor as currentMediaTime.
	        BufferUtils.intToByteArray(dvrValues.windowSize, buf4, 0, 4);
	        stream.write(buf4); // timescale
	        
	        stream.write(1); // qualityEntryCount
	        stream.write(drmMultipleKeyError.getBytes());
	        stream.write(0);
	        
	        // Write the number of fragment run entries
			FragmentEntries fragments = buildFragmentEntries(dvrEntries, dvrValues.maxEntries);
			BufferUtils.longToByteArray(fragments.entries.size(), buf4, 0, 4);
	        stream.write(buf4);

	        // Write each fragment run entry: id, start timecode and duration
	        for (FragmentEntry fragment : fragments.entries)
	        {
	            // Each fragment entry is 16 bytes: 4-byte id, 8-byte scaled start, 4-byte scaled
	            // duration.
	            BufferUtils.longToByteArray(fragment.id, buf4, 0, 4);
	            stream.write(buf4);
	            
	        	long startTimecode = Math.round(scaleAbst * fragment.startTime);
	        	// The scaled duration is narrowed to int after rounding; it must fit in 32 bits
	        	// for the field.
	        	int duration = (int)Math.round(scaleAbst * fragment.duration);
	        	
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", -48 - 46), fragment.id, fragment.startTime, startTimecode, fragment.duration, duration));
				}
	            BufferUtils.longToByteArray(startTimecode, buf8, 0, 8);
	            stream.write(buf8);
	            
	            BufferUtils.intToByteArray(duration, buf4, 0, 4);
	            stream.write(buf4);
	        }
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 49 + 87), fragments.totalDuration));
			}
	        
	        // Update atom size
	        stream.writeAtomSize(pos_frag_table_atom_length);

	        //////////////////////////////////////////////////
	        // Update ABST atom size.
	        //////////////////////////////////////////////////
	        
	        stream.writeAtomSize(pos_bootstrap_atom_length);
	        // The buffer is closed before its bytes are read out below.
	        stream.close();
    	}
    	catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 49 - 32), logTag, streamName), e);
            e.printStackTrace();
            return null;
        }

    	// The caller receives the buffer's bytes as a new array from toArray.
    	if (stream != null)
    	{
    		ABSTData abstData = new ABSTData();
    		abstData.data = stream.toArray();
    		abstData.firstTime = startTci;
    		abstData.lastTime = endTci;
        	return stream.toArray();
    	}
    	
    	return null;
    }
    
    // merges consecutive entries whose durations differ by no more than maxEntries
	private final FragmentEntries buildFragmentEntries(List<DvrManifestEntry> dvrEntries, int maxEntries)
	{
		FragmentEntries fragments = new FragmentEntries();
		
        long duration = -1;
        long totalDuration = 0;
        for (DvrManifestEntry dvrEntry : dvrEntries)
        {
        	long entryDuration = dvrEntry.getDuration();
            totalDuration += entryDuration;
            // The first entry (duration still -1) is always emitted, so a non-empty list yields at
            // least one fragment entry.
            if (duration != -1)
            {
            	// Comparison is against the last emitted duration, not the previous entry: 4000,
            	// 4015, 4030 with tolerance 20 emits 4000 and 4030.
            	if (Math.abs(entryDuration - duration) <= maxEntries)
            		continue;
            }
            FragmentEntry fragment = new FragmentEntry(dvrEntry.getIndex(), dvrEntry.getStartTimecode(), entryDuration);
            fragments.entries.add(fragment);
            duration = entryDuration;
		}
		fragments.totalDuration = totalDuration;
		
		return fragments;
	}
	
	/**
	 * Builds one non-cacheable fragment chunk from a video and/or an audio DVR chunk. Each side
	 * counts only when both its manifest entry and its chunk are present, and the result is null
	 * when neither is. Start, stop and index come from the video entry when present, else from the
	 * audio entry. Blocks are appended in a fixed order: header, video config, audio config, video
	 * data, audio data.
	 */
	@Override
	public Object convertDvrChunks
	(
		IHTTPStreamerApplicationContext appContext,
		DvrManifestEntry videoDvrManifestEntry,
		DvrChunk videoDvrChunk,
		DvrManifestEntry audioDvrManifestEntry,
		DvrChunk audioDvrChunk
	)
	{
		boolean hasVideo = (videoDvrManifestEntry != null && videoDvrChunk != null);
		boolean hasAudio = (audioDvrManifestEntry != null && audioDvrChunk != null);
		
		if (!hasAudio && !hasVideo)
			return null;
		
		// Stream mode stays fixed at 1 for every chunk built here.
		int streamMode = 1;
        
        long startTci = 0;
        long endTci = 0;
        int index = 0;
        
		if (hasVideo)
		{
			startTci = videoDvrManifestEntry.getStartTimecode();
			endTci = videoDvrManifestEntry.getStopTimecode();
			index = videoDvrManifestEntry.getIndex();
		}
		else if (hasAudio)
		{
			startTci = audioDvrManifestEntry.getStartTimecode();
			endTci = audioDvrManifestEntry.getStopTimecode();
			index = audioDvrManifestEntry.getIndex();
		}
		
		LiveStreamPacketizerSanJoseChunk newChunk = new LiveStreamPacketizerSanJoseChunk(index);
		
		newChunk.setStartTimecode(startTci);
		// DVR fragments are built on demand per request and marked not cacheable.
		newChunk.setCacheable(false);
		
		// security
        newChunk.setEncUrl(null);
		newChunk.setEncRepeaterBytes(null);
		
		// initialize basic sizes/values
        newChunk.setStreamMode(streamMode);
        // Duration is the entry's stop minus start timecode in manifest units.
        newChunk.setDuration(endTci - startTci);

        // set codec information
		if (audioDvrChunk != null)
			newChunk.setCodecInfoAudio(audioDvrChunk.getMediaInfoAudio());
		if (videoDvrChunk != null)
			newChunk.setCodecInfoVideo(videoDvrChunk.getMediaInfoVideo());
		
		// add a header block whose first 4 bytes are later filled with the chunk size
		byte[] endSpaceOffset = new byte[8];
		byte[] data = Base64.copyValueOf("", 46 + 126).getBytes();
		System.arraycopy(data, 0, endSpaceOffset, 4, 4);
        // The header is a type-18 holder added first, so it becomes block 0, which the final size
        // update relies on. It passes through encryption like every other holder.
        encryptAndAddHolder(newChunk, new SanJoseTSHolder(18, -1, endSpaceOffset, 0, endSpaceOffset.length, startTci));

        DvrChunkToAMFPacketParser converter = new DvrChunkToAMFPacketParser();
		    
        // Starts as an empty list so a missing side skips cleanly; the converter's result may be
        // null, hence the null checks below.
        List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
        if (videoDvrChunk != null)
        {
        	// list will contain all video packets for this fragment
        	videoPackets = converter.createAMFPacketsFromAVChunk(videoDvrChunk);
        }
        
        List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
        if (audioDvrChunk != null)
        {
            // list will contain all audio packets for this fragment
        	audioPackets = converter.createAMFPacketsFromAVChunk(audioDvrChunk);
        }

        // Write video codec config        
        SanJosePacketHolder codecConfigHolder = null;
        if (videoPackets != null && !videoPackets.isEmpty())
        {
        	// The first video packet is used as the source of the AVC configuration; null comes
        	// back unless it carries decoded codec info.
        	codecConfigHolder = generateVideoConfigHolder(startTci, videoPackets.get(0));
            if (codecConfigHolder != null)
                convertAndAddHolder(newChunk, codecConfigHolder);
        }
        
        // Write audio codec config
        if (audioPackets != null && !audioPackets.isEmpty())
        {
        	// The same rule for audio, keyed to the first audio packet and AAC.
        	codecConfigHolder = generateAudioConfigHolder(startTci, audioPackets.get(0));
            if (codecConfigHolder != null)
                convertAndAddHolder(newChunk, codecConfigHolder);
        }
           
        // Write video data packets
        if (videoPackets != null && !videoPackets.isEmpty())
        {
            // Starts at index 1 because packet 0 was already consumed as the config source,
            // whether or not a config holder came back.
            for (int i = 1; i < videoPackets.size(); i++)
            {
            	SanJosePacketHolder holder = createPacketHolder(videoPackets.get(i));
        		convertAndAddHolder(newChunk, holder);
            }
        }
        
        // Write audio data packets
        if (audioPackets != null && !audioPackets.isEmpty())
        {
            // Audio data follows all video data within the chunk instead of being interleaved by
            // timecode.
            for (int i = 1; i < audioPackets.size(); i++)
            {
            	SanJosePacketHolder holder = createPacketHolder(audioPackets.get(i));
        		convertAndAddHolder(newChunk, holder);
            }
        }

        // update the length
		LiveStreamingSanJoseBlock currBlock = newChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(newChunk.getSize(), currBlock.getBuffer(), currBlock.getOffset(), 4);
		
		return newChunk;
	}
	
    /**
     * Rebuilds an AVC sequence-header packet from the codec config that createPacketHolder decoded
     * out of the given packet. Null is returned unless the codec is 7 and codec info with a config
     * array exists. The new holder is flagged not codec-config so convertAndAddHolder keeps it.
     */
    protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoCodecConfigPkt)
    {
    	SanJosePacketHolder holder = null;
    	SanJosePacketHolder layerPacket = createPacketHolder(videoCodecConfigPkt);
    	// 7 = AVC
        if (layerPacket.getCodec() != 7)
        	return holder;
        
        MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)layerPacket.getCodecInfo();
        if (codecInfoVideo == null)
        	return holder;

        byte[] codecConfig = codecInfoVideo.getCodecConfig();
        if (codecConfig == null)
        	return holder;
        
        // Five header bytes precede the config: frame/codec byte, packet type, and three
        // composition-time bytes left at zero.
        byte[] flvBlock = new byte[codecConfig.length + 5];
        flvBlock[0] = 23; // key frame + AVC
        flvBlock[1] = 0; // AVC sequence header

        System.arraycopy(codecConfig, 0, flvBlock, 5, codecConfig.length);
        
        AMFPacket packet = new AMFPacket(9, 0, flvBlock.length);
        packet.setAbsTimecode(timecode);
        packet.addData(flvBlock, 0, flvBlock.length);
        
        holder = new SanJosePacketHolder(packet, 9, 7, false, timecode);
        
        return holder;
    }
    
    /**
     * Rebuilds an AAC sequence-header packet from the decoded config of the given packet, using a
     * two-byte audio tag header. Null is returned unless the codec is 10 and the config is
     * present. The holder is marked not codec-config so it is not filtered out.
     */
    protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioCodecConfigPkt)
    {
    	SanJosePacketHolder holder = null;
    	SanJosePacketHolder frame = createPacketHolder(audioCodecConfigPkt);
    	
    	// 10 = AAC
    	if (frame.getCodec() != 10)
        	return holder;
        
        MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio)frame.getCodecInfo();
        if (codecInfoAudio == null)
        	return holder;

        byte[] codecConfig = codecInfoAudio.getCodecConfig();
        if (codecConfig == null)
        	return holder;

        byte[] aacConfigBlock = new byte[codecConfig.length + 2];
        // -81 is the signed byte form of 0xAF, the packed sound format, rate, size and channel
        // nibbles.
        aacConfigBlock[0] = -81; // AAC, 44 kHz, 16 bit, stereo
        aacConfigBlock[1] = 0; // AAC sequence header

        System.arraycopy(codecConfig, 0, aacConfigBlock, 2, codecConfig.length);

        AMFPacket packet = new AMFPacket(8, 0, aacConfigBlock.length);
        packet.setAbsTimecode(timecode);
        packet.addData(aacConfigBlock, 0, aacConfigBlock.length);
        
        holder = new SanJosePacketHolder(packet, 8, 10, false, timecode);
        
        return holder;
    }

	/**
	 * Wraps an AMF packet in a packet holder with its timecode, type, codec, key flag and
	 * codec-config flag, all read from the FLV tag header via FLVUtils. For codec-config packets
	 * it also decodes the config into codec info: AVC for video, AAC for audio. Generating config
	 * holders depends on this.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket amfPacket)
	{
		long timecode = amfPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(amfPacket);
		int type = amfPacket.getType();
		// Types other than 8 and 9 keep codec 0.
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(amfPacket);
		else
		if (type == 9)
			codec = FLVUtils.getVideoCodec(amfPacket);
		SanJosePacketHolder amfHolder = new SanJosePacketHolder(amfPacket, type, codec, isCodecConfig, timecode);
		amfHolder.setKey(isKey);
	
		// grab codec config from codec config packets
		if (isCodecConfig)
		{
			if (type == 9)
			{
				// get the avc codec config
				H264CodecConfigInfo h264CCI = null;
	            // The AVC configuration starts after the five-byte video tag header, so a packet
	            // of five bytes or fewer has nothing to decode.
	            if (amfPacket.getSize() > 5)
	            	h264CCI = H264Utils.decodeAVCC(amfPacket.getData(), 5);
	
	            if (h264CCI != null)
				{
					// copy the codec config out of the packet data
					byte[] configData = new byte[amfPacket.getSize() - 5];
					System.arraycopy(amfPacket.getData(), 5, configData, 0, configData.length);
					
					// initialize the new MediaInfo buffers
					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
					codecInfoVideo.setCodecId(7);
					codecInfoVideo.setVideoLevel(h264CCI.levelIDC);
					codecInfoVideo.setVideoProfile(h264CCI.profileIDC);
					codecInfoVideo.setVideoWidth(h264CCI.width);
					codecInfoVideo.setVideoHeight(h264CCI.height);
					codecInfoVideo.setDisplayWidth(h264CCI.displayWidth);
					codecInfoVideo.setDisplayHeight(h264CCI.displayHeight);
					codecInfoVideo.setFrameRate(h264CCI.frameRate);
					codecInfoVideo.setCodecConfig(configData);
					amfHolder.setCodecInfo(codecInfoVideo);
				}
			}
			else if (type == 8)
			{
		        if (codec == 10)
		        {
		            AACFrame aacfrm = null;
		            // Needs the two-byte audio tag header plus at least two bytes of AAC
		            // AudioSpecificConfig.
		            if (amfPacket.getSize() >= 4)
		            {
		                aacfrm = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
		            }
	
		            if (aacfrm != null)
		            {
		                // copy the codec config out of the packet data
		                byte[] configData = new byte[amfPacket.getSize() - 2];
		                System.arraycopy(amfPacket.getData(), 2, configData, 0, configData.length);
		
		                MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
		                codecInfoAudio.setCodecId(10);
		                codecInfoAudio.setAudioObjectType(aacfrm.getProfileObjectType());
		                codecInfoAudio.setAudioSamplesPerFrame(aacfrm.getSampleCount());
		                codecInfoAudio.setAudioChannels(aacfrm.getChannels());
		                codecInfoAudio.setAudioSampleFrequency(aacfrm.getSampleRate());
		                codecInfoAudio.setCodecConfig(configData);
						amfHolder.setCodecInfo(codecInfoAudio);
		            }
		        }
		        else if (codec == 2 && amfPacket.getSize() >= 5)
		        {
	                byte[] mp3tagDat = new byte[4];
	                MP3HeaderData hdr = new MP3HeaderData();
	                System.arraycopy(amfPacket.getData(), 1, mp3tagDat, 0, 4);
	                int headerData = MP3BufferedDecoder.syncHeader((byte)0, mp3tagDat, hdr);
	
	                // syncHeader returns 0 when the four bytes do not form a valid frame header;
	                // nothing is decoded in that case.
	                if (headerData != 0)
	                {
	                    MP3BufferedDecoder.decodeHeader(headerData, 0, hdr);
	
	                    int numChannels = 2;
	                    // Mode 3 maps to one channel; modes 0 to 2, and any other value, keep the
	                    // default of two.
	                    switch (hdr.h_mode)
	                    {
	                    case 0:
	                        numChannels = 2;
	                        break; // stereo
	                    case 1:
	                        numChannels = 2;
	                        break; // joint
	                    case 2:
	                        numChannels = 2;
	                        break; // dual
	                    case 3:
	                        numChannels = 1;
	                        break; // mono
	                    default:
	                        break;
	                    }
	
	                    MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	                    codecInfoAudio.setCodecId(2);
	                    codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
	                    codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
	                    codecInfoAudio.setAudioChannels(numChannels);
	                    codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
	                }
		        }
			}
		}
		
        return amfHolder;
	}

	/**
	 * Resolves the manifest entries for one stream, looks up the codec and metadata entries in
	 * effect at the first entry's start timecode, and delegates to the manifest builder. A null
	 * store, no entries or any exception gives null; the empty case also logs a warning.
	 */
	@Override
	public String getPlaylistF4M(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest)
	{
		if (dvrStore == null)
			return null;
		
		try
        {
        	List<DvrManifestEntry> entries = getPlaylistEntries(dvrStore, dvrRequest);
        	if (entries == null || entries.isEmpty())
        	{
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(61 * 37, ""), logTag, dvrStore.getContextStr()));
        		return null;
        	}
        		
			long timecode = entries.get(0).getStartTimecode();
			IDvrManifest streamDvrManifest = dvrStore.getManifest();
			DvrManifestCodecEntry mediaInfoEntry = null;
			
			DvrManifestEntry manifestEntry = streamDvrManifest.getCodecEntryForTime(timecode);
			// The lookups return base-type entries; only matching subclasses are used, and
			// anything else leaves the value null so the builder skips that information.
			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				mediaInfoEntry = (DvrManifestCodecEntry)manifestEntry;
			
			DvrManifestOnMetadataEntry metaDataEntry = null;
        
			DvrManifestEntry metaManifestEntry = streamDvrManifest.getMetadataEntryForTime(timecode);
			if (metaManifestEntry != null && metaManifestEntry instanceof DvrManifestOnMetadataEntry)
				metaDataEntry = (DvrManifestOnMetadataEntry)metaManifestEntry;
        
			String xmlF4M = getPlaylistF4M(context, dvrStore, dvrStore.getStreamName(), entries, mediaInfoEntry, metaDataEntry, dvrRequest);
			
			if (super.debug)
			{
				System.out.println(FileChunk.getChars(51 * 33, "") + xmlF4M);
			}
   	
			return xmlF4M;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 82 - 50), logTag, dvrStore.getContextStr()), e);
            e.printStackTrace();
        }
		
        return null;
	}

	/**
	 * Builds an AMF packet whose data buffer is a fresh copy of the entry's bytes, so later
	 * changes to either array do not affect the other. Null or empty data leaves the packet
	 * without a data buffer set.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry dvrManifestEntry)
	{
    	AMFPacket packet = new AMFPacket();
    	byte[] data = dvrManifestEntry.getData();
    	if (data != null)
    	{
    		int size = data.length;
    		if (size > 0)
    		{
    			byte[] buffer = new byte[size];
    			System.arraycopy(data, 0, buffer, 0, size);
    			packet.setDataBuffer(buffer);
    		}
    	}
    	return packet;
	}
	
    /**
     * Turns a metadata entry into a type-18 block and records the payload window inside it: it
     * starts at byte 11 and excludes the last 4 bytes. A 115-byte block gives offset 11 and size
     * 100. A null entry gives null.
     */
    private final MetaBlockHolder buildMetaBlock(DvrManifestOnMetadataEntry dvrManifestEntry, long timecode)
    {
    	MetaBlockHolder holder = new MetaBlockHolder();

    	if (dvrManifestEntry == null)
    		return null;
    	
    	AMFPacket packet = createAMFPacketFromMetadataRecord(dvrManifestEntry);
        if (packet == null)
        	return null;

        holder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 18, -1, false, timecode));
        holder.boffset = 11;
        holder.bsize = holder.block.length - 15;
        int index = 0;
        
        if (holder.block[holder.boffset + index] == 0)
        	index++;

        return holder;
    }

	/**
	 * Parses the payload window as an AMF data list and reads width and height from its second
	 * element. That element is either an object (type 3) or a mixed array (type 8), each read with
	 * its own key. Parse failures, fewer than two elements or other types leave both at 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlock)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);
		if (metaBlock == null || metaBlock.block == null)
			return dim;
		AMFDataList dataList = null;
		try
		{
			dataList = new AMFDataList(metaBlock.block, metaBlock.boffset, metaBlock.bsize);
		}
		catch (Exception e)
		{
		}
		if (dataList != null && dataList.size() >= 2)
		{
			int type = dataList.getType(1);
			
			// 3 = AMF object, 8 = AMF mixed array
			if (type == 3)
			{
				AMFDataObj amfdata = (AMFDataObj)dataList.get(1);
				dim.width = amfdata.getInt(FileChunk.getChars(3 + 39, ""));
				dim.height = amfdata.getInt(Base64.copyValueOf("", 845 / 233));
			}
			else if (type == 8)
			{
				AMFDataMixedArray amfdata = (AMFDataMixedArray)dataList.get(1);
				dim.width = amfdata.getInt(FileChunk.getChars(243 / 38, ""));
				dim.height = amfdata.getInt(Base64.copyValueOf("", 33 * 55));
			}
		}
		return dim;
	}
	
	/**
	 * Assembles the single-bitrate manifest text for one stream. Times, video dimensions (from the
	 * codec entry, else from metadata) and base64 metadata are gathered first. Lines are then
	 * appended from fixed strings in a fixed order. Null comes back for empty entries or any
	 * exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry mediaInfoEntry, DvrManifestOnMetadataEntry metaDataEntry, DvrPlaylistRequest dvrRequest)
	{
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;
		
		SanJoseDvrPlaylistValues dvrValues = getPlaylistValues(appContext);
		
		try
		{
	        long timeOffset = 0;
	        long duration = 0;
	        int realTimeMargin = 125000;
	        // Live means the store is recording and the request is live; it chooses between the
	        // prefix and suffix as the base-URL postfix and between the storage-window line and
	        // the duration line below.
	        boolean isLive = dvrStreamStore.isRecording() && dvrRequest.isLiveRequest();
	        String baseUrlPostfix = isLive ? dvrValues.prefix : dvrValues.suffix;
	        if (dvrRequest != null)
	        	timeOffset = dvrRequest.getPlaylistStart(); 
	        
	        String qualityEntry = Base64.copyValueOf("", 126 + 93);
	        
	        // evaluate times (start, stop, duration)
	        long startEpoch = 0;
	        long stopEpoch = 0;
	        int duration2 = 0;
			int dvrEntrySize = dvrEntries.size();
			// With a single entry, start, stop and duration all stay 0. Dividing by 1000
			// truncates: start 5000 and stop 65500 give 5 and 65, so duration2 is 60.
			if (dvrEntrySize > 1)
			{
		        DvrManifestEntry frontEntry = dvrEntries.get(0);
		        startEpoch = frontEntry.getStartTimecode() / 1000L;
		        
		        DvrManifestEntry backEntry = dvrEntries.get(dvrEntrySize - 1);
				stopEpoch = backEntry.getStopTimecode() / 1000L;
				
		        duration2 = (int)(stopEpoch - startEpoch);
		        
				if (super.debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 49 * 49), frontEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", -64 - 3), backEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(37 * 29, ""), startEpoch, stopEpoch, duration2));
				}
			}
	
	        StringBuffer xml = new StringBuffer();
	        DimensionHolder vjDim = new DimensionHolder(0, 0);
	        String vjAudioEnc = "";
	        
	        // extract video information
	        if (mediaInfoEntry != null)
	        {
	            MediaCodecInfoVideo videoInfo = mediaInfoEntry.getVideoCodec();
	            if (videoInfo != null && videoInfo.isVideo())
	            {
	                vjDim.width = videoInfo.getVideoWidth();
	                vjDim.height = videoInfo.getVideoHeight();
	            }
	        }
	        
	        // build the onMetaData block
	        MetaBlockHolder metaBlockHolder = buildMetaBlock(metaDataEntry, timeOffset);
	        
	        // Metadata dimensions are consulted only when the codec entry gave a non-positive
	        // width or height; they replace both values together.
	        if ((vjDim.height <= 0 || vjDim.width <= 0) && hasMetaBlock(metaBlockHolder))
	        {
	            // try to get the video dimensions from the onMetaData packet
	        	vjDim = readDimensions(metaBlockHolder);
	        }
	        
	        String metaData = null;
	        if (hasMetaBlock(metaBlockHolder))
	        {
	        	// The payload window, not the whole block, is base64-encoded with option flag 8.
	        	metaData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
	        }
	        
	        //////////////////////////////////////////////////////////////////////////
	        xml.append(Base64.copyValueOf("", 890 / 132));
	        xml.append(Base64.copyValueOf("", 37 * 59) + dvrValues.folder + FileChunk.getChars(23 * 25, "") + "\n");
	
	        //////////////////////////////////////////////////////////////////////////
	        
	        if (streamName != null)
	        {
	            xml.append(Base64.copyValueOf("", 29 * 51) + plainText(streamName) + FileChunk.getChars(28 - -38, "") + "\n");
	        }

	        if (vjDim.width > 0 && vjDim.height > 0)
	        {
	            xml.append(FileChunk.getChars(2 - -26, "") + vjDim.width + Base64.copyValueOf("", -65 - 3) + "\n");
	            xml.append(FileChunk.getChars(-27 - -1, "") + vjDim.height + FileChunk.getChars(29 * 27, "") + "\n");
	        }
	
	        //////////////////////////////////////////////////////////////////////////
	        
	        xml.append(Base64.copyValueOf("", 41 * 21) + dvrValues.directory + FileChunk.getChars(48 + 118, "") + "\n");
	        xml.append(Base64.copyValueOf("", 69 + 54) + baseUrlPostfix + FileChunk.getChars(531 / 102, "") + "\n");
	        xml.append(Base64.copyValueOf("", 44 + 68) + dvrValues.extension + FileChunk.getChars(-3 - -10, "") + "\n");
	        
	        String fragmentDuration = Base64.copyValueOf("", 13 - -39);
	        // Unless the configured folder equals a fixed string, the line is formatted from the
	        // DVR manager's storage window in seconds; a non-positive window is written as -1.
	        if (!FileChunk.getChars(402 / 58, "").equals(dvrValues.folder))
	        {
		        int val = 0;
		        if (dvrStreamStore != null)
		        	val = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
		        	
		        if (val <= 0)
		        	val = -1;
	        	fragmentDuration = String.format(FileChunk.getChars(96 + 49, ""), val);
	        }

	        if (isLive)
	        	xml.append("\t" + fragmentDuration + "\n");
	        else
	        	xml.append(Base64.copyValueOf("", 290 / 65) + duration2 + FileChunk.getChars(194 / 40, "") + "\n");
	        
	        
			/////////////////////////////////////////////////////////////////////////
	        
	        realTimeMargin = 125000;
	        String speedAndResolution = "";
	        
	        // The resolution text is added only when both dimensions are positive.
	        if (vjDim.width > 0 && vjDim.height > 0)
	        	speedAndResolution = Base64.copyValueOf("", 11 * 39) + vjDim.width + FileChunk.getChars(3 + 25, "") + vjDim.height + FileChunk.getChars(101 + 41, "");
	            
	        xml.append(Base64.copyValueOf("", 35 + 20) + speedAndResolution + vjAudioEnc + Base64.copyValueOf("", 93 + 11) + fillTemplateOffset(Base64.copyValueOf("", 43 * 29), realTimeMargin) + Base64.copyValueOf("", 39 * 5) + "\n");
	        
	        //////////////////////////////////////////////////////////////////////////
	        
	        if (metaData != null)
	        	xml.append(FileChunk.getChars(60 - -13, "") + metaData + FileChunk.getChars(96 + 115, "") + "\n");
	
	        xml.append(Base64.copyValueOf("", 27 + 102));
	        xml.append(Base64.copyValueOf("", 15 * 41) + qualityEntry + Base64.copyValueOf("", 15 * 23) + fillTemplateRange(FileChunk.getChars(521 / 89, ""), startEpoch, realTimeMargin) + FileChunk.getChars(113 - 1, "") + "\n");
	        xml.append(Base64.copyValueOf("", 405 / 70));
	        
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(23 * 51, ""), xml.toString()));
			}

	        return xml.toString();
		}
		catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(27 * 17, ""), logTag, streamName), e);
            e.printStackTrace();
        }
        
        return null;
	}
	
	/**
	 * Builds a new values object from the DVR properties on every call instead of caching one.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		return new SanJoseDvrPlaylistValues(dvrProperties);
	}
	
	/**
	 * Substitutes realTimeMargin for one marker in the template and deletes a second marker,
	 * returning the new string.
	 */
	private final String fillTemplateRange(String strTemplate, long duration, long realTimeMargin)
	{
		String outStr = strTemplate.replace(FileChunk.getChars(26 - 62, ""), "" + realTimeMargin);
		outStr = outStr.replace(FileChunk.getChars(35 * 25, ""), "");
		return outStr;
	}
	
	/**
	 * Same substitution as fillTemplateRange but with its own pair of markers.
	 */
	private final String fillTemplateOffset(String strTemplate, long realTimeMargin)
	{
		String outStr = strTemplate.replace(FileChunk.getChars(-54 + 62, ""), "" + realTimeMargin);
		outStr = outStr.replace(FileChunk.getChars(39 * 3, ""), "");
		return outStr;
	}
	
	/**
	 * Returns the input unchanged; stream names and paths are inserted into the XML as given.
	 */
	private final String plainText(String inputStr)
	{
		return inputStr;
	}
	
	/**
	 * Builds the multi-bitrate manifest by walking the index's stream names, matched by position
	 * with its bitrates list. For each name the versioned DVR store is resolved, and its entries,
	 * dimensions, metadata, duration and bandwidth feed one stream block in streamList. The header
	 * and shared lines are written afterwards, using the largest dimensions, the smallest duration
	 * and the smallest storage window seen. Any missing store, empty entry list or exception makes
	 * the whole result null.
	 */
	@Override
	public String getMultibitratePlaylistF4M
    (
    	IHTTPStreamerApplicationContext appContext,
        String streamName,
        IApplicationInstance appInstance,
        DvrSessionInfo dvrSessionInfo,
        String vsFilePath,
        IHTTPStreamerSanJoseIndex dvrIndex,
        DvrPlaylistRequest dvrRequest
    )
	{
        long timeOffset = 0;
        String baseUrlPostfix = "";

        // isLive stays false here, so the suffix is always the base-URL postfix and the duration
        // line is always the one written.
        boolean isLive = false;
        
        if (dvrRequest != null)
            timeOffset = dvrRequest.getPlaylistStart();

        SanJoseDvrPlaylistValues dvrValues = getPlaylistValues(appContext);
        
        baseUrlPostfix = isLive ? dvrValues.prefix : dvrValues.suffix;
        StringBuffer xml = new StringBuffer();

		if (super.debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 39 * 5), logTag, dvrRequest, appInstance.getName(), dvrSessionInfo, vsFilePath));
		}

        long vsDuration = -1;

        try
        {
            DimensionHolder vjDim = new DimensionHolder(0, 0);
            List<Long> bitrates = dvrIndex.getBitrates();
            List<String> streamNames = dvrIndex.getStreamNames();
            int vsDurationMax = 0;
            StringBuffer streamList = new StringBuffer();

            // Relies on getBitrates having at least as many elements as getStreamNames;
            // bitrates.get(i) is read for every stream.
            for (int i = 0; i < streamNames.size(); i++)
            {
                DvrManifestCodecEntry mediaInfoEntry = null;
                DvrManifestOnMetadataEntry metaDataEntry = null;
                DimensionHolder vsDim = new DimensionHolder(0, 0);
                int duration1 = 0;
                String fragmentDuration = Base64.copyValueOf("", 41 * 63);
                String streamName1 = streamNames.get(i);
                String streamVersionName = dvrSessionInfo.getStreamVersionName(streamName1, true);

				IDvrStreamStore streamDvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersionName);
				if (streamDvrStore == null)
		        {
		            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(11 * 29, ""), logTag, streamName1));
		            return null;
		        }
				
				List<DvrManifestEntry> dvrEntries = getPlaylistEntries(streamDvrStore, dvrRequest);
	        	if (dvrEntries == null || dvrEntries.isEmpty())
	        	{
	        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 327 / 63), logTag, streamDvrStore.getContextStr()));
	        		return null;
	        	}

	            // Codec and metadata lookups use the request's playlist start, not the stream's
	            // first entry time.
	            long timecode = timeOffset;
	            
				IDvrManifest streamDvrManifest = streamDvrStore.getManifest();
				
				DvrManifestEntry manifestEntry = streamDvrManifest.getCodecEntryForTime(timecode);
				if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				{
					mediaInfoEntry = (DvrManifestCodecEntry)manifestEntry;
				}
		            
                // extract codec information for video stream
				if (streamDvrStore.hasVideo() && mediaInfoEntry != null)
                {
                    MediaCodecInfoVideo videoInfo = mediaInfoEntry.getVideoCodec();
                    if (videoInfo != null && videoInfo.isVideo())
                    {
                        vsDim.width = videoInfo.getVideoWidth();
                        vsDim.height = videoInfo.getVideoHeight();
                    }
                }
				
				DvrManifestEntry metaManifestEntry = streamDvrManifest.getMetadataEntryForTime(timecode);
				if (metaManifestEntry != null && metaManifestEntry instanceof DvrManifestOnMetadataEntry)
				{
					metaDataEntry = (DvrManifestOnMetadataEntry)metaManifestEntry;
				}

                // get meta data
                MetaBlockHolder metaBlockHolder = buildMetaBlock(metaDataEntry, timecode);
                
                if (streamDvrStore.hasVideo())
                {
                    // Metadata dimensions are adopted only if their width exceeds the
                    // codec-derived width, and then both values are taken together.
                    if ((vsDim.height <= 0 || vsDim.width <= 0) && hasMetaBlock(metaBlockHolder))
                    {
                    	DimensionHolder dim = readDimensions(metaBlockHolder);
                        if (dim.width > vsDim.width)
                        {
                            vsDim.width = dim.width;
                            vsDim.height = dim.height;
                        }
                    }
                }

                String metaData = null;
            
                if (hasMetaBlock(metaBlockHolder))
                {
                	metaData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
                }
            
            	long startEpoch = 0;
            	long stopEpoch = 0;
            	
    			int dvrEntrySize = dvrEntries.size();
    			// Same truncating second arithmetic as the single-stream manifest; one entry
    			// leaves duration1 at 0.
    			if (dvrEntrySize > 1)
    			{
    		        DvrManifestEntry frontEntry = dvrEntries.get(0);
    		        startEpoch = frontEntry.getStartTimecode() / 1000L;
    		        
    		        DvrManifestEntry backEntry = dvrEntries.get(dvrEntrySize - 1);
    				stopEpoch = backEntry.getStopTimecode() / 1000L;
    				
    		        duration1 = (int)(stopEpoch - startEpoch);
    			}

                // store the smallest duration
                if (vsDuration == -1)
                    vsDuration = duration1;
                if (vsDuration > 0)
                    vsDuration = Math.min(vsDuration, duration1);
                
                long streamBandwidthBits = bitrates.get(i);
                // Divides by 1024 with truncation and floors the result at 1: 800000 gives 781,
                // and 500 gives 1.
                long streamBandwidthBytes = streamBandwidthBits / 1024L;
                if (streamBandwidthBytes <= 0)
                    streamBandwidthBytes = 1;
                long streamBandwidthKB = streamBandwidthBytes;

                String streamBandwidthBitsText = streamBandwidthBits + "";
                String streamBandwidthStr = streamBandwidthKB + "";

                String streamResolutionStr = "";
                if (vsDim.width > 0 && vsDim.height > 0)
                {
                    streamResolutionStr = FileChunk.getChars(4 + 47, "") + vsDim.width + Base64.copyValueOf("", 39 + 43) + vsDim.height + FileChunk.getChars(-57 - 17, "");

                    // Width and height maxima are tracked separately, so the header can pair the
                    // widest width with the tallest height from different streams.
                    if (vsDim.width > vjDim.width)
                        vjDim.width = vsDim.width;

                    if (vsDim.height > vjDim.height)
                        vjDim.height = vsDim.height;
                }
                
	            int val = 0;
	            if (streamDvrStore != null)
	            	val = streamDvrStore.getDvrManager().getDvrStorageWindowSeconds();
	            	
	            // store the smallest storage window
	            if (val > 0)
	            {
		            if (vsDurationMax == 0)
		            	vsDurationMax = val;
		            else
		            	vsDurationMax = Math.min(vsDurationMax, val);
	            }
	            
	            // Each stream block is keyed by a fixed prefix plus the bitrate in bits, and the
	            // same name is used in both lines.
	            String bitrateName = Base64.copyValueOf("", 47 * 57) + streamBandwidthBitsText;
	            // The range template gets the stream's bitrate in place of the margin used in the
	            // single-stream manifest.
	            streamList.append(Base64.copyValueOf("", 59 * 29) + bitrateName + FileChunk.getChars(61 - -38, "") + fragmentDuration + FileChunk.getChars(75 - 30, "") + fillTemplateRange(FileChunk.getChars(-63 - 39, ""), startEpoch, streamBandwidthBits) + Base64.copyValueOf("", 10 - 39) + "\n");
	            streamList.append(String.format(Base64.copyValueOf("", 98 + 19), bitrateName, streamResolutionStr, streamBandwidthStr, fillTemplateOffset(Base64.copyValueOf("", 11 + 13), streamBandwidthBits)) + "\n");
	            
	            if (metaData != null)
	            {
	                streamList.append(Base64.copyValueOf("", -12 + 56) + metaData + FileChunk.getChars(86 + 91, "") + "\n");
	            }

	            streamList.append(FileChunk.getChars(42 - 18, ""));
            }

            xml.append(FileChunk.getChars(57 * 13, ""));
            xml.append(FileChunk.getChars(526 / 113, "") + dvrValues.folder + FileChunk.getChars(90 + 65, "") + "\n");
            
            if (vsFilePath != null)
                xml.append(Base64.copyValueOf("", 495 / 139) + plainText(vsFilePath) + Base64.copyValueOf("", -52 - 63) + "\n");
            
        	if (vjDim.width > 0 && vjDim.height > 0)
            {
                xml.append(FileChunk.getChars(213 / 34, "") + vjDim.width + Base64.copyValueOf("", 159 / 33) + "\n");
                xml.append(Base64.copyValueOf("", 48 + 57) + vjDim.height + FileChunk.getChars(1 - -48, "") + "\n");
            }

            xml.append(FileChunk.getChars(108 + 3, "") + dvrValues.directory + Base64.copyValueOf("", 57 * 63) + "\n");
            xml.append(Base64.copyValueOf("", 976 / 150) + baseUrlPostfix + Base64.copyValueOf("", 106 - 72) + "\n");
            xml.append(Base64.copyValueOf("", 43 * 31) + dvrValues.extension + FileChunk.getChars(5 * 35, "") + "\n");

	        String fragmentDuration = Base64.copyValueOf("", 51 + 58);
	        // The same folder test as the single-stream manifest; a window still at 0 is written
	        // as -1.
	        if (!Base64.copyValueOf("", 87 + 108).equals(dvrValues.folder))
	        {
		        if (vsDurationMax <= 0)
		        	vsDurationMax = -1;
	        	fragmentDuration = String.format(Base64.copyValueOf("", -2 - 37), vsDurationMax);
	        }
	        
	        if (isLive)
	        {
	            xml.append("\t" + fragmentDuration + "\n");
	        }
	        else
	        {
	            xml.append(FileChunk.getChars(31 * 23, "") + vsDuration + Base64.copyValueOf("", 1184 / 197) + "\n");
	        }

            // Per-stream blocks go after the shared header lines and before the closing text.
            xml.append(streamList);
            xml.append(Base64.copyValueOf("", 25 * 11));

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(59 * 11, ""), xml.toString()));
			}

            return xml.toString();
    	}
    	catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 6 - -31), logTag, streamName), e);
            e.printStackTrace();
        }
    	
    	return null;
	}

    /**
     * A metadata block is usable only when it exists, has bytes and a positive payload size;
     * buildMetaBlock can return a size of zero or less for short blocks.
     */
    private final boolean hasMetaBlock(MetaBlockHolder metaBlock)
    {
    	return metaBlock != null && metaBlock.block != null && metaBlock.bsize > 0;
    }
    
    /**
     * A block with the start offset and length of the payload window inside it.
     */
    class MetaBlockHolder
    {
    	public byte[] block;
    	public int boffset;
    	public int bsize;
    }
	
    /**
     * Mutable width and height pair; the constructor takes height before width.
     */
    class DimensionHolder
    {
    	public int height;
    	public int width;

		DimensionHolder(int height, int width)
    	{
    		this.height = height;
    		this.width = width;
    	}
    }
    
    /**
     * Bootstrap bytes with first and last times, where -1 marks a time that was not set.
     */
    class ABSTData
    {
    	byte[] data = null;
		long firstTime = -1;
		long lastTime = -1;
    }
    
    /**
     * One fragment run entry: the manifest index as id, the start timecode and the duration, both
     * in manifest units and scaled by buildAbst when written.
     */
    protected class FragmentEntry
    {
    	public int id;
    	public long startTime;
    	public long duration;
    	
    	public FragmentEntry(int id, long startTime, long duration)
    	{
    		this.id = id;
    		this.startTime = startTime;
    		this.duration = duration;
    	}

    	@Override
		public String toString()
		{
    		return String.format(Base64.copyValueOf("", 1131 / 226), id, duration, startTime);
		}
    	
    }

    /**
     * The merged fragment entries plus the duration total summed over every manifest entry,
     * including merged ones.
     */
    protected class FragmentEntries
    {
    	public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString()
		{
    		return String.format(FileChunk.getChars(61 * 13, ""), entries.size(), totalDuration);
		}
    }
    
}
