/*
 * Represents an inclusive span of entry indices with an emptiness test, a membership test and the
 * intersection of two spans.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of entry indices; a negative start marks an empty range.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// An end before the start also counts as empty, as do the two -1 defaults.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}

	public static IndexRange intersection(IndexRange range1, IndexRange range2)
	{
		if (range1 == null || range2 == null || range1.isEmpty() || range2.isEmpty())
			return new IndexRange();
		// Keeps the later start and the earlier end. For example, [2,8] and [5,12] give [5,8],
		// while [2,4] and [6,9] give start 6 and end 4, which is an empty range.
		int start = Math.max(range1.startIndex, range2.startIndex);
		int end = Math.min(range1.endIndex, range2.endIndex);
		if (end < start)
			return new IndexRange();
		return new IndexRange(start, end);
	}

	public String toString()
	{
		return "[" + startIndex + "," + endIndex + "]";
	}
}
