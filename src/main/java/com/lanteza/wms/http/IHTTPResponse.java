/*
 * Lets a handler set the response code and headers and write the body to an output stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();

	public void setHeader(String name, String value);

	public void setResponseCode(int code);

	public int getHeaderSize();
}
