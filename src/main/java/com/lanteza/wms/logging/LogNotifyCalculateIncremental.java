/*
 * Turns running byte counters and durations into per-entry increments, tracked separately for
 * client entries and stream entries. Each onLog call first removes the increment values from the
 * shared global log values. If the category matches one of the two tracked kinds, it compares the
 * current figures with those saved for the same key and puts the differences back as globals. The
 * saved figures live in two maps that only the synchronized onLog touches, and a closing event
 * drops them.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Last figures seen per client key; the first matching entry for a key creates the item here,
	 * and the closing event removes it.
	 */
	Map<String, ClientLogInfo> clientInfoMap = new HashMap<String, ClientLogInfo>();
	/**
	 * Keyed by address, id and stream name, so one client with two streams keeps two separate
	 * items.
	 */
	Map<String, StreamLogInfo> streamInfoMap = new HashMap<String, StreamLogInfo>();
	
	public LogNotifyCalculateIncremental()
	{
	}

	/**
	 * WMSLogger.log calls this after recording the entry's values and before writing the message,
	 * so the increments put here reach that write. Synchronized because both maps are plain
	 * HashMaps shared across calls.
	 */
	public synchronized void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String detail)
	{
		try
		{
			// remove the incremental values since we will be adding those below if they apply
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(19 - 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 7 * 25));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(508 / 73, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(103 + 30, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 27 + 53));

			// A missing address, id or counter makes a cast or unboxing throw. The empty catch
			// below absorbs it, and the entry is written with no increment values.
			if (category.equals(Base64.copyValueOf("", 29 * 27)))
			{
				String ipAddr = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(25 * 37, ""));
				String idStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 3 * 63))).toString();
				String clientKey = ipAddr+""+idStr;
				
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 2 + 53));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 13 * 11));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(45 - 37, ""));
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				
				ClientLogInfo clientInfo = clientInfoMap.get(clientKey);
				// The first entry for a key saves a baseline and reports zero increments, since
				// there is nothing earlier to subtract.
				if (clientInfo == null)
				{
					clientInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientInfoMap.put(clientKey, clientInfo);
				}
				else
				{
					cs_bytes_inc = clientInfo.setCSBytes(cs_bytes);
					sc_bytes_inc = clientInfo.setSCBytes(sc_bytes);
					x_duration_inc = clientInfo.setDuration(x_duration);
				}
	
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(35 + 79, ""), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -22 - -53), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(53 - -8, ""), new Double(x_duration_inc));
				
				// On the closing event the key is dropped after its last increments are published,
				// so reuse of the same key starts from a fresh baseline.
				if (event.equals(FileChunk.getChars(354 / 64, "")))
					clientInfoMap.remove(clientKey);
			}
			else if (category.equals(Base64.copyValueOf("", 84 + 74)))
			{
				
				// Missing address, id or stream fall back to fixed defaults, so such entries still
				// form a key instead of failing.
				String ipAddr = (String)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 40 - -55));
				if (ipAddr == null)
					ipAddr = FileChunk.getChars(22 - 2, "");
				
				String idStr = Base64.copyValueOf("", -53 - -48);
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(13 * 43, "")) != null)
					idStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(47 - 33, ""))).toString();
				
				String streamName = FileChunk.getChars(113 - 16, "");
				if (stream != null)
					streamName = stream.getSrc()+"";
				
				String streamKey = ipAddr+""+idStr+""+streamName;
	
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(-53 - -3, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(3 + 105, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(363 / 88, ""));
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				
				StreamLogInfo streamInfo = streamInfoMap.get(streamKey);
				if (streamInfo == null)
				{
					streamInfo = new StreamLogInfo(cs_bytes, sc_bytes, x_duration);
					streamInfoMap.put(streamKey, streamInfo);
				}
				else
				{
					cs_bytes_inc = streamInfo.setStreamCSBytes(cs_bytes);
					sc_bytes_inc = streamInfo.setStreamSCBytes(sc_bytes);
					x_duration_inc = streamInfo.setDuration(x_duration);
				}
	
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(231 / 69, ""), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 51 * 25), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -28 - 4), new Double(x_duration_inc));
				
				if (event.equals(FileChunk.getChars(33 * 47, "")))
					streamInfoMap.remove(streamKey);
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Each setter stores the new figure and returns its growth since the previous one, never below
	 * zero.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;

		public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.csBytes = cs_bytes;
			this.scBytes = sc_bytes;
			this.duration = x_duration;
		}
		
		/**
		 * Example: stored 1000, new 1500 returns 500 and stores 1500. A later drop to 200 gives
		 * -1300, which is clamped to 0, and 200 becomes the baseline.
		 */
		public long setCSBytes(long cs_bytes)
		{
			long diff = cs_bytes - csBytes;
			csBytes = cs_bytes;
			if (diff < 0)
				diff = 0;
			return diff;
		};
		
		public long setSCBytes(long sc_bytes)
		{
			long diff = sc_bytes - scBytes;
			scBytes = sc_bytes;
			if (diff < 0)
				diff = 0;
			return diff;
		};
		
		public double setDuration(double duration)
		{
			double diff = duration - this.duration;
			this.duration = duration;
			if (diff < 0)
				diff = 0;
			// Rounds to three decimals: a raw 1.62345 gives Math.round(1623.45) = 1623, so 1.623
			// is returned.
			diff = Math.round(diff*1000.0)/1000.0;
			return diff;
		};
		
	};

	/**
	 * Stream counterpart of ClientLogInfo, with the same store-then-clamp rule and three-decimal
	 * rounding of duration.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0;

		public StreamLogInfo(long streamCSBytes, long streamSCBytes, double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long streamCSBytes)
		{
			long diff = streamCSBytes - this.streamCSBytes;
			this.streamCSBytes = streamCSBytes;
			if (diff < 0)
				diff = 0;
			return diff;
		};
		
		public long setStreamSCBytes(long streamSCBytes)
		{
			long diff = streamSCBytes - this.streamSCBytes;
			this.streamSCBytes = streamSCBytes;
			if (diff < 0)
				diff = 0;
			return diff;
		};
		
		public double setDuration(double duration)
		{
			double diff = duration - this.duration;
			this.duration = duration;
			if (diff < 0)
				diff = 0;
			diff = Math.round(diff*1000.0)/1000.0;
			return diff;
		};
		
	};
	
}
