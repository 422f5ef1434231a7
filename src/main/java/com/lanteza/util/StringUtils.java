/*
 * String helpers that accept null: null counts as empty, has length 0 and becomes the empty
 * string.
 */
package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}

	public static String valueOf(String str)
	{
		return str == null ? "" : str;
	}
}
