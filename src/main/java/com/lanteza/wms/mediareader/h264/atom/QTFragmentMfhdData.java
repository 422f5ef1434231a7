/*
 * A public-field record of one track within one fragment. startSampleOffset is the track sample
 * index where this fragment's samples begin, and doFileoffset marks a run that still needs its
 * chunk offset taken from the mdat.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track fragment header values of one track in one moof, and where its samples start.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
