/*
 * A holder for segment run table values. fragmentPair is null until an array of entries is
 * assigned, and the other fields default to zero or null.
 */
package com.lanteza.wms.parsers.abst;

/**
 * The fields of an HDS segment run table box (asrt).
 */
public class AsrtData
{
	public int version = 0;
	public int flags = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = null;
	public AsrtFragmentPair[] fragmentPair = null;
	public int fragmentRunTableCount = 0;
}
