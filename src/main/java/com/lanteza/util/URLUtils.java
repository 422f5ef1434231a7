/*
 * Helpers for building URLs: form-encoding a value as UTF-8, appending a query string, and turning
 * a file path into a file URI.
 */
package com.lanteza.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils
{
	public static String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// Joins with & when the URL already holds a ?, else with ?.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}

	public static String pathToFileURL(String path)
	{
		return new File(path).toURI().toString();
	}
}
