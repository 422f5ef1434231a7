/*
 * Holds the writer-wide state that every track shares: tracks kept both by type and in creation
 * order, the movie timescale and creation time, a work buffer, the temporary file handle, a stack
 * of atom start positions, and the offsets found when appending to an existing file. Tracks report
 * each packet time through addPacket, which flushes all tracks' cached packets once a flush
 * interval of movie time has passed since the last flush. Flushing with finishing also closes
 * every track's tables. Movie duration is the longest track after converting to the movie
 * timescale, and nothing here is synchronized.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

// QTWriterContext is an unsynchronized context class that holds
// the set of mutable sharable data needed by the QTWriter class
//
public class QTWriterContext
{
	/**
	 * Equals 2^32, one past the largest unsigned 32-bit value.
	 */
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.copyValueOf("", 114);
	private int majorBrandVersion = 0;
	private String compatibleBrands[] = { Base64.copyValueOf("", 41*17), FileChunk.getChars(59, ""), Base64.copyValueOf("", 239) };
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocations = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	private long lastPacketTime = -1;
	/**
	 * Copied from the timescale when the object is built, so it spans one second only at the
	 * default of 90000; setTimescale does not change it.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean appending = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;

	public QTWriterContext(){
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		time = new Date().getTime();
		// seconds between the QuickTime epoch (1904) and the Unix epoch (1970)
		time = (int)(time / 1000) + 2082844800L;
	}
	
	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > highestAtomVersion){
			highestAtomVersion = atomVersion;
		}
	}
	
	public void setIsAppend(boolean newSetting)
	{
		appending = newSetting;
	}

	public boolean isAppend()
	{
		return appending;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public long getTime()
	{
		return time;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	/**
	 * Adding a second track of the same type replaces the map entry but leaves both in the list,
	 * so getTracks returns both while lookups, flushes and durations see only the newer one.
	 */
	public void addTrack(QTWriterContextTrack track) {
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType,track);
		tracks.add(track);
	}
	
	/**
	 * Creates and registers a track of the given type on first request, so getVideoTrack and the
	 * like never return null; later calls return the same instance.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeInt = new Integer(trackType);
		QTWriterContextTrack track = tracksByType.get(trackTypeInt); 
		if (track == null)
		{
			track = new QTWriterContextTrack(this,trackType);
			tracksByType.put(trackTypeInt,track);
			tracks.add(track);
		}
		return track;
	}

	/**
	 * The first packet only sets the baseline, and times are in the movie timescale. Example with
	 * an interval of 90000: baseline 0, a packet at 45000 does nothing, and a packet at 90000
	 * flushes all tracks without finishing and moves the baseline to 90000.
	 */
	public void addPacket(RandomAccessFile out, long frameSize, long packetTimeDelta)
	{
		if (lastPacketTime < 0)
			lastPacketTime = packetTimeDelta;
		
		long timeSinceFlush = packetTimeDelta - lastPacketTime;
		
		if (timeSinceFlush >= flushInterval)
		{
			flush(out,false);
			lastPacketTime = packetTimeDelta;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out,true);
	}
	
	@SuppressWarnings("unused")
	public void flush(RandomAccessFile out, boolean doFinish)
	{
		// Map iteration order, not creation order, decides which track's chunk lands first in the
		// file.
		for(QTWriterContextTrack track: tracksByType.values())
		{
			track.flush(out,doFinish);
		}
	}

	/**
	 * Positions come back last in, first out, so nested atoms must be closed in the reverse of the
	 * order they were opened.
	 */
	public void pushStartLoc(long startLoc)
	{
		startLocations.push(startLoc);
	}
	
	public long popStartLoc()
	{
		return startLocations.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Example: a track at timescale 44100 holding 88200 units converts to 180000 at 90000, and the
	 * largest such value wins; with no tracks the result is 0.
	 */
	public long getDuration()
	{
		long durationInTimescale = 0;
		
		for(QTWriterContextTrack track: tracksByType.values())
		{
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > durationInTimescale)
				durationInTimescale = trackDuration;
		}
		
		return durationInTimescale;
	}

	/**
	 * Counts distinct track types, so with video and audio registered the next ID is 3.
	 */
	public int getNextTrackId()
	{
		return tracksByType.size()+1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		// Both offsets start at -1 and count as loaded only once each has been set.
		return getMoovAppendOffset() != -1 && getMdatAppendOffset() != -1;
	}

	public boolean isMoovAboveMDat()
	{
		return getMoovAppendOffset() != -1 && getMdatAppendOffset() != -1 && getMoovAppendOffset() < getMdatAppendOffset();
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	/**
	 * Example: 180000 units at 90000 give 2000 ms; a zero timescale returns 0 instead of dividing.
	 */
	public long getAppendDurationMillis()
	{
		if (timescale != 0)  
			return appendDuration * 1000 / timescale;
		return 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog() {
		return debugLog;
	}
	
	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
