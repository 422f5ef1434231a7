/*
 * Maps each command name to an ordered list of candidate commands and picks, per request, the
 * first candidate that says it can handle it. Every read and write of the map holds lock, and the
 * getters return copies so callers can iterate without it. Commands registered by class name are
 * created through their no-argument constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String commandName, String className)
	{
		addCommand(commandName, className, -1);
	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand command)
	{
		addCommand(commandName, command, -1);
	}

	/**
	 * If the class cannot be loaded or instantiated, or is not an ICommandInterfaceCommand, the
	 * failure is logged and nothing is registered.
	 */
	public void addCommand(String commandName, String className, int index)
	{
		ICommandInterfaceCommand command = null;
		try
		{
			while (command == null)
			{
				Class<?> commandClass = Class.forName(className);
				if (commandClass == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.copyValueOf("", -10 - -21) + className);
					break;
				}
	
				command = (ICommandInterfaceCommand)commandClass.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.copyValueOf("", 71 + 14) + className);
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.getChars(43 - 57, "") + e.toString());
		}
		
		if (command != null)
			addCommand(commandName, command, index);
	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand command, int index)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(commandName);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(commandName, commandList);
			}
			
			// An index inside the current list inserts there and shifts later entries back, giving
			// the new command priority; any other index, including -1 or the list size, appends.
			// With two entries, index 0 puts the new one first and index 5 puts it last.
			if (index >= 0 && index < commandList.size())
				commandList.add(index, command);
			else
				commandList.add(command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized(lock)
		{
			commandNames.addAll(commandsByName.keySet());
		}
		return commandNames;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> ret = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(commandName);
			if (list != null)
				ret.addAll(list);
		}
		
		return ret;
	}
	
	/**
	 * Candidates are tried in list order, and a canHandle that throws counts as false; null is
	 * returned when the name is unknown or no candidate accepts. canHandle runs while holding
	 * lock, so a slow check delays registrations and other lookups.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand command = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(commandName);
			if (list != null)
			{
				for (ICommandInterfaceCommand cmd : list)
				{
					boolean handled = false;
					try
					{
						handled = cmd.canHandle(request);
					}
					catch(Exception e) {}
					if (handled)
					{
						command = cmd;
						break;
					}
				}
			}
		}
		return command;
	}
}
