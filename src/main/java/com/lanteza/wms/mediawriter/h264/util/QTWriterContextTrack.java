/*
 * Keeps one track's state while a movie is written. Samples arrive through addPacket, which
 * updates the sync, size, composition and duration tables at once and holds a reference to the
 * packet bytes; flush then writes the held packets as one chunk and records its file offset and
 * sample count in the chunk tables. Timestamps are in this track's timescale and are converted to
 * the movie timescale before the shared context decides whether to flush. Finishing adds the last
 * sample's duration and writes out each table's pending rows, and append counters shift sample and
 * chunk numbers so new entries follow those already in an appended file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// QTWriterContextTrack is an unsynchronized context class that holds
// the set of mutable sharable data needed by the QTWriter class on a
// per track basis
//
public class QTWriterContextTrack
{
    public final static int TRACK_UNKNOWN = -1;
    public final static int TRACK_VIDEO =  0;
    public final static int TRACK_AUDIO =  1;
    public final static int TRACK_DATA =  2;
    
    public final static int SAMPLE_UNKNOWN = -1;
    public final static int SAMPLE_H264 = 0;
    public final static int SAMPLE_AAC = 1;
    public final static int SAMPLE_MP3 = 2;
    public final static int SAMPLE_AMF0 = 3;
    public final static int SAMPLE_AMF3 = 4;
    
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	private int width = -1;
	private int height = -1;
    private int trackType = -1;
    private int sampleType = 0;
    private QTWriterContext context = null;
	private long timescale = 90000;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
    private long lastTimestamp = -1;
    private long duration = 0;
    private long lastSampleDelta = -1;
    private List<PacketHolder> packets = new ArrayList<PacketHolder>();
    private QTWriterTmpItem trakAtomTmpItem = null;
    private long appendDuration = -1;
    private long appendSampleCount = 0;
    private long appendChunkCount = 0;
    private QTWriterContextTrackCTTS cttsAtom = null;
    private QTWriterContextTrackSTCO stcoAtom = null;
    private QTWriterContextTrackSTSC stscAtom = null;
    private QTWriterContextTrackSTSS stssAtom = null;
    private QTWriterContextTrackSTSZ stszAtom = null;
    private QTWriterContextTrackSTTS sttsAtom = null;
    private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
    
	public QTWriterContextTrack(QTWriterContext context,int trackType) 
	{
		this.context = context;
		this.trackType = trackType;
		
		// A track type outside the three known ones keeps the field's initial sample type of 0.
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
		
    }
	
	/**
	 * Stores the caller's array by reference, so its bytes must stay unchanged until the next
	 * flush writes them.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int    offset = 0;
		public int    size   = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer   = buffer;
			this.offset   = offset;
			this.size     = size;
		}
	}
	
	/**
	 * Sums the item counts across every codec configuration, not the number of configurations.
	 */
	public int getCodecConfigCount(){
		int itemCount = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs){
			itemCount += codecConfig.getItemCount();
		}
		return itemCount;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs(){
		List<QTWriterContextTrackCodecConfig> clonedCodecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
		clonedCodecConfigs.addAll(codecConfigs);
		return clonedCodecConfigs;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig){
		codecConfigs.add(codecConfig);
	}
	

	public QTWriterContextTrackCTTS getCTTS(){
		return cttsAtom;
	}

	public QTWriterContextTrackSTCO getSTCO(){
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC(){
		return stscAtom;
	}

	public QTWriterContextTrackSTSS getSTSS(){
		return stssAtom;
	}

	public QTWriterContextTrackSTSZ getSTSZ(){
		return stszAtom;
	}

	public QTWriterContextTrackSTTS getSTTS(){
		return sttsAtom;
	}	

	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}
	
	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}	
	
	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	/**
	 * Builds an AMF list of an event name followed by an object holding the given time, then
	 * serializes it; on any failure it logs and returns null.
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		byte[] pktData = null;
		try
		{
			AMFDataList amfMetaDataEvent = new AMFDataList();
			AMFDataObj amfCoordInfo = new AMFDataObj();
	
			amfCoordInfo.put(Base64.copyValueOf("", 5), new AMFDataItem(time));
			amfMetaDataEvent.add(new AMFDataItem(Base64.copyValueOf("", 5))); 
			amfMetaDataEvent.add(amfCoordInfo); 
	
			pktData = amfMetaDataEvent.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.getChars(76, "") + context.getOutPath() + Base64.copyValueOf("", 169) + e.toString());
		}
		return pktData;
	}	
	
	public void addPacket(RandomAccessFile out, byte[] frameData, int offset, int frameSize, boolean isKeyFrame, long packetTimeDelta)
	{
		addPacket(out, frameData, offset, frameSize, isKeyFrame, packetTimeDelta, 0);
	}
	
	public void addPacket(RandomAccessFile out, byte[] frameData,int offset, int frameSize, boolean isKeyFrame, long packetTimeDelta, long compositionDelta)
	{
		// Hold packets in cache until the next flush
		packets.add(new PacketHolder(frameData,offset,frameSize));

		// Converts to movie units before the context's flush check. Example: an audio track at
		// 44100 with time 44100 becomes 90000 at a movie timescale of 90000. The packet is already
		// cached, so a flush it triggers includes it.
		long contextTimeDelta = packetTimeDelta * context.getTimescale() / timescale;
		context.addPacket(out, frameSize, contextTimeDelta); // flush to disk if timedelta > flush interval
		
		// Sync sample numbers are 1-based and continue after appended samples: with 100 appended
		// and none yet written, a key frame becomes sample 101.
		if (isKeyFrame)
			stssAtom.addSyncSample(appendSampleCount + sampleCount + 1);
		
		// Notify atoms of new sample
		stszAtom.addSize(frameSize);
		cttsAtom.addOffset(compositionDelta);
		
		// A sample's duration is known only when the next sample arrives, so each entry is added
		// one sample late. With times 0, 3000 and 6000, the first adds nothing, the second adds
		// its raw time 3000, and the third adds the difference 3000 and keeps it as
		// lastSampleDelta.
		if(lastTimestamp != -1)
		{	
			if(sampleCount == 1)
				sttsAtom.addDuration(packetTimeDelta);
			else
			{
				lastSampleDelta = packetTimeDelta - lastTimestamp;
				sttsAtom.addDuration(lastSampleDelta);
			}
		}
		
		lastTimestamp = packetTimeDelta;
		// Duration here is the start of the latest sample; the finishing flush adds the last
		// sample's own length.
		duration = lastTimestamp;
		sampleCount++;
	}
	
	@SuppressWarnings("unused")
	public void flush(RandomAccessFile out, boolean doFinish)
	{
		if (packets.size() > 0)
		{
			// Make note of starting location of current chunk
			long chunkOffset = 0;
			try
			{
				// If the position cannot be read, the chunk is recorded at offset 0.
				chunkOffset = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.getChars(1479, "") + context.getOutPath() + FileChunk.getChars(4, "") + e.toString());
			}
			
			stcoAtom.addOffset(chunkOffset);
			// Chunk numbers are 1-based and follow any appended chunks; the last argument is the
			// count of codec configurations.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());
			
			// Note: stts, ctts, stsz and stss are all updated in addPacket
			
			// Now that all tables have been updated for packets in cache, write out packet data and empty cache
			for(PacketHolder packetHolder: packets)
			{
				try
				{
					// A failed write is logged and the loop continues with the next packet; the
					// tables were already updated in addPacket.
					out.write(packetHolder.buffer,packetHolder.offset,packetHolder.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.getChars(2109, "") + context.getOutPath() + FileChunk.getChars(1617, "") + e.toString());
				}
			}
			
			chunkCount++;
			packets.clear();
		}
		
		if(doFinish)
		{
			// With fewer than three samples no difference was kept, so the last entry gets
			// duration 0 and the total is unchanged.
			if(lastSampleDelta != -1)
			{
				sttsAtom.addDuration(lastSampleDelta);
				duration += lastSampleDelta;
			}
			else
			{
				sttsAtom.addDuration(0);
			}

			// Writes each table's pending entries into its blocks; the tables are flushed only
			// when finishing.
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}

	public long getDuration()
	{
		// The movie-level append duration is in the movie timescale and is converted to this
		// track's. Example: 90000 at a movie timescale of 90000 becomes 44100 for a 44100 track,
		// and the newly written duration is then added.
		long durationFromAppend = (context.getAppendDuration() * timescale / context.getTimescale());
		return durationFromAppend + duration;
	}
	
	public long getDuration(long timescale)
	{
		// Converts into the requested timescale; multiplying first keeps precision but needs the
		// product to fit in a long.
		return (getDuration() * timescale / this.timescale);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at 90000 gives 135000.
		return millis * timescale / 1000;
	}

	public long getTotalSampleCount() {
		return appendSampleCount + sampleCount;
	}

	public long getSampleCount() {
		return sampleCount;
	}

	public int getSampleType() {
		return sampleType;
	}

	public void setSampleType(int sampleType) {
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize() {
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize) {
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate() {
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate) {
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate() {
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate) {
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getWidth()
	{
		// An explicitly set width wins; otherwise the first codec configuration with a
		// non-negative width supplies it, and the result is 0 if none does.
		if (width >= 0)
			return width;
		
		int width = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs){
			if(codecConfig.getVideoWidth() >= 0){
				width = codecConfig.getVideoWidth();
				break;
			}
		}
		
		return width;		
	}

	public int getHeight()
	{
		// Falls back like getWidth, taking the height of the first configuration whose width is
		// non-negative.
		if (height >= 0)
			return height;
		
		int height = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs){
			if(codecConfig.getVideoWidth() >= 0){
				height = codecConfig.getVideoHeight();
				break;
			}
		}
		return height;
	}

	public QTWriterTmpItem getTrakAtomTmpItem() {
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem) {
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration() {
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration) {
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount() {
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount) {
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
