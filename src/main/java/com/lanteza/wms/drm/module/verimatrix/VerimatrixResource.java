/*
 * Built both by VerimatrixPreFetchRunner.fetchKey and by the stream mapper; the mapper fills only
 * the parent's fields.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of a resource as the key server hands it out: the base path of its URLs, its URL and its bytes.
 */
public class VerimatrixResource extends VerimatrixResourceToStream
{
	public String keyPath = null;
	public String keyUrl = null;
	public byte[] keyBytes = null;
}
