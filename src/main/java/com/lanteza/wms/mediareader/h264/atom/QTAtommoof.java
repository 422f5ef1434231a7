/*
 * Holds one movie fragment's file offset and, per track id, the header values read from its track
 * fragments. The LinkedHashMap keeps tracks in the order they were first requested.
 * setMdatFileOffset relies on that order to place each track's data right after the previous
 * track's data in the mdat.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment: its file offset and the track fragment headers of its tracks, in file order.
 */
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	Map<Integer, QTFragmentMfhdData> trakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = trakData.get(trackId);
		if (data == null)
		{
			// The first request for a track id creates its record, so this method never returns
			// null.
			data = new QTFragmentMfhdData(trackId);
			trakData.put(trackId, data);
		}
		return data;
	}

	/**
	 * Track runs that gave no file offset start in the mdat at mdatOffset, one track's data after
	 * the other's, in the order of the track fragments.
	 */
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer mediaFile)
	{
		long offset = mdatOffset;
		for(QTFragmentMfhdData data : trakData.values())
		{
			QTFragmentTrakData fragData = mediaFile.getFragmentTrakData(data.trakId);
			if (data.doFileoffset)
			{
				// Clearing the flag stops a later call from adding the same chunk offset a second
				// time.
				fragData.addChunkFileOffset(offset);
				data.doFileoffset = false;
			}
			// The offset moves past this track's bytes even when no offset was added for it. For
			// example, mdatOffset 1000 and a first track of 400 bytes put the next track at 1400.
			offset += fragData.getSizeFrom(data.startSampleOffset);
		}
	}
}
