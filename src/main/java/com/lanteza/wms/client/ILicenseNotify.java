/*
 * Callbacks that LicenseCounter makes after each accept, reject and disconnect, with the holder,
 * the server date and the holder's elapsed time.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder li, Date serverDate, long elapsedTime);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder li, int rejectedReason, Date serverDate, long elapsedTime);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder li, boolean rejected, Date serverDate, long elapsedTime);
}
