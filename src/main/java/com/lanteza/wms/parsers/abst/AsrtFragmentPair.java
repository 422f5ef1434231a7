/*
 * A value pair with public fields fp1 and fp2, both zero until assigned.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A segment run entry of an asrt box: first segment and fragments per segment.
 */
public class AsrtFragmentPair
{
	public int fp1 = 0;
	public int fp2 = 0;
}
