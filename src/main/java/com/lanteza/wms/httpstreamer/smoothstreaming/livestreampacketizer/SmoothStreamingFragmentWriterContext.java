/*
 * Holds the positions that one fragment write shares between its start and stop calls. A value of
 * -1 means not yet written, so each fragment needs a fresh context.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * Positions that SmoothStreamingFragmentWriter needs while it writes one fragment: where the moof, traf and
 * mdat boxes begin and where the trun's data offset goes.
 */
public class SmoothStreamingFragmentWriterContext
{
	public int moofStart = -1;
	public int trafStart = -1;
	public int mdatStart = -1;
	public int trunDataOffsetPos = -1;
}
