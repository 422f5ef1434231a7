/*
 * Hands out unique positive ids, random or requested, held in one set until they are released.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> ids = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		int id;
		do
		{
			// Draws from 1 to Integer.MAX_VALUE-1, so an id is never 0 or -1, and tryToGetId can
			// use -1 to report failure.
			id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
		}
		while (ids.contains(id));
		ids.add(id);
		return id;
	}

	public synchronized int tryToGetId(int id)
	{
		return ids.add(id) ? id : -1;
	}

	public synchronized void releaseId(int id)
	{
		ids.remove(id);
	}
}
