/*
 * Represents one track atom. It stores the track's media, user-data and track-header child atoms
 * and its edit-list entries, and answers track-level questions by passing them on to those
 * children. The media child supplies the media type, which drives the video and audio checks, and
 * the language code; the header child supplies the track id. A sorted map of PlayReady index
 * blocks is read through a cursor made of three fields (file position, sample number, current
 * block). Because each call to getPlayReadySampleInfo moves that shared cursor, asking for
 * consecutive samples in order avoids searching the map and rescanning a block each time.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{

	// indexed by the QuickTime Macintosh language code
	static String[] languageNames = {
	    FileChunk.getChars(483 / 82, ""),
	    FileChunk.getChars(529 / 109, ""),
	    Base64.copyValueOf("", 8 - 57),
	    Base64.copyValueOf("", 799 / 211),
	    Base64.copyValueOf("", -32 - -63),
	    FileChunk.getChars(101 - 12, ""),
	    FileChunk.getChars(4 - 62, ""),
	    Base64.copyValueOf("", -27 - 47),
	    Base64.copyValueOf("", 23 * 27),
	    Base64.copyValueOf("", 15 * 49),
	    FileChunk.getChars(65 + 71, ""),
	    Base64.copyValueOf("", 39 * 25),
	    Base64.copyValueOf("", 27 * 7),
	    Base64.copyValueOf("", 864 / 200),
	    FileChunk.getChars(10 - 25, ""),
	    Base64.copyValueOf("", 9 + 84),
	    Base64.copyValueOf("", 57 - 19),
	    Base64.copyValueOf("", 15 * 45),
	    FileChunk.getChars(31 * 57, ""),
	    FileChunk.getChars(70 + 65, ""),
	    Base64.copyValueOf("", 17 * 39),
	    Base64.copyValueOf("", 1520 / 251),
	    Base64.copyValueOf("", 17 * 47),
	    FileChunk.getChars(235 / 60, ""),
	    Base64.copyValueOf("", 57 * 63),
	    FileChunk.getChars(30 + 80, ""),
	    Base64.copyValueOf("", -66 - -18),
	    FileChunk.getChars(29 - 47, ""),
	    Base64.copyValueOf("", 49 - 47),
	    "",
	    Base64.copyValueOf("", 3 * 51),
	    "",
	    FileChunk.getChars(62 - 20, ""),
	    Base64.copyValueOf("", 93 - 15),
	    "",
	    Base64.copyValueOf("", 13 * 57),
	    Base64.copyValueOf("", 24 - -45),
	    Base64.copyValueOf("", 25 - 4),
	    Base64.copyValueOf("", 36 + 122),
	    Base64.copyValueOf("", 36 - -33),
	    Base64.copyValueOf("", -18 - -61),
	    FileChunk.getChars(125 + 98, ""),
	    FileChunk.getChars(17 - 44, ""),
	    Base64.copyValueOf("", 98 + 49),
	    FileChunk.getChars(1122 / 223, ""),
	    Base64.copyValueOf("", 1297 / 216),
	    FileChunk.getChars(39 * 63, ""),
	    FileChunk.getChars(87 + 34, ""),
	    FileChunk.getChars(-23 - 55, ""),
	    FileChunk.getChars(-2 + 19, ""),
	    Base64.copyValueOf("", 116 - 59),
	    Base64.copyValueOf("say", 38 - -12),
	    Base64.copyValueOf("", 41 * 57),
	    FileChunk.getChars(82 - 69, ""),
	    Base64.copyValueOf("", -27 - -37),
	    FileChunk.getChars(13 - 51, ""),
	    Base64.copyValueOf("", 126 + 116),
	    FileChunk.getChars(1297 / 215, ""),
	    "",
	    Base64.copyValueOf("", 1319 / 210),
	    FileChunk.getChars(79 - 77, ""),
	    Base64.copyValueOf("", 5 * 5),
	    Base64.copyValueOf("", 35 * 21),
	    Base64.copyValueOf("", 65 - 35),
	    Base64.copyValueOf("", 1178 / 227),
	    FileChunk.getChars(116 - 2, ""),
	    Base64.copyValueOf("", 57 * 31),
	    Base64.copyValueOf("", 633 / 97),
	    FileChunk.getChars(45 - -15, ""),
	    Base64.copyValueOf("", 188 / 33),
	    FileChunk.getChars(-59 - -54, ""),
	    FileChunk.getChars(60 - 59, ""),
	    Base64.copyValueOf("", 1353 / 224),
	    FileChunk.getChars(51 + 62, ""),
	    Base64.copyValueOf("", 1691 / 245),
	    FileChunk.getChars(-9 - -8, ""),
	    "",
	    FileChunk.getChars(25 - -42, ""),
	    Base64.copyValueOf("", 81 + 76),
	    FileChunk.getChars(711 / 145, ""),
	    FileChunk.getChars(7 * 63, ""),
	    Base64.copyValueOf("", 684 / 129),
	    Base64.copyValueOf("", 41 - -44),
	    FileChunk.getChars(514 / 123, ""),
	    FileChunk.getChars(292 / 43, ""),
	    FileChunk.getChars(46 - -25, ""),
	    Base64.copyValueOf("", 1128 / 207),
	    Base64.copyValueOf("", 33 + 8),
	    Base64.copyValueOf("", 976 / 196),
	    Base64.copyValueOf("", 63 * 39),
	    "",
	    FileChunk.getChars(76 + 23, ""),
	    "",
	    Base64.copyValueOf("", 1301 / 196),
	    Base64.copyValueOf("", 57 * 25),
	    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	    FileChunk.getChars(-25 - -40, ""),
	    FileChunk.getChars(-51 - 19, ""),
	    FileChunk.getChars(17 * 37, ""),
	    Base64.copyValueOf("", 40 - -53),
	    FileChunk.getChars(830 / 122, ""),
	    Base64.copyValueOf("", -58 - 5),
	    FileChunk.getChars(23 * 23, ""),
	    Base64.copyValueOf("", 59 * 19),
	    FileChunk.getChars(270 / 47, ""),
	    FileChunk.getChars(435 / 80, ""),
	    FileChunk.getChars(11 * 43, "")};
	
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;	

	/**
	 * Keyed by the sample number at which each index block starts. Sorted order lets tailMap and
	 * headMap find the block whose range covers a requested sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public QTAtomtrak(String type, long offset, long size, long dataOffset)
	{
		super(type, offset, size, dataOffset);
	}
	
	public QTAtomtrak(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdia)
	{
		this.mdiaAtom = mdia;
	}
		
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	/**
	 * Falls back to a fixed string when no media atom is set, so isVideo and isAudio compare
	 * against that fallback instead of throwing.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null) return mdiaAtom.getMinfType();
		
		return Base64.copyValueOf("", -58 - 17);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udta)
	{
		this.udtaAtom = udta;
	}
	
	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO[0]);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO[0]);
	}
	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhd)
	{
		this.tkhdAtom = tkhd;
	}
	
	/**
	 * Reads the id from the track header atom rather than from the trackId field, and returns -1
	 * when no header has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null) return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}


	public void addPlayReadyIndex(long sampleIndex, PlayReadySampleIndex info)
	{
		// Recreates the map if it is null; the field's initializer normally makes it non-null.
		if (playReadyIndexes == null) playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(sampleIndex), info);
	}
	
	/**
	 * Cursor state shared across calls. filePos is the file offset of the next unread entry,
	 * lastSampleTime is the sample number that entry belongs to, and lastIndex is the block being
	 * walked; -1 or null means there is no cursor.
	 */
	private long filePos = -1;
	private long lastSampleTime = -1;
	private PlayReadySampleIndex lastIndex = null;
	
	/**
	 * Clears the cursor so the next lookup searches the map again instead of continuing from the
	 * old position.
	 */
	private final void resetSampleCursor()
	{
		lastSampleTime = -1;
    	filePos = -1;
    	lastIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null) return false;
		if (playReadyIndexes.size() <= 0) return false;
		return true;
	}
	
	/**
	 * Returns the IV and optional sub-sample table for a sample, or null when there is no index,
	 * the sample lies outside its block, or a read fails. Calls change the cursor fields.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader ra, long sampleIndex)
	{
		if (playReadyIndexes == null) return null;
		if (playReadyIndexes.size() <= 0) return null;
		
		PlayReadySampleInfo ret = null;
	    
	    try {
	        byte buf[] = new byte[4];
	        
	        // Fast path: when the cursor already points at the requested sample, the search and
	        // walk are skipped and reading starts at filePos.
	        if (sampleIndex != lastSampleTime)
	        {
	        	long _lastSampleIndex = -1;
	        	PlayReadySampleIndex _lastIndex = null;
	        	// Picks a block. An exact key match comes from tailMap; otherwise headMap gives
	        	// the greatest key below the sample. For example, with blocks keyed 0 and 100, a
	        	// request for 150 chooses block 100 and walks 50 entries.
	        	SortedMap<Long, PlayReadySampleIndex> map1 = playReadyIndexes.tailMap(new Long(sampleIndex));
	        	if (map1.size() > 0 && map1.firstKey().longValue() == sampleIndex)
	        	{
		        	_lastSampleIndex = map1.firstKey().longValue();
		        	_lastIndex = map1.get(map1.firstKey());
	        	}
	        	else
	        	{
		        	map1 = playReadyIndexes.headMap(new Long(sampleIndex));
		        	if (map1.size() > 0)
		        	{
			        	_lastSampleIndex = map1.lastKey().longValue();
			        	_lastIndex = map1.get(map1.lastKey());
		        	}
		        	else
		        	{
		        		// Reached when the sample precedes every block. The walk then starts above
		        		// the target, can never equal it, and stops at the block end, which leads
		        		// to the warning branch.
		        		_lastSampleIndex = playReadyIndexes.firstKey().longValue();
		        		Long firstKey = playReadyIndexes.firstKey();
		        		_lastIndex = playReadyIndexes.get(firstKey);
		        	}
	        	}
	        	
	        	if (_lastIndex != null)
	        	{
	        		lastSampleTime = _lastSampleIndex;
	        		lastIndex = _lastIndex;
	        		
	        		filePos = lastIndex.getFilePos();
	        		int flags = lastIndex.getFlags();
	    	        int ivSize = lastIndex.getIvSize();
	        	
	    	        ra.seek(filePos);
	    	        
	    	        // walk forward entry by entry (IV plus optional sub-sample table) to the requested sample
	    	        long seekPos = 0;
	    	        // Each entry holds ivSize bytes of IV. When flag bit 0x02 is set, a 2-byte
	    	        // count follows, then count*6 bytes of sub-sample pairs. With ivSize 8 and a
	    	        // count of 2, one entry spans 8+2+12=22 bytes.
	    	        while(lastSampleTime != sampleIndex)
		        	{
	    	        	seekPos += ivSize;
	    	        	// Repositions past the IV so the 2-byte sub-sample count is read at the
	    	        	// correct offset.
	    	        	ra.seek(filePos+seekPos);
	    	        	
	    	            if ((flags & 0x02) == 0x02) 
	    	            {
	    	            	ra.read(buf,0,2);
	    	                int subSampleCount = BufferUtils.byteArrayToInt(buf,0,2);
	    	                seekPos += (2+(subSampleCount*6));
	    	            }
	    	            
	    	            ra.seek(filePos+seekPos);
	    	            long currentPos = ra.getFilePointer();
	    	            // Stops at the block's end (start plus size), which leaves lastSampleTime
	    	            // short of the target so the warning branch handles it.
	    	            if (currentPos >= lastIndex.getFilePos()+lastIndex.getSize())
	    	            	break;
	    	            
	    				lastSampleTime++;
		        	}
	    	        // filePos now points at the requested sample's IV.
	    	        filePos += seekPos;
	        	}
	        }
	        	        
	        if (sampleIndex == lastSampleTime)
	        {
		        ret = new PlayReadySampleInfo();
		        
		        ret.algorithmID = lastIndex.getAlgorithmID();
		        ret.isLocalKeyId = lastIndex.isLocalKeyId();
		        
		        ret.ivSize = lastIndex.getIvSize();
		        ret.keyID = lastIndex.getKeyID();
				ret.iv = new byte[ret.ivSize];
	        	
	            ra.seek(filePos);
	            ra.read(ret.iv, 0, ret.iv.length);
	
	            int flags = lastIndex.getFlags();
	            // Each sub-sample pair is a 2-byte clear length followed by a 4-byte encrypted
	            // length, matching the 6 bytes per pair skipped during the walk.
	            if ((flags & 0x02) == 0x02) 
	            {
	                ra.read(buf,0,2);
	                int subSampleCount = BufferUtils.byteArrayToInt(buf,0,2);
	                if (subSampleCount > 0)
	                {
	                    ret.subSample = new PlayReadySubSampleInfo[subSampleCount];
	                    
	                    for(int m=0;m<subSampleCount;m++)
	                    {
	                        ret.subSample[m] = new PlayReadySubSampleInfo();
	                        ra.read(buf,0,2);ret.subSample[m].bytesClear = BufferUtils.byteArrayToInt(buf,0,2);
	                        ra.read(buf,0,4);ret.subSample[m].bytesEncrypted = BufferUtils.byteArrayToInt(buf,0,4);
	                    }
	                }
	            }
	            
	            // If the reads reached the block end, the cursor is reset so the next call
	            // searches for the following block. Otherwise the cursor moves to the next entry,
	            // so a request for sampleIndex+1 takes the fast path.
	            long currentPos = ra.getFilePointer();
	            if (currentPos >= lastIndex.getFilePos()+lastIndex.getSize())
	            	resetSampleCursor();		            
				else
				{
					filePos = currentPos;
					lastSampleTime++;
				}
	        }
	        else
	        {
	        	// The sample was not found inside the chosen block; the cursor is cleared so a
	        	// stale position is not reused.
	        	WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.copyValueOf("", 39 * 17)+sampleIndex+Base64.copyValueOf("", 745 / 132));
	        	resetSampleCursor();
	        }		            
	    }
	    catch (Exception e)
	    {
	    	// Exceptions are logged and swallowed, and the cursor is left where the failure
	    	// happened.
	    	WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.copyValueOf("", -29 - 44)+e.toString());
	    	e.printStackTrace();
	    }
	
	    return ret;
	}
	
	public String getLanguageStr()
	{
		String ret = "";
		// Requires the media atom to be set, because it is dereferenced without a check.
		int language = getMdiaAtom().getLanguage();
		// Codes above 138 are treated as three packed 5-bit letters. For example, 5575 =
		// (5<<10)|(14<<5)|7 gives bytes 0x65, 0x6E, 0x67, which is "eng". Smaller codes index the
		// name table instead, and out-of-range ones give an empty string.
		if (language > 138)
		{
			// packed code: three 5-bit letters, each stored as an offset from 0x60
			byte languageArray[] = new byte[3];
			// Fills the array from the end because the lowest 5 bits hold the last letter; each
			// shift by 5 exposes the next letter to the left.
			for(int i=(languageArray.length-1);i>=0;i--)
			{
				languageArray[i] = (byte)(0x60 + (language & 0x1f));
				language = language >> 5;
			}
			ret = new String(languageArray);
		}
		else if (language < languageNames.length)
		{
			ret = languageNames[language];
		}
		return ret;
	}
	
}
