/*
 * getBytes writes bytesClear in 2 bytes and bytesEncrypted in 4.
 */
package com.lanteza.wms.drm.playready;

/**
 * A sub-sample of an encrypted sample: its clear bytes, then its encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
