/*
 * Returns a new HashSet of the common elements and leaves both argument sets unchanged.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils
{
	public static <T> Set<T> intersection(Set<T> set1, Set<T> set2)
	{
		Set<T> result = new HashSet<T>(set1);
		result.retainAll(set2);
		return result;
	}
}
