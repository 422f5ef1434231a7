/*
 * A plain holder for values read from a bootstrap info box. All fields are public and start at
 * zero or null, so any field the reader does not fill keeps that default.
 */
package com.lanteza.wms.parsers.abst;

/**
 * The fields of an HDS bootstrap info box (abst), with its segment run table and fragment run table.
 */
public class AbstData
{
	public byte[] bytes = null;
	public int version = 0;
	public int flags = 0;
	public int bootstrapVersion = 0;
	public int profile = 0;
	public int timescale = 0;
	public long mediaTime = 0;
	public long timeCodeOffset = 0;
	public String movieId = null;
	public int serverEntryCount = 0;
	public int serverBaseURL = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = null;
	public String drmData = null;
	public String metadata = null;
	public int segmentRunTableCount = 0;
	public AsrtData asrt = null;
	public AfrtData afrt = null;
}
