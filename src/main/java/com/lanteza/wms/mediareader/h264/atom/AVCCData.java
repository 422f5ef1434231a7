/*
 * A mutable holder filled through setters with the raw avcC bytes and the profile, profile
 * compatibility and level numbers. Until they are set, the bytes are null and the numbers are 0.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC record of an H.264 sample description, with its profile and level.
 */
public class AVCCData
{
	byte[] avccBytes = null;
	int avcProfile = 0;
	int avcProfileCompat = 0;
	int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}


	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
