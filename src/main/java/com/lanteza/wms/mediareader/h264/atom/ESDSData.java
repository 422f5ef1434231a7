/*
 * A plain record whose public fields a parser fills in. The numbers start at 0 and specData starts
 * at null.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The decoder config of an esds atom: object and stream type, buffer size, bit rates and the
 * decoder specific data (the AAC config).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;
}
