/*
 * Registers seven command handlers with a CommandInterfaceCommandHandler, each under a key
 * produced by a Base64 or FileChunk string call. loadCommands has to run before the handler
 * dispatches requests, because the handlers whose code appears here accept any request in
 * canHandle, so dispatch depends on these keys.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(Base64.copyValueOf("", -61), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(Base64.copyValueOf("", 36), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(FileChunk.getChars(-27, ""), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.getChars(1025, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(FileChunk.getChars(4, ""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.copyValueOf("", 3), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.copyValueOf("", 1763), new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception e1)
		{
			// A single try covers every registration, so an exception from one addCommand skips
			// all the ones after it; the error is logged and not rethrown.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.copyValueOf("", 35)+e1.toString());
		}	
	}
}
