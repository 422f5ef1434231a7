/*
 * Hands out random 32-bit SSRC values from one shared SecureRandom, with calls synchronized on the
 * single instance.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// The mask turns the int into an unsigned value from 1 to 4294967295; a zero is drawn
		// again.
		while (ssrc == 0)
			ssrc = random.nextInt() & 0xffffffffL;
		return ssrc;
	}
}
