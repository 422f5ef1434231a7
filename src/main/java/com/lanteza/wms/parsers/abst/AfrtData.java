/*
 * A holder for fragment run table values. fragmentEntries stays null until an array is assigned,
 * and the other fields default to zero or null.
 */
package com.lanteza.wms.parsers.abst;

/**
 * The fields of an HDS fragment run table box (afrt).
 */
public class AfrtData
{
	public int version = 0;
	public int flags = 0;
	public int timescale = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = null;
	public AfrtFragmentEntry[] fragmentEntries = null;
}
