/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	public LicensingException(String message)
	{
		super(message);
	}
}
