/*
 * A single static array, filled once when the class loads and shared by every user, so any write
 * to it changes it for all of them.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/*
 * Stuffing bytes (0xff) for the adaptation field of a 188-byte MPEG-TS packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
