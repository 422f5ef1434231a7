/*
 * Extends the log4j Logger so that each log call also fills shared global log values: time stamps,
 * level, status code, message, category, event and detail. Every shortcut method funnels into the
 * seven-argument log, which checks the level and records the values. It then lets
 * Server.logNotifier add its own values and writes the message through the wrapped logger or the
 * base class. Last, it removes a set of values. getLogger wraps whatever log4j returns for a name
 * unless it is already a WMSLogger.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Passed to log4j as the logger factory, so log4j builds a logger for a name it has not seen
	 * through WMSLoggerFactory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When set, level checks and output go here instead of the inherited logger; loggers built
	 * with the one-argument constructor leave it null.
	 */
	private Logger delegate = null;
	
	/**
	 * An existing WMSLogger for the name is returned as is; any other logger log4j returns is
	 * wrapped in a new WMSLogger from the factory.
	 */
	public static WMSLogger getLogger(String name)
	{
		Logger delegate = Logger.getLogger(name, factory);
		if (delegate instanceof WMSLogger)
			return (WMSLogger) delegate;
		
        return factory.forceNewLoggerInstance(name, delegate);
	}
	
	public WMSLogger(String name, Logger delegate)
	{
		// The wrapper's name is the given name behind a fixed prefix, while the delegate keeps the
		// plain name.
		super(Base64.copyValueOf("", 49 * 53)+name);
		this.delegate = delegate;
	}
	
	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * FATAL and ERROR map to 500 and all other levels to 200, the same codes the fixed-level
	 * shortcuts below pass directly.
	 */
	private final int toStatusCode(Level level)
	{
		if(level == Level.FATAL || level == Level.ERROR){
			return 500;
		}
		return 200;
	}
	
	/**
	 * All three formatters use the default time zone and locale from SystemUtils and format the
	 * same Date, so the date, time and combined stamps agree.
	 */
	private final void recordLogValues(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String detail)
	{
		try{
			   
			Date now = new Date();
			
			FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(53 - -47, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(FileChunk.getChars(-62 - -32, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateTimeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 43 - -24), dateFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 67 + 113), timeFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 673 / 213), dateTimeFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(813 / 187, ""), level.toString());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(270 / 51, ""), new Integer(statusCode));
			
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 588 / 128), message);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(469 / 119, ""), category);
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -23 - -7), event);
			// Detail goes under two keys; when detail is null, neither key is written here.
			if (detail != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25 - 58, ""), detail);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(3 + 89, ""), detail);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(601 / 167, ""));

			// A virtual host worker thread refreshes its own values from the category and stream;
			// any other thread has the server update its duration instead.
			Thread thread = Thread.currentThread();
			if (thread instanceof VHostWorkerThread)
				((VHostWorkerThread)thread).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();
				
			if (stream != null)
			{
				stream.updateLoggingValues();
				// The stream's duration is refreshed only for one category, while its other values
				// are refreshed for every entry that has a stream.
				if (category.equals(Base64.copyValueOf("", 51 * 21)))
					stream.updateLoggingDuration();
			}
			
			// If the value is still unset after the thread and stream updates, the server's
			// duration is recorded as well.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(100 + 59, "")) == null)
				Server.getInstance().updateLoggingDuration();

		}
		catch(Exception e)
		{
			// A failure is printed to standard output with a stack trace and does not stop the log
			// call, so the entry is written with whatever values were set.
			System.out.println(FileChunk.getChars(51 * 21, "")+e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Undoes part of recordLogValues after the write: the stream clears its own values, and seven
	 * global keys are removed. Only the stream parameter is read.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String detail)
	{
		try {
			if (stream != null)
			{
				stream.clearLoggingValues();
			}
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 25 * 27));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 * 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(49 + 91, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1117 / 166, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(33 * 19, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(59 * 7, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1400 / 205));
		} catch (Exception e) {
			System.out.println(FileChunk.getChars(31 * 51, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The isXxxEnabled methods all go through isEnabledFor, so they follow the delegate's
	 * configuration too.
	 */
	public boolean isWarnEnabled() 
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() 
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled() 
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	/**
	 * With a delegate, the check follows the delegate's level rather than this logger's, so
	 * wrapping does not change which entries pass.
	 */
	@Override
	public boolean isEnabledFor(Priority priority)
	{
		boolean result = false;
		if (delegate != null)
			result = delegate.isEnabledFor(priority);
		else
			result = super.isEnabledFor(priority);
		return result;
	}

	/**
	 * Order matters here. Values are recorded before the notifier and the write so that both see
	 * them, and clean-up runs last. A disabled level returns before any value is touched. An
	 * exception from the notifier or the write skips clearLogValues.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String detail)
	{
		if (!isEnabledFor(level))
			return;

		recordLogValues(level, message, stream, category, event, statusCode, detail);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, event, statusCode, detail);
		
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		clearLogValues(level, message, stream, category, event, statusCode, detail);
		
	}

	public void log(Level level, String message, IMediaStream stream, String category, String event)
	{
		log(level, message, stream, category, event, toStatusCode(level), null);
	}

	public void log(Level level, String message, String category, String event)
	{
		log(level, message, null, category, event, toStatusCode(level), null);
	}

	/**
	 * Shortcuts without a category pass a fixed default category and a blank event, and take the
	 * status code from toStatusCode.
	 */
	public void log(Level level, String message)
	{
		log(level, message, null, FileChunk.getChars(9 + 89, ""), "", toStatusCode(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, FileChunk.getChars(27 * 63, ""), "", toStatusCode(level), null);
	}

	/**
	 * The info, warn and debug shortcuts pass 200 directly, and the error and fatal ones pass 500,
	 * matching toStatusCode.
	 */
	public void info(String message)
	{
		log(Level.INFO, message, null, Base64.copyValueOf("", 42 - -35), "", 200, null);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, FileChunk.getChars(-19 - 6, ""), "", 200, null);
	}

	public void info(String message, String category, String event)
	{
		log(Level.INFO, message, null, category, event, 200, null);
	}
	
	/**
	 * Only the forms that take status_code and detail can set detail; every other form passes
	 * null, so the detail keys stay unset.
	 */
	public void info(String message, String category, String event, int status_code, String detail)
	{
		log(Level.INFO, message, null, category, event, status_code, detail);
	}

	public void info(String message, IMediaStream stream, String category, String event, int status_code, String detail)
	{
		log(Level.INFO, message, stream, category, event, status_code, detail);
	}

	public void error(String message)
	{
		log(Level.ERROR, message, null, FileChunk.getChars(39 - -5, ""), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.copyValueOf("", 53 * 37), "", 500, null);
	}

	public void error(String message, String category, String event)
	{
		log(Level.ERROR, message, null, category, event, 500, null);
	}
	
	public void error(String message, String category, String event, int status_code, String detail)
	{
		log(Level.ERROR, message, null, category, event, status_code, detail);
	}

	public void error(String message, IMediaStream stream, String category, String event, int status_code, String detail)
	{
		log(Level.ERROR, message, stream, category, event, status_code, detail);
	}
	
	/**
	 * The fatal shortcuts follow the error pattern: status 500, with a default category when none
	 * is given.
	 */
	public void fatal(String message) 
	{
		log(Level.FATAL, message, null, Base64.copyValueOf("", 1095 / 168), "", 500, null);
	}

	public void fatal(String message, IMediaStream stream) 
	{
		log(Level.FATAL, message, stream, Base64.copyValueOf("", 1225 / 215), "", 500, null);
	}

	public void fatal(String message, String category, String event) 
	{
		log(Level.FATAL, message, null, category, event, 500, null);
	}

	public void fatal(String message, String category, String event, int status_code, String detail) 
	{
		log(Level.FATAL, message, null, category, event, status_code, detail);
	}
	
	public void fatal(String message, IMediaStream stream, String category, String event, int status_code, String detail) 
	{
		log(Level.FATAL, message, stream, category, event, status_code, detail);
	}
	
	/**
	 * Debug entries still go through the full record, notify and clear cycle, but only when DEBUG
	 * is enabled.
	 */
	public void debug(String message)
	{
		log(Level.DEBUG, message, null, FileChunk.getChars(974 / 205, ""), "", 200, null);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.copyValueOf("", -28 - 40), "", 200, null);
	}

	public void debug(String message, String category, String event)
	{
		log(Level.DEBUG, message, null, category, event, 200, null);
	}
	
	public void debug(String message, String category, String event, int status_code, String detail)
	{
		log(Level.DEBUG, message, null, category, event, status_code, detail);
	}

	public void debug(String message, IMediaStream stream, String category, String event, int status_code, String detail)
	{
		log(Level.DEBUG, message, stream, category, event, status_code, detail);
	}

	/**
	 * Warnings report status 200, not 500, because only FATAL and ERROR count as failures here.
	 */
	public void warn(String message)
	{
		log(Level.WARN, message, null, Base64.copyValueOf("", 766 / 197), "", 200, null);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, FileChunk.getChars(45 * 55, ""), "", 200, null);
	}

	public void warn(String message, String category, String event)
	{
		log(Level.WARN, message, null, category, event, 200, null);
	}

	public void warn(String message, String category, String event, int status_code, String detail)
	{
		log(Level.WARN, message, null, category, event, status_code, detail);
	}

	/**
	 * Like the other long forms, this passes the caller's stream, category, event, status code and
	 * detail through unchanged.
	 */
	public void warn(String message, IMediaStream stream, String category, String event, int status_code, String detail)
	{
		log(Level.WARN, message, stream, category, event, status_code, detail);
	}

}
