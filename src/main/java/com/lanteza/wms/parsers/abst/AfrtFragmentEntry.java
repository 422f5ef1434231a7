/*
 * Public fields of one fragment run entry, all zero until the parser sets them.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A fragment run entry of an afrt box: first fragment, its timestamp and the fragment duration.
 */
public class AfrtFragmentEntry
{
	public int fragmentId = 0;
	public long accruedDuration = 0;
	public int duration = 0;
}
