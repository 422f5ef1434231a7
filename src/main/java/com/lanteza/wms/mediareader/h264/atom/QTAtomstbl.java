/*
 * Collects what is parsed from one sample-table atom: format strings, video and audio parameters,
 * per-sample index buffers and optional protection info. addDataType and setSinfAtom classify
 * format strings with case-insensitive substring tests and raise the valid audio, video and data
 * flags that QTAtommoov reads before returning a track. Codec configuration records are kept in
 * per-description lists, and getAVCCData and getESDSData fall back to the nearest earlier non-null
 * entry. The index buffers are stored and returned as given, with no checks.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN=0;
	public static final int DATATRACKTYPE_AMF=1;
	public static final int DATATRACKTYPE_TEXT=2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	/**
	 * Stays UNKNOWN until addDataType sees a data-category type that also passes the AMF or text
	 * test; a later such type overwrites it.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth =0;
	int frameHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int displayWidth=0;
	int displayHeight=0;
	int framesPerSample=0;
	int audioChannels = 0;
	double frameRate = 0;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	/**
	 * Starts at 2 rather than 0 and keeps that value until setAacAOT replaces it.
	 */
	int aacAOT = 2;
	/**
	 * Within this class these flags only ever change from false to true, through addDataType or
	 * setSinfAtom.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;		
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	
	public QTAtomstbl(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}

	public QTAtomstbl(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}


	/**
	 * Each category test lowercases its input and looks for a fixed fragment anywhere in it, so
	 * one string can satisfy several tests; a null input throws NullPointerException.
	 */
	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.getChars(413, "pn,")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.getChars(168, "ey>j")) >= 0);			
	}

	private final boolean isVideoType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.copyValueOf("i\u007fi:", 136)) >= 0);			
	}

	private final boolean isDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.copyValueOf("gjn9", 6)) >= 0 || dataType.toLowerCase().indexOf(Base64.copyValueOf("eh`4", 4)) >= 0 || dataType.toLowerCase().indexOf(FileChunk.getChars(-44, " -e0")) >= 0);			
	}
	
	private final boolean isAmfType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.copyValueOf("rys&", 179)) >= 0 || dataType.toLowerCase().indexOf(FileChunk.getChars(5, "dka;")) >= 0);			
	}

	private final boolean isTextType(String dataType)
	{
		return dataType.toLowerCase().indexOf(FileChunk.getChars(137, "}r8k")) >= 0;			
	}
	
	public void addDataType(String type)
	{
		// The three checks are independent, so a type matching both the audio and video fragments
		// raises both flags.
		if(isAudioType(type))
			validAudioFormat = true;
		if(isVideoType(type))
			validVideoFormat = true;

		if(isDataType(type))
		{
			validDataFormat = true;
			// The AMF test wins over the text test, and a data type matching neither keeps
			// whatever dataTrackType an earlier call set. Example: adding an AMF-matching type and
			// then a text-matching one ends with DATATRACKTYPE_TEXT.
			if(isAmfType(type))
				dataTrackType=DATATRACKTYPE_AMF;
			else if(isTextType(type))
				dataTrackType=DATATRACKTYPE_TEXT;
		}

		
		// Every type is recorded, even one that matched no category, and duplicates are kept.
		dataTypes.add(type);
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes affect containsDataType and
	 * toString.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	
	/**
	 * Uses an exact, case-sensitive list match, unlike the lowercased substring tests used for
	 * classification.
	 */
	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}
	
	public void  setAacAOT(int aot)
	{
		this.aacAOT = aot;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void  setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	public String toString()
	{
		// Shows only the first recorded data type, or a fixed fallback string when none was added.
		return FileChunk.getChars(819, "b`Tbxu9aoem{%")+super.type+Base64.copyValueOf("fk#+(<5%h", -22)+super.offset+Base64.copyValueOf("-\"pm\u007fc=", 33)+super.size+FileChunk.getChars(3, "/$ctfel]bhyf5")+frameWidth+Base64.copyValueOf("`m(=1<7\u001b1<1?,c", -52)+frameHeight+Base64.copyValueOf("q~9r`ofwUcu[hg{`h4", 125)+framesPerSample+FileChunk.getChars(135, "+(z\u007fixt~j*")+(dataTypes.size()>0?dataTypes.get(0):FileChunk.getChars(5, "phlf"))+"}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}
	

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}
	
	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}
	
	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}
	
	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	

	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	public AVCCData getAVCCData(int sampleDescriptionIndex)
	{
		AVCCData avccData = null;
		
		// Walks from the requested index down to 0 and returns the first non-null entry, skipping
		// indexes past the list end. Example: with list [A, null] and index 3, it checks 3 and 2
		// (out of range), then 1 (null), then returns A; a negative index or an empty list gives
		// null.
		for(int i=sampleDescriptionIndex;i>=0;i--)
		{
			if(i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if(avccData != null)
					break;
			}
		}
		
		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		this.esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int sampleDescriptionIndex)
	{
		ESDSData esdsData = null;
		
		// Uses the same backward fallback as getAVCCData, applied to the ESDS list.
		for(int i=sampleDescriptionIndex;i>=0;i--)
		{
			if(i < esdsDataList.size())
			{				
				esdsData = esdsDataList.get(i);
				if(esdsData != null)
					break;
			}
		}
		
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return this.avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return this.esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		// Takes whichever list is longer, e.g. 2 AVCC entries and no ESDS entries give 2.
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if(sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();   
		return playReadyTrackInfo;
	}

	
	public boolean isPlayReadyProtected()
	{
		// True only when a sinf atom is attached and it reports PlayReady track info.
		return (getPlayReadyTrackInfo() != null);
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		// Passing null only clears the atom; the flags and data types stay as they were.
		if(sinfAtom != null)
		{
			
			PlayReadyTrackInfo trackInfo = sinfAtom.getPlayReadyTrackInfo();
			if(trackInfo != null)
			{
				String dataType = trackInfo.getDataType();
				
				boolean valid=false;
				// Audio is tested first, so a type matching both fragments raises only the audio
				// flag here, unlike addDataType.
				if(isAudioType(dataType))
				{
					validAudioFormat = true;
					valid=true;
				}
				else if(isVideoType(dataType))
				{
					validVideoFormat = true;
					valid=true;
				}
				
				// a protected track's real type replaces the recorded data types
				if(valid)
				{
					// The data flag and dataTrackType set by earlier addDataType calls are left as
					// they were. If the type matched neither test, the list is not touched.
					dataTypes.clear();
					dataTypes.add(dataType);					
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}


	public int getDataTrackType()
	{
		return dataTrackType;
	}
	
	
}
