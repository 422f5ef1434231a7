/*
 * Read access to an HTTP request: headers, method, query string, parameters, remote address and
 * server port.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public String getHeader(String name);

	public Map<String, String> getHeaderMap();

	public Set<String> getHeaderNames();

	public String getMethod();

	public String getQueryString();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public String getRemoteAddr();

	public int getServerPort();

	/**
	 * Reads parameters from the body as well; decodeVals controls decoding of their values.
	 */
	public void parseBodyForParams(boolean decodeVals);
}
