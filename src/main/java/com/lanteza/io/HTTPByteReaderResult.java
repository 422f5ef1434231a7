/*
 * Holds a byte buffer together with its header length and content length.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
}
