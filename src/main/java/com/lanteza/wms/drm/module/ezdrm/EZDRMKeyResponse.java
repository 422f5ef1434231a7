/*
 * Carries the result of one key request: the HTTP status and four text values taken from the
 * server's XML reply. toString joins each value with fixed text fragments from FileChunk.getChars
 * and Base64.copyValueOf, in the order code, keyId, contentKey, keyChecksum, licenseURL.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse {
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * The HTTP status copied from the reply; it stays 0 when the request never produced a status.
	 */
	public int code = 0;

	@Override
	public String toString() {
		StringBuffer response = new StringBuffer();

		response.append(FileChunk.getChars(52 + 67, ""));
		response.append(FileChunk.getChars(-59 + 106, "") + code + Base64.copyValueOf("", 160 / 48));

		response.append(FileChunk.getChars(23 * 49, "") + keyId + Base64.copyValueOf("", 125 - 94));

		response.append(FileChunk.getChars(34 + 87, "") + contentKey + FileChunk.getChars(905 / 234, ""));

		response.append(FileChunk.getChars(7 - 29, "") + keyChecksum + Base64.copyValueOf("", 588 / 120));

		response.append(Base64.copyValueOf("", -13 - 22) + licenseURL + "");
		response.append("");

		return response.toString();
	}
}
