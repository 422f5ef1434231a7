/*
 * Writes a log4j properties file that sends one application instance's logger to a FileAppender
 * and passes it to WMSLoggerFactory.initializeLogging for a vhost. The test then logs through that
 * instance's WMSLogger. It checks that the file's entries are stored on the vhost without the file
 * being created at that point. It also checks that INFO and ERROR reach both the file and
 * Server.logNotifier while DEBUG reaches neither, and that the status code defaults to 200.
 */
package com.lanteza.wms.logging;

import static org.junit.Assert.*;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.junit.Test;

// A vhost's log4j file, read by WMSLoggerFactory.initializeLogging as VHost.initLogging reads it, and applied to the
// loggers of an application instance when the instance is created
public class WMSLoggerFactoryTest
{
	static final String VHOST = "spine2b-log";

	@Test
	public void applicationInstanceLogsToTheAppendersOfTheVHostLogFile() throws Exception
	{
		Path dir = Files.createTempDirectory("log");
		File logFile = dir.resolve("instance.log").toFile();
		// The logger name joins the vhost, application and instance names with no separator. The
		// same string is passed to getLoggerObj below.
		String loggerName = VHOST + "live" + "_definst_";
		Properties config = new Properties();
		config.setProperty("log4j.logger." + loggerName, "INFO, spine2b");
		// With additivity off, events from this logger do not go to the root logger's appenders.
		config.setProperty("log4j.additivity." + loggerName, "false");
		config.setProperty("log4j.appender.spine2b", "org.apache.log4j.FileAppender");
		config.setProperty("log4j.appender.spine2b.File", logFile.getPath());
		config.setProperty("log4j.appender.spine2b.layout", "org.apache.log4j.PatternLayout");
		// The pattern writes only the level and the message, which is the form the final file
		// comparison expects.
		config.setProperty("log4j.appender.spine2b.layout.ConversionPattern", "%p %m%n");
		File configFile = dir.resolve("log4j.properties").toFile();
		try (FileOutputStream out = new FileOutputStream(configFile))
		{
			config.store(out, null);
		}

		List<String> notified = new ArrayList<String>();
		try
		{
			IVHost vhost = StreamingHost.initializedVHost(VHOST, "live");
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configFile.getPath()), vhost);
			// the file's entries are kept for the contexts, not applied to the root configuration
			assertEquals(logFile.getPath(), vhost.getDynamicLogProperties().getProperty("log4j.appender.spine2b.File"));
			assertFalse(logFile.exists());

			IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
			// The notifier is installed only after the instance exists and keeps only the stream
			// category. That leaves the three calls below as the only source of entries.
			Server.logNotifier = (level, message, stream, category, event, statusCode, detail) ->
			{
				if ("stream".equals(category))
					notified.add(level + " " + message + " " + category + " " + event + " " + statusCode);
			};
			WMSLogger logger = WMSLoggerFactory.getLoggerObj(appInstance);
			assertSame(logger, WMSLoggerFactory.getInstance().getLoggerObj(loggerName));
			logger.info("played", "stream", "play");
			// Only the error call passes a status, 404. Per the expected list, info gets 200, and
			// debug, below the INFO level set in the file, adds nothing.
			logger.error("failed", "stream", "fail", 404, null);
			logger.debug("not logged", "stream", "play");
		}
		finally
		{
			// Cleanup runs even on failure. It clears the static notifier, detaches the file
			// appender and shuts the vhost down in the singleton.
			Server.logNotifier = null;
			LogManager.getLogger(loggerName).removeAllAppenders();
			VHostSingleton.shutdown(VHOST);
		}
		assertEquals(Arrays.asList("INFO played stream play 200", "ERROR failed stream fail 404"), notified);
		// Line endings are normalized so the comparison holds whether the appender writes CRLF or
		// LF.
		assertEquals("INFO played\nERROR failed\n", new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
	}
}
