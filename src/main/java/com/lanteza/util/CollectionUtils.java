/*
 * Null-tolerant collection checks: null is treated as empty, with size 0.
 */
package com.lanteza.util;

import java.util.Collection;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}
}
