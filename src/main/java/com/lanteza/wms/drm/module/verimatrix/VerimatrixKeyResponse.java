/*
 * Plain fields with no checks; VerimatrixPreFetchRunner treats any code outside 200 to 299 as a
 * failure.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * Answer of the key server to a ping, create or key request: the HTTP code, the key bytes and the key's location.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
}
