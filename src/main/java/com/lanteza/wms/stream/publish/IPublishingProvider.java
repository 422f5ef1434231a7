/*
 * A stream channel uses this contract: it calls play repeatedly until it returns false, may seek
 * before the first play, and sets a duration to cut playback short.
 */
package com.lanteza.wms.stream.publish;

/**
 * A source that a publisher is fed from: each play call pushes the packets that are due and tells
 * whether there is more to come.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long offset);
	public boolean seek(long offset, int seekType);
	public void close();
	/**
	 * Stream passes durations in milliseconds: an item's length times 1000.
	 */
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
}
