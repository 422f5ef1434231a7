/*
 * Holds the tracks found under one container atom and answers queries about them by category.
 * addTrak fills an ordered list and putTrack fills a separate id map, so a caller must fill each
 * one it later reads. Category queries compare each track's getMinfType with fixed string arrays
 * to count matches or pick the idx-th one. The track-returning and language methods then check
 * that track's QTAtomstbl format flag before returning it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Each category is a set of accepted minf type strings, and the data category accepts two; a
	 * track matches a category when its type equals any entry.
	 */
	public static final String[] MINFTYPES_AUDIO = new String[] {Base64.copyValueOf("hquz", 2107)};
	public static final String[] MINFTYPES_VIDEO = new String[] {Base64.copyValueOf("uimb", 755/204)};
	public static final String[] MINFTYPES_DATA = new String[] {FileChunk.getChars(2+125, "1mif"), Base64.copyValueOf("jcgt", 93-80)};	

	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>(); 
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>(); 
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtommoov(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public void putTrack(int trackId,QTAtomtrak trackAtom)
	{
		// Keys are boxed ints compared by value, and a repeated id replaces the earlier track.
		tracksById.put(new Integer(trackId), trackAtom);
	}

	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak trackAtom)
	{
		tracks.add(trackAtom);
	}

	/**
	 * Removes by list position and shifts later tracks down one. The id map is not touched, so
	 * getTrackById can still return the removed track.
	 */
	public QTAtomtrak removeTrak(int trackNumber)
	{
		return tracks.remove(trackNumber);
	}
	
	public QTAtomtrak getTrak(int trackNumber)
	{
		// Positions at or past the end give null, but a negative position still reaches tracks.get
		// and throws IndexOutOfBoundsException.
		if(trackNumber < tracks.size())
			return tracks.get(trackNumber);
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	// Returns the idx-th matching track, or the last matching one if there are fewer
	public QTAtomtrak getTrackByMinf(String[] minfTypes,int idx)
	{
		QTAtomtrak trackAtom = null;
		
        Set<String> minfTypesEn = new HashSet<String>();
        for(int i=0;i<minfTypes.length;i++)
        	minfTypesEn.add(minfTypes[i]);
        
        int cnt = 0;
		for(QTAtomtrak trak : tracks)
        {
			// Null list entries are skipped and not counted. Example: with tracks [match, other,
			// match, match] and idx 1, the first match raises cnt to 1, and the second match
			// equals idx and breaks, returning list position 2; with idx 5 the loop runs out and
			// position 3 is returned.
			if(trak != null && minfTypesEn.contains(trak.getMinfType()))
        	{
				trackAtom = trak;
				if(idx == cnt)
					break;
	        	cnt++;
        	}
        }
		return trackAtom;
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
        Set<String> minfTypesEn = new HashSet<String>();
        for(int i=0;i<minfTypes.length;i++)
        	minfTypesEn.add(minfTypes[i]);
        
        int cnt = 0;
        for(QTAtomtrak trak : tracks)
        {
        	if(trak != null && minfTypesEn.contains(trak.getMinfType()))
        		cnt++;
        }
        
        return cnt;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}


	public String getAudioTrackLanguage(int idx)
	{
		QTAtomtrak audioTrak = getTrackByMinf(MINFTYPES_AUDIO,idx);
		try
		{
			// A null track leaves stblAtom null, so the next call throws and the empty catch
			// leaves audioTrak null. An exception inside the getMdiaAtom chain instead keeps the
			// track as found, without the format check.
			QTAtomstbl stblAtom = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(stblAtom.isValidAudioFormat()==false)
				audioTrak = null;
			
		}
		catch(Exception e) 
		{}

		// Yields the empty string when no matching track passes the format check.
		return audioTrak == null ? "":audioTrak.getLanguageStr();
	}

	public String getDataTrackLanguage(int idx)
	{
		QTAtomtrak dataTrak = getTrackByMinf(MINFTYPES_DATA,idx);
		try{
			QTAtomstbl stblAtom = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if(stblAtom.isValidDataFormat()==false)
				dataTrak = null;
			
		}
		catch(Exception e) 
		{}

		return dataTrak == null ? "":dataTrak.getLanguageStr();
	}

	public QTAtomtrak getVideoTrack(int idx)
	{
		QTAtomtrak videoTrak = getTrackByMinf(MINFTYPES_VIDEO,idx);
		try{
			QTAtomstbl stblAtom = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(stblAtom.isValidVideoFormat()==false)
				videoTrak = null;
		
		}
		catch(Exception e) 
		{}

		return videoTrak;
	}
	
	public QTAtomtrak getAudioTrack(int idx)
	{
		QTAtomtrak audioTrak = getTrackByMinf(MINFTYPES_AUDIO,idx);
		try
		{
			QTAtomstbl stblAtom = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(stblAtom.isValidAudioFormat()==false)
				audioTrak = null;
			
		}
		catch(Exception e) 
		{}
		return audioTrak;
	}
	
	public QTAtomtrak getDataTrack(int idx)
	{
		QTAtomtrak dataTrak = getTrackByMinf(MINFTYPES_DATA,idx);
		try{
			QTAtomstbl stblAtom = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if(stblAtom.isValidDataFormat()==false)
				dataTrak = null;
			
		}
		catch(Exception e) 
		{}

		return dataTrak;
	}

	
	
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}

	
}
