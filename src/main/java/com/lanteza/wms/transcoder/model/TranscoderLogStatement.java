/*
 * Plain fields, filled in once per native log line.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line of the native transcoder: level 1 (debug) to 5 (fatal), the context it belongs to (negative for
 * none) and the text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;
}
