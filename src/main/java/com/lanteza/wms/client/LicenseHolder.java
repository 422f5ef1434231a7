/*
 * Per-use record for LicenseCounter: when it was created and whether the use was granted.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private long startTime = System.currentTimeMillis();
	private boolean valid = false;

	public long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}
}
