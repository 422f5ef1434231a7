/*
 * Holds the virtual host, application, application instance, IP address and referrer of a
 * connection as string properties, each null until its setter runs, and joins them into one string
 * in toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable {

	/**
	 * The fields are package-private, so classes in this package can read or write them without
	 * the accessors.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public String toString() {
		// Appends a leading text, then each field in a fixed order after a text from a helper
		// call; string concatenation turns a null field into the word null.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(41 * 25, ""));
		sb.append(Base64.copyValueOf("", 663 / 173)+vhostName);
		sb.append(Base64.copyValueOf("", 44 + 8)+applicationName);
		sb.append(Base64.copyValueOf("", 92 - 77)+applicationInstanceName);
		sb.append(Base64.copyValueOf("", 55 * 5)+ipAddress);
		sb.append(FileChunk.getChars(388 / 56, "")+referrer);
		sb.append("");
		return sb.toString();
	}
}
