/*
 * Keeps running totals of messages and bytes in three groups (incoming, outgoing and lost) and
 * works out per-second rates from them. Each group has its own lock, so updates to one group never
 * wait on another. The increment methods add to the totals, and add, addDifference, doSet and
 * clear combine or reset whole counters. The rate getters compare the current total with a stored
 * baseline for that measure and move the baseline forward over time, so the rate state changes
 * only when a rate getter is called.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, the increment methods that take a size print a line before counting; clone does
	 * not copy it, so a clone starts with it off.
	 */
	private boolean debugLog = false;
	
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	
	private long messagesLossBytes = 0;

	/**
	 * Lock rules: inLock guards messagesInCount, messagesInBytes, fileInBytes and their rate
	 * slots; outLock guards the three outgoing totals; lossLock guards the two loss totals.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	/**
	 * Minimum age, in milliseconds, of the baseline before a new snapshot is taken, and of that
	 * snapshot before it replaces the baseline. With frequent reads, a rate therefore covers about
	 * 2 to 4 seconds of history; with rare reads it covers longer.
	 */
	private long rateIntervalMillis = 2 * 1000L;
	
	/**
	 * Rate state per measure, indexed by the *_INDEX constants: windowStartCounts is the baseline
	 * total, and pendingCounts is a later snapshot waiting to become the baseline.
	 */
	private long windowStartCounts[] = new long[8];
	private long pendingCounts[] = new long[8];
	
	/**
	 * Times matching the counts above; -1 marks an unset slot.
	 */
	private long windowStartTimes[] = new long[8];
	private long pendingStartTimes[] = new long[8];
	
	private final static int ICOUNT_INDEX=0;
	private final static int OCOUNT_INDEX=1;
	private final static int LCOUNT_INDEX=2;
	private final static int IBYTES_INDEX=3;
	private final static int OBYTES_INDEX=4;
	private final static int LBYTES_INDEX=5;
	private final static int FINBYTES_INDEX=6; //file in bytes
	private final static int FOUTBYTES_INDEX=7; //file out bytes
	
	/**
	 * Every baseline starts at creation time with a total of 0 and no pending snapshot, so the
	 * first rate read measures from construction.
	 */
	public IOPerformanceCounter()
	{	
		long curTimeMillis = System.currentTimeMillis();
		
		for(int i=0;i<8;i++)
		{
			this.windowStartCounts[i] = 0;
			this.pendingCounts[i] = 0;
			
			this.windowStartTimes[i] = curTimeMillis;
			this.pendingStartTimes[i] = -1;
		}
	}
	
	/**
	 * Copies all four rate values of one slot, so the clone continues the same rate windows
	 * instead of starting over.
	 */
	private final void copySlot(int slot,IOPerformanceCounter dest)
	{
		dest.windowStartCounts[slot]=this.windowStartCounts[slot];
		dest.pendingCounts[slot]=this.pendingCounts[slot];

		dest.windowStartTimes[slot]=this.windowStartTimes[slot];
		dest.pendingStartTimes[slot]=this.pendingStartTimes[slot];
	}

	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// The new counter brings its own locks and its default rate interval.
		IOPerformanceCounter ret = new IOPerformanceCounter();
		
		// Each group is copied under its own lock, so every group is consistent in itself, but the
		// three groups may be captured at slightly different moments.
		synchronized(inLock)
		{
			ret.messagesInCount=this.messagesInCount;
			ret.messagesInBytes=this.messagesInBytes;
			ret.fileInBytes=this.fileInBytes;

			copySlot(ICOUNT_INDEX, ret);
			copySlot(IBYTES_INDEX, ret);
			copySlot(FINBYTES_INDEX, ret);
		}
		
		synchronized(outLock)
		{
			ret.messagesOutCount=this.messagesOutCount;
			ret.messagesOutBytes=this.messagesOutBytes;
			ret.fileOutBytes=this.fileOutBytes;

			copySlot(OCOUNT_INDEX, ret);
			copySlot(OBYTES_INDEX, ret);
			copySlot(FOUTBYTES_INDEX, ret);
		}
		
		synchronized(lossLock)
		{
			ret.messagesLossCount=this.messagesLossCount;
			ret.messagesLossBytes=this.messagesLossBytes;

			copySlot(LCOUNT_INDEX, ret);
			copySlot(LBYTES_INDEX, ret);
		}
		
		return ret;
	}
	
	/**
	 * Adds to each total the change pc shows over pcPrevious; a null pcPrevious counts as all
	 * zeros, so the whole of pc is added. Example: this in-count 10, pc 25, pcPrevious 20 gives
	 * 15. The fields of pc and pcPrevious are read directly, without taking their locks, and no
	 * rate slots change.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter pc,IOPerformanceCounter pcPrevious)
	{
		synchronized(inLock)
		{
			this.messagesInCount = this.messagesInCount + ( pc.messagesInCount - ( pcPrevious==null ? 0:pcPrevious.messagesInCount ));
			this.messagesInBytes = this.messagesInBytes + ( pc.messagesInBytes - ( pcPrevious==null ? 0:pcPrevious.messagesInBytes ));
			this.fileInBytes = this.fileInBytes + ( pc.fileInBytes - ( pcPrevious==null ? 0:pcPrevious.fileInBytes ));
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = this.messagesOutCount + ( pc.messagesOutCount - ( pcPrevious==null ? 0:pcPrevious.messagesOutCount ));
			this.messagesOutBytes = this.messagesOutBytes + ( pc.messagesOutBytes - ( pcPrevious==null ? 0:pcPrevious.messagesOutBytes ));
			this.fileOutBytes = this.fileOutBytes + ( pc.fileOutBytes - ( pcPrevious==null ? 0:pcPrevious.fileOutBytes ));
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount = this.messagesLossCount + ( pc.messagesLossCount - ( pcPrevious==null ? 0:pcPrevious.messagesLossCount ));
			this.messagesLossBytes = this.messagesLossBytes + ( pc.messagesLossBytes - ( pcPrevious==null ? 0:pcPrevious.messagesLossBytes ));
		}
	}

	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}

	@NoMBean
	public void add(IOPerformanceCounter pc)
	{

		
		// This counter's group lock stays held while pc's getters take the matching lock of pc.
		synchronized(inLock)
		{
			this.messagesInCount += pc.getMessagesInCount();
			this.messagesInBytes += pc.getMessagesInBytes();
			this.fileInBytes += pc.getFileInBytes();
	
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount += pc.getMessagesOutCount();
			this.messagesOutBytes += pc.getMessagesOutBytes();
			this.fileOutBytes += pc.getFileOutBytes();
	
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount += pc.getMessagesLossCount();
			this.messagesLossBytes += pc.getMessagesLossBytes();
			
		}
	}

	/**
	 * Overwrites every total with pc's values group by group; rate slots are left as they are.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter pc)
	{
		
		synchronized(inLock)
		{
			this.messagesInCount = pc.getMessagesInCount();
			this.messagesInBytes = pc.getMessagesInBytes();
			this.fileInBytes = pc.getFileInBytes();
	
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = pc.getMessagesOutCount();
			this.messagesOutBytes = pc.getMessagesOutBytes();
			this.fileOutBytes = pc.getFileOutBytes();
	
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount = pc.getMessagesLossCount();
			this.messagesLossBytes = pc.getMessagesLossBytes();
			
		}
	}

	@NoMBean
	public long incrementMessagesIn(long size)
	{
		// The debug line (text from Base64.copyValueOf, the size, and the projected byte total) is
		// printed before the lock is taken.
		if(debugLog)
			System.out.println(Base64.copyValueOf("", 21 * 31) + size + "" + (messagesInBytes + size));

		synchronized(inLock)
		{
			this.messagesInCount += 1;
			this.messagesInBytes += size;
			
			// Returns the new byte total, not the message count.
			return messagesInBytes;
		}
	}
	
	/**
	 * Adds to the incoming file byte total only; message count and message bytes are unchanged.
	 */
	@NoMBean
	public long incrementFileIn(long size)
	{
		synchronized(inLock)
		{
			this.fileInBytes += size;
			
			return this.fileInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn(long size, long count)
	{	
		if(debugLog)
			System.out.println(Base64.copyValueOf("", 1259 / 188) + size + "" + (messagesInBytes + size));

		synchronized(inLock)
		{
			// Records a batch in one call. Example: size 3000 with count 4 raises the count by 4
			// and the bytes by 3000.
			this.messagesInCount += count;
			this.messagesInBytes += size;
			
			return messagesInBytes;
		}
	}
	
	/**
	 * Adds bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesIn(long size)
	{	
		if(debugLog)
			System.out.println(FileChunk.getChars(25 + 66, "") + size + "" + (messagesInBytes + size));

		synchronized(inLock)
		{
			this.messagesInBytes += size;
			
			return messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			this.messagesInCount += 1;

			// Unlike the sized variants, this returns the new message count.
			return messagesInCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long size)
	{
		if(debugLog)
			System.out.println(Base64.copyValueOf("", 515 / 90) + size + "" + (messagesOutBytes + size));

		synchronized(outLock)
		{
			this.messagesOutCount += 1;
			this.messagesOutBytes += size;
			
			return messagesOutBytes;
		}
	}
	
	/**
	 * Outgoing file bytes only; returns the new file total.
	 */
	@NoMBean
	public long incrementFileOut(long size)
	{
		synchronized(outLock)
		{
			this.fileOutBytes += size;
			
			return this.fileOutBytes;
		}
	}
	
	/**
	 * Counts one lost message of the given size and returns the new lost-byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long size)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount += 1;
			this.messagesLossBytes += size;
			
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long size, long count)
	{
		if(debugLog)
			System.out.println(FileChunk.getChars(1 - 39, "") + size + "" + (messagesOutBytes + size));

		synchronized(outLock)
		{
			this.messagesOutCount += count;
			this.messagesOutBytes += size;
			
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long size, long count)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount += count;
			this.messagesLossBytes += size;
			
			return messagesLossBytes;
		}
	}
	
	/**
	 * Adds outgoing bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesOut(long size)
	{
		if(debugLog)
			System.out.println(Base64.copyValueOf("", -5 - -49) + size + "" + (messagesOutBytes + size));

		synchronized(outLock)
		{
			this.messagesOutBytes += size;
			
			return messagesOutBytes;
		}
	}
	
	/**
	 * Adds lost bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesLoss(long size)
	{	
		synchronized(lossLock)
		{
			this.messagesLossBytes += size;
			
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			this.messagesOutCount += 1;

			return messagesOutCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		// Returns the new loss count.
		synchronized(lossLock)
		{
			this.messagesLossCount += 1;

			return messagesLossCount;
		}
	}

	public long getMessagesInCount()
	{
		// Holding the group lock makes the 64-bit read atomic and visible across threads, which a
		// plain long read does not promise.
		synchronized(inLock)
		{
			return this.messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return this.messagesOutCount;
		}
	}

	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return this.messagesLossCount;
		}
	}

	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return this.messagesInBytes;
		}
	}

	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return this.fileInBytes;
		}
	}

	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return this.fileOutBytes;
		}
	}

	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return this.messagesLossBytes;
		}
	}
	
	/**
	 * Returns the rounded per-second change of newVal since the baseline. Every caller holds the
	 * lock of the measure's group, which this method relies on because it reads and writes the
	 * slot arrays.
	 */
	private final long calculateRate(int measure,long newVal)
	{
		long val = 0; 
		
		long curTimeMillis = System.currentTimeMillis();

		// With no baseline set, the current value becomes the baseline and the rate is 0.
		if(windowStartTimes[measure] == -1)					//first iteration
		{
			windowStartTimes[measure] = curTimeMillis;
			windowStartCounts[measure] = newVal;
		}
		else
		{
			// Example: baseline 100 at time T, newVal 600 at T+2500 ms gives 500 * 1000 / 2500 =
			// 200 per second. When t is 0, the rate stays 0 rather than dividing by zero.
			long t = curTimeMillis - windowStartTimes[measure];
			if (t > 0)
				val = Math.round(((double) (newVal - windowStartCounts[measure])) * 1000.0 / ((double) t));

			// The rate above always uses the old baseline; only afterwards is the window moved.
			// Once the baseline is older than the interval, the current value is saved as the
			// pending snapshot.
			if (pendingStartTimes[measure] == -1)	// if pending is not set then recheck time
			{
				if (curTimeMillis - windowStartTimes[measure] > rateIntervalMillis)
				{
					pendingStartTimes[measure] = curTimeMillis;
					pendingCounts[measure] = newVal;
				}
			}
			else if ((curTimeMillis - pendingStartTimes[measure]) > rateIntervalMillis)
			{	// copy pending to windowStart
				windowStartTimes[measure] = pendingStartTimes[measure];
				windowStartCounts[measure] = pendingCounts[measure];
				// reset pending slot
				pendingStartTimes[measure] = -1;
				pendingCounts[measure] = 0;
			}
		}
		
		return val;
	}
	
	/**
	 * Reading a rate also moves its window forward, so how often these getters are called affects
	 * the span they average over.
	 */
	public long getMessagesInCountRate()
	{
		long tempMessagesInCount = 0;
		
		synchronized(inLock)
		{
			tempMessagesInCount = calculateRate(ICOUNT_INDEX, this.messagesInCount);
		}

		return tempMessagesInCount;
	}
	
	public long getMessagesOutCountRate()
	{
		long tempMessagesOutCount = 0;
		
		synchronized(outLock)
		{
			tempMessagesOutCount = calculateRate(OCOUNT_INDEX, this.messagesOutCount);
		}

		return tempMessagesOutCount;
	}
	
	public long getMessagesLossCountRate()
	{
		long tempMessagesLossCount = 0;
		
		synchronized(lossLock)
		{
			tempMessagesLossCount = calculateRate(LCOUNT_INDEX, this.messagesLossCount);
		}

		return tempMessagesLossCount;
	}
	
	/**
	 * The result is a double but always a whole number, because calculateRate rounds to a long.
	 */
	public double getMessagesInBytesRate()
	{
		double tempMessagesInBytes = 0;
		
		synchronized(inLock)
		{
			tempMessagesInBytes = calculateRate(IBYTES_INDEX, this.messagesInBytes);
		}

		return tempMessagesInBytes;
	}

	public double getFileInBytesRate()
	{
		double tempFileInBytes = 0;
		
		synchronized(inLock)
		{
			tempFileInBytes = calculateRate(FINBYTES_INDEX, this.fileInBytes);
		}

		return tempFileInBytes;
	}
	
	public double getMessagesOutBytesRate()
	{
		double tempMessagesOutBytes = 0;
		
		synchronized(outLock)
		{
			tempMessagesOutBytes = calculateRate(OBYTES_INDEX, this.messagesOutBytes);
		}


		return tempMessagesOutBytes;
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double tempFileOutBytes = 0;
		
		synchronized(outLock)
		{
			tempFileOutBytes = calculateRate(FOUTBYTES_INDEX, this.fileOutBytes);
		}

		return tempFileOutBytes;
	}

	public double getMessagesLossBytesRate()
	{
		double tempMessagesLossBytes = 0;
		
		synchronized(lossLock)
		{
			tempMessagesLossBytes = calculateRate(LBYTES_INDEX, this.messagesLossBytes);
		}

		return tempMessagesLossBytes;
	}
	

	public void dummy()
	{
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
