/*
 * Decides whether LicenseCounter grants a new use, given the caller's check bytes.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder li, byte[] data);
}
