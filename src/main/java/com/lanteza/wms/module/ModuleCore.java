/*
 * Handles the stream commands a connected client sends: creating, resetting, releasing and
 * deleting numbered stream slots, publishing, playing, seeking and pausing, and answering queries
 * about the server, the client and stored media files. Each public handler gets the client, the
 * request (its source id names the stream slot the command came in on) and the AMF argument list.
 * It looks the stream up in the application instance's MediaStreamMap and, for most state changes,
 * changes it while holding a lock on that stream object. Replies go out either through sendResult
 * or as ResponseFunction status objects added to the client's response queue. Both play handlers
 * parse their arguments and then pass them to one of three private helpers, chosen by the reset
 * value, and each helper checks access before it acts.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Declares no fields of its own, so all the state these handlers touch lives in the client, the
 * application instance and the stream objects they reach through it.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Gets the next stream index for this client from the map, creates the stream in that slot
	 * (third argument true), stores the id as the client's last stream id and replies with it. The
	 * reply and the stored id do not depend on whether getStream returned a stream; only the log
	 * entry does.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex(client);

		IMediaStream stream=streams.getStream(client, streamId, true);
		// The log entry is written only if a stream came back and the client is still connected;
		// the id is stored and returned below in either case.
		if(stream!=null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(51 * 29, ""), "", 200, Base64.copyValueOf("", 39 * 53) + client.getStreamType() + Base64.copyValueOf("", 1090 / 211) + streamId);
		}
		((Client)client).setLastStreamId(streamId);
		// The new slot id is the whole reply; the caller uses it as the source id of later
		// commands such as publish and play.
		sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds the stream in a slot the client names instead of allocating one. A stream already
	 * in that slot is closed through the client and removed from the map first, then the slot is
	 * created again with the same id. Unlike createStream, no result is sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		// Zero means no usable id. A short argument list or a non-numeric argument leaves it at 0,
		// and then the method does nothing.
		int streamId = 0;
		if (params.size() >= 4) 
		{
			AMFData val4 = params.get(PARAM1);
			// AMF numbers arrive as Double and are truncated to int, so 3.0 becomes 3 and 3.9 also
			// becomes 3.
			if (val4.getType() == AMFData.DATA_TYPE_NUMBER) 
				streamId = ((Double) val4.getValue()).intValue();
		}

		if (streamId > 0)
		{
			IMediaStream stream=streams.getStream(client, streamId);
			// The old stream is closed on the client side and removed from the map before the
			// create call below, so that call runs on a slot that no longer holds it.
			if(stream!=null)
			{
				((Client)client).closeOpenStream(stream);
				streams.removeStream(client, streamId);
			}

			// The stored last stream id changes only if this create call returns a stream.
			stream=streams.getStream(client, streamId, true);
			if(stream!=null)
			{
				if(client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 385 / 63), "", 200, FileChunk.getChars(43 * 59, "") + client.getStreamType() + Base64.copyValueOf("", 9 * 7) + streamId);
				}
				((Client)client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Frees a stream by name. The name in the fourth entry is split into name and extension. If a
	 * stream with that name exists and has an owning client, that owner closes it; otherwise the
	 * name is cleared from the map directly. An error from the owner's close is logged, not
	 * rethrown.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String nsStreamName = FileChunk.getChars(55 * 43, "");
		if (params.size() >= 4) 
		{
			// Without a fourth entry the whole method does nothing.
			nsStreamName = getParamString(params, 3);

			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			String streamExt = FileChunk.getChars(49 * 19, "");
			if (nsStreamName != null)
			{
				// decodeStreamExtension gets the name and a starting extension and returns an
				// array with the name at index 0 and the extension at index 1.
				String[] srtParts = ModuleUtils.decodeStreamExtension(nsStreamName,streamExt);
				
				nsStreamName = srtParts[0];
				streamExt = srtParts[1];
				
				// If the marker string occurs in the name, the query split below is skipped and
				// the name is used whole.
				boolean hasID3Prefix = nsStreamName.indexOf(FileChunk.getChars(404 / 63, "")) >= 0 ? true : false;

				int avgIdx = nsStreamName.indexOf("");
				if (!hasID3Prefix && avgIdx >= 0)
				{
					String query = nsStreamName.substring(avgIdx + 1);
					nsStreamName = nsStreamName.substring(0,avgIdx);
				}
			}
			
			// Stays true unless a stream with an owning client was found; a stream without an
			// owner is handled the same as no stream.
			boolean streamNotFound = true;
			
			IMediaStream stream=streams.getStream(nsStreamName);
			if(stream!=null)
			{
				// The owner may be a different client from the one sending this command, so the
				// close runs on the owner's Client object.
				IClient streamOwnerClient = stream.getClient();
				if(streamOwnerClient!=null)
				{
					try{
						((Client)streamOwnerClient).closeOpenStream(stream);
					}
					catch(Exception e)
					{
						getLogger().error(FileChunk.getChars(13 * 43, "") + nsStreamName + FileChunk.getChars(849 / 164, "") + e.toString());
					}
					// Set after the try block, so the name counts as found even when the close
					// threw.
					streamNotFound = false;
				}
			}
			
			if(streamNotFound)
			{
				// Only names with no owner are cleared from the map here; an owned stream is left
				// to the owner's close.
				streams.clearStreamName(nsStreamName);
			}
			
		}
	}

	/**
	 * Replies with the id stored by the most recent createStream or initStream on this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}

	/**
	 * Closes and removes the stream in the slot the client names. Ids of 0 or below, a missing
	 * argument or a non-numeric argument are ignored.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;
		if (params.size() >= 4) 
		{
			AMFData val4 = params.get(PARAM1);
			if (val4.getType() == AMFData.DATA_TYPE_NUMBER) 
				streamId = ((Double) val4.getValue()).intValue();
		}

		if (streamId > 0)
		{
			// The lookup result goes straight to closeOpenStream, then the slot is removed from
			// the map.
			IMediaStream stream=streams.getStream(client, streamId);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or refuses publishing on the stream in the request's source slot. The name argument
	 * is trimmed, and two reserved values turn it into null, which closes the stream instead. The
	 * first token of an optional option string selects record or append mode. Under the stream
	 * lock the access result decides between a success and a denial status for the stream's
	 * client; on success the stream is configured, registered with the client, started, logged and
	 * announced to listeners.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

        // Put into every status object this method builds.
        double clientId = client.getClientId();
		String nsStreamName = null;
		String streamName = "";
		String streamExt = FileChunk.getChars(219 / 51, "");
		String query = "";

		// Both start false; append is replaced by the stream's own flag once the stream is found,
		// so the option string can only turn append on, never off.
		boolean append = false;
		boolean record = false;
		
		// The source id of the request is the slot this publish applies to.
		int streamId = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData param = params.get(PARAM1);
			if (param.getType() == AMFData.DATA_TYPE_STRING)
            {
				nsStreamName = (String) param.getValue();
				if(nsStreamName != null)
				{
					nsStreamName = nsStreamName.trim();
					
					// Either of two reserved names, compared ignoring case, is taken as no name,
					// which sends control to the close branch at the end.
					if(nsStreamName.equalsIgnoreCase(Base64.copyValueOf("", 19 * 63)) || nsStreamName.equalsIgnoreCase(FileChunk.getChars(1118 / 230, "")))
						nsStreamName = null;
				}
            }
		}

		if(nsStreamName != null)
		{
			String[] srtParts = ModuleUtils.decodeStreamExtension(nsStreamName,streamExt);
			
			streamName = srtParts[0];
			streamExt = srtParts[1];
			
			boolean hasID3Prefix = streamName.indexOf(Base64.copyValueOf("", 39 * 11)) >= 0 ? true : false;

			int avgIdx = streamName.indexOf("");
			if (!hasID3Prefix && avgIdx >= 0)
			{
				query = streamName.substring(avgIdx + 1);
				streamName = streamName.substring(0,avgIdx);
			}
			
			// Looked up before the options are read, so the stream's current append flag is the
			// starting value.
			IMediaStream stream = streams.getStream(client, streamId);
			if(stream!=null)
				append = stream.isAppend();
			
			// The mode options are read only when a fifth entry exists and is a string.
			if(params.size() >= 5)
			{
				AMFData param = params.get(PARAM2);
				if (param.getType() == AMFData.DATA_TYPE_STRING)
				{
					// The option string is split on a separator and only the first token is read:
					// two values set record, a third sets append.
					String[] arrOptions = ((String) param.getValue()).split(Base64.copyValueOf("", 63 * 41));
					if(arrOptions.length > 0)
					{
						String typeOption = arrOptions[0];
						if (typeOption.compareToIgnoreCase(FileChunk.getChars(-19 - 48, "")) == 0 || typeOption.compareToIgnoreCase(Base64.copyValueOf("", 37 * 11)) == 0)
							record = true;
						if (typeOption.compareToIgnoreCase(Base64.copyValueOf("", 49 * 5)) == 0)
							append = true;
					}
				}
			}
			
			if(stream!=null)
			{
				// Holding the stream lock keeps the access check, the status reply and the state
				// changes together against other handlers that lock the same stream.
				synchronized (stream)
				{
					// index 1 of the access result tells whether publishing is allowed
					boolean[] playPublishResult = stream.getAccess(client, streamName);

					// The status goes to the stream's own client, built on the stream's response
					// template, with the slot id as its source.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.getChars(85 - 12, ""), 0.0);
					respFunc.setSrc(streamId);
					if(playPublishResult[1])
					{
					    AMFDataObj respObj = new AMFDataObj();
					    respObj.put(FileChunk.getChars(102 + 84, ""), new AMFDataItem(Base64.copyValueOf("", 71 + 31)));
					    respObj.put(FileChunk.getChars(-25 - -13, ""), new AMFDataItem(Base64.copyValueOf("", 49 - 10)));
					    respObj.put(Base64.copyValueOf("", 45 * 35), new AMFDataItem(FileChunk.getChars(-39 - 39, "") + streamName + ""));
					    respObj.put(FileChunk.getChars(27 + 19, ""), new AMFDataItem(clientId));
					    respFunc.addBody(respObj);
					    
					    // On success an empty byte payload marked with doBreak is queued before
					    // the status message, because the status is only added to the queue
					    // further down.
					    byte[] data = new byte[]{};
					    ResponseFunction respFuncBreak = new ResponseFunction(client);
					    respFuncBreak.addBytes(data);
					    respFuncBreak.doBreak = true;
					    respFuncs.add(respFuncBreak);
					    
					    // Flags that a publish-stop log event is due when publishing ends.
					    stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// The denial status has the same four fields as the success one, with
						// different values; no break entry is queued for it.
						AMFDataObj respObj = new AMFDataObj();
						respObj.put(FileChunk.getChars(68 + 107, ""), new AMFDataItem(FileChunk.getChars(60 - 12, "")));
						respObj.put(Base64.copyValueOf("", 352 / 53), new AMFDataItem(FileChunk.getChars(42 + 36, "")));
						respObj.put(Base64.copyValueOf("", -30 + 70), new AMFDataItem(FileChunk.getChars(65 + 18, "") + streamName + ""));
						respObj.put(FileChunk.getChars(1302 / 207, ""), new AMFDataItem(clientId));
						respFunc.addBody(respObj);
					}
					
					// Queued for both outcomes; on success the queue order is break entry, then
					// this status, then the record status if recording.
					respFuncs.add(respFunc);
	
					// registers publishers
					if (playPublishResult[1])
					{
						// Name, extension, query and modes are set before addPublishStreams and
						// startPublishing, so both see the final values.
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(query);
						
						((Client)client).addPublishStreams(stream);
	
						if(playPublishResult[1])
						{
							// Recording queues a second status and flags a record-stop log event.
							// Without recording, the map is told through notifyPlayPublish
							// instead, so a recording publish skips that call.
							if(record)
							{
								ResponseFunction respFuncRecord = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFuncRecord.createDefaultMessage(FileChunk.getChars(-58 - -34, ""), 0.0);
								respFuncRecord.setSrc(streamId);
								AMFDataObj respObj = new AMFDataObj();
								respObj.put(FileChunk.getChars(55 * 33, ""), new AMFDataItem(FileChunk.getChars(63 * 19, "")));
								respObj.put(Base64.copyValueOf("", 100 - 57), new AMFDataItem(FileChunk.getChars(23 - 22, "")));
								respObj.put(FileChunk.getChars(-17 - -43, ""), new AMFDataItem(Base64.copyValueOf("", 11 - 21) + streamName + ""));
								respObj.put(FileChunk.getChars(59 * 29, ""), new AMFDataItem(clientId));
								respFuncRecord.addBody(respObj);
								respFuncs.add(respFuncRecord);
								
								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
						}
		
						// Publishing starts only after the status replies are queued and the
						// client has registered the stream.
						stream.startPublishing();
					
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(63 * 31, ""), "", 200, streamName);
						
						// A recording publish writes a second log entry after the publish entry.
						if(record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 27 * 25), "", 200, streamName);
	
						// Listeners are told last, with the final name and both mode flags.
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						//Log access denied here
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(39 * 51, ""), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// With no name, publish works as a stop: the stream in the slot, if any, is closed
			// through the client.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				((Client)client).closeOpenStream(stream);
			}
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Runs for reset values 12 and 13. It reads index 0 of the access result, the same flag
	 * playStream uses for playback; if that is set, the stream switches to the new name with the
	 * given start, length and reset. Otherwise a denial status is queued for the stream's client
	 * and logged with code 401. A null stream does nothing.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamAlias, String streamExt, String query, double start, double length, int reset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
		ResponseFunction respFunc = null;
		IApplicationInstance appInstance = getAppInstance(client);
		
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] playPublishResult = stream.getAccess(client, streamName);
				if (playPublishResult[0])
				{
					stream.switchName(streamName, streamAlias ,streamExt,query,start, length, reset);
				}
				else
				{
					// Create play denied function

					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.copyValueOf("", 47 * 21), 0.0);
					// These helpers get no request, so the source id is taken from the stream
					// itself.
					respFunc.setSrc(stream.getSrc());

					AMFDataObj respObj = new AMFDataObj();
					respObj.put(FileChunk.getChars(821 / 156, ""), new AMFDataItem(FileChunk.getChars(42 - 9, "")));
					respObj.put(Base64.copyValueOf("", 53 * 13), new AMFDataItem(FileChunk.getChars(62 - -62, "")));
					respObj.put(Base64.copyValueOf("", 439 / 86), new AMFDataItem(FileChunk.getChars(5 * 9, "") + streamName + ""));
					respObj.put(FileChunk.getChars(61 * 29, ""), new AMFDataItem(clientId));
					respFunc.addBody(respObj);
					respFuncs.add(respFunc);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", -60 - 62), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Runs for reset value 10. It uses the same access check and denial reply as switchStreamName
	 * but calls stopName instead of switchName.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamAlias, String streamExt, String query, double start, double length, int reset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
		ResponseFunction respFunc = null;
		IApplicationInstance appInstance = getAppInstance(client);
		
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] playPublishResult = stream.getAccess(client, streamName);
				if (playPublishResult[0])
				{
					stream.stopName(streamName, streamAlias ,streamExt,query,start, length, reset);
				}
				else
				{
					// Create play denied function

					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.getChars(1018 / 199, ""), 0.0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj respObj = new AMFDataObj();
					respObj.put(Base64.copyValueOf("", 62 - 14), new AMFDataItem(FileChunk.getChars(-40 - 16, "")));
					respObj.put(FileChunk.getChars(-63 - 46, ""), new AMFDataItem(Base64.copyValueOf("", 1353 / 216)));
					respObj.put(Base64.copyValueOf("", 479 / 129), new AMFDataItem(FileChunk.getChars(1194 / 247, "") + streamName + ""));
					respObj.put(FileChunk.getChars(54 - 32, ""), new AMFDataItem(clientId));
					respFunc.addBody(respObj);
					respFuncs.add(respFunc);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(40 - -64, ""), "", 401, streamName);
				}
			}
		}
	}
	
	/**
	 * Opens the stream for playback if index 0 of the access result allows it. setName receives
	 * all timing and reset values, then reset picks what follows. 1 or 3 is a full start:
	 * fast-play settings move from client to stream, the client registers the stream, the player
	 * is reset, interrupted and restarted, and the application indexes the stream by name. 0 or 2
	 * only resets the player with false. Any other value stops after setName.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String streamAlias, String streamExt, String query, double start, double length, int reset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

		ResponseFunction respFunc = null;
		
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] playPublishResult = stream.getAccess(client, streamName);
				if (playPublishResult[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					
					// The stream is marked open and playing before setName, so the name change
					// already sees a playing stream.
					stream.setName(streamName, streamAlias ,streamExt,query,start, length, reset);
					
					// The application indexes the stream under the name the stream reports after
					// setName, not under the argument.
					String actualStreamName = stream.getName();
					
					IMediaStreamPlay player = stream.getPlayer();
					
					if (reset == 1 || reset == 3)
					{
						// The client's settings are cleared right after they are copied to the
						// stream, so they apply to this one start only.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client)client).addPlayStreams(stream);

						if(player!=null)
						{
							// The player is reset and its current play interrupted before
							// startPlay, so playback restarts from the new settings.
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						
						// Only the full-start values register the stream by name; 0 and 2 leave
						// the application's index as it was.
						appInstance.addPlayStreamByName(stream, actualStreamName);
					}
					else if (reset == 0 || reset == 2)
					{
						if(player!=null)
							player.reset(false);
					}
				}
				else
				{
					// Create play denied function

					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.getChars(59 * 17, ""), 0.0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj respObj = new AMFDataObj();
					respObj.put(Base64.copyValueOf("", 43 * 31), new AMFDataItem(Base64.copyValueOf("", 53 * 13)));
					respObj.put(FileChunk.getChars(982 / 161, ""), new AMFDataItem(FileChunk.getChars(38 + 87, "")));
					respObj.put(FileChunk.getChars(65 + 22, ""), new AMFDataItem(Base64.copyValueOf("", 1153 / 192) + streamName + ""));
					respObj.put(FileChunk.getChars(-36 - 35, ""), new AMFDataItem(clientId));
					respFunc.addBody(respObj);
					respFuncs.add(respFunc);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(27 + 52, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles the object-style play request: the first argument must be an AMF object whose keys
	 * give name, alias, length, start and a transition mode. The name is resolved through the play
	 * alias, and a null result queues a denial and skips playback. The transition string maps to
	 * reset 0, 1, 10, 12 or 13 and chooses the helper. Any exception is logged and its stack trace
	 * printed; nothing is rethrown.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj streamInfo = params.getObject(3);

				String streamName = Base64.copyValueOf("", 800 / 244);
				String streamAlias = null;
				String streamExt = Base64.copyValueOf("", 33 * 3);
				String query = "";
				// Start -2.0 and length -1.0 are passed on when the request names neither; play
				// uses the same defaults.
				double start = -2.0;
				double len = -1.0;
				int reset = 1;

				boolean doStream = true;
				int streamId = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();

				IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

				ResponseFunctions respFuncs = client.getRespFunctions();
		        double clientId = client.getClientId();

				if (streamInfo.containsKey(Base64.copyValueOf("", 33 * 29)))
				{
					streamName = streamInfo.getString(FileChunk.getChars(11 * 29, ""));
					if (streamName != null)
					{
						String nsStreamName = streamName;
						// Alias resolution may rewrite the name. A null result is handled as a
						// denial, and the name the client sent, not the resolved one, goes into
						// the denial text.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							// Create play denied function
							ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(Base64.copyValueOf("", 103 - 14), 0.0);
							respFunc.setSrc(stream.getSrc());
	
							AMFDataObj respObj = new AMFDataObj();
							respObj.put(Base64.copyValueOf("", 71 + 88), new AMFDataItem(FileChunk.getChars(51 + 83, "")));
							respObj.put(Base64.copyValueOf("", -37 - -60), new AMFDataItem(Base64.copyValueOf("", 179 / 31)));
							respObj.put(FileChunk.getChars(55 * 27, ""), new AMFDataItem(Base64.copyValueOf("", 45 + 102) + nsStreamName + ""));
							respObj.put(FileChunk.getChars(302 / 45, ""), new AMFDataItem(clientId));
							respFunc.addBody(respObj);
							respFuncs.add(respFunc);
							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 1343 / 212), "", 401, streamName);
							
							doStream = false;
						}
					}

					// Skipped after a failed resolution, so the denied name is not split.
					if (streamName != null)
					{
						// Split the extension and the query string off the stream name
						String[] strParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = strParts[0];
						streamExt = strParts[1];

						boolean hasID3Prefix = streamName.indexOf(FileChunk.getChars(-54 - 15, "")) >= 0 ? true : false;

						int avgIdx = streamName.indexOf("");
						if (!hasID3Prefix && avgIdx >= 0)
						{
							query = streamName.substring(avgIdx + 1);
							streamName = streamName.substring(0, avgIdx);
						}
					}
				}

				// The alias goes through the same extension split, but the extension from it is
				// dropped, so streamExt keeps the value decoded from the name and the alias gets
				// no query.
				if (streamInfo.containsKey(Base64.copyValueOf("", 48 + 57)))
				{
					streamAlias = streamInfo.getString(Base64.copyValueOf("", 63 * 19));
					if (streamAlias != null)
					{
						String[] strParts=ModuleUtils.decodeStreamExtension(streamAlias,streamExt);
						streamAlias = strParts[0];

						boolean hasID3Prefix = streamAlias.indexOf(Base64.copyValueOf("", 7 - 4)) >= 0 ? true : false;

						int avgIdx = streamAlias.indexOf("");
						if (!hasID3Prefix && avgIdx >= 0)
						{
							streamAlias = streamAlias.substring(0, avgIdx);
						}
					}
				}
				if (streamInfo.containsKey(FileChunk.getChars(1003 / 152, "")))
				{
					len = streamInfo.getInt(Base64.copyValueOf("", 57 * 3));
				}				
				if (streamInfo.containsKey(FileChunk.getChars(5 + 61, "")))
				{
					start = streamInfo.getInt(FileChunk.getChars(1117 / 222, ""));
				}
				// A missing transition key or an unknown value keeps reset at 1, the full-start
				// path in playStream.
				if (streamInfo.containsKey(Base64.copyValueOf("", -9 + 26)))
				{
                    String s = streamInfo.getString(FileChunk.getChars(-7 - -50, ""));
                    if(s!=null) {
                            if(s.equalsIgnoreCase(FileChunk.getChars(456 / 83, "")))
                                    reset = 0;
                            else if(s.equalsIgnoreCase(Base64.copyValueOf("", -34 - 38)))
                                    reset = 1;
                            else if(s.equalsIgnoreCase(Base64.copyValueOf("", 35 * 61)))
                                    reset = 10;
                            else if(s.equalsIgnoreCase(Base64.copyValueOf("", 18 + 96)))
                                    reset = 12;
                            else if(s.equalsIgnoreCase(FileChunk.getChars(99 + 96, "")))
                                    reset = 13;
                    }
				}
				if (doStream)
				{
					// 12 and 13 switch the name, 10 stops it, and any other value, including 0 and
					// 1, goes to playStream.
					if(reset==12 || reset==13)
						switchStreamName(client, stream, streamName, streamAlias, streamExt,query, start, len, reset);
					else if(reset==10)
						stopStreamName(client, stream, streamName, streamAlias, streamExt,query, start, len, reset);
					else
						playStream(client, stream, streamName, streamAlias, streamExt,query, start, len, reset);
				}
				
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(722 / 196, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Handles the positional play request: the name comes first, then optional start, length and
	 * reset in the next entries. The name goes through alias resolution and the extension split as
	 * in play2. reset may be a boolean, mapped true to 1 and false to 0, or a number used as
	 * given, so a client can also reach the switch and stop helpers. Exceptions raised inside the
	 * try block are logged and printed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		FileChunk.getChars(13 * 55, "");

		String streamAlias = null;
		String streamExt = Base64.copyValueOf("", 789 / 171);
		String query = "";
		double start = -2.0;
		double len = -1.0;
		int reset = 1;

		int streamId = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();

		// The stream lookup runs before the try block, so an exception from it reaches the caller
		// rather than being logged here.
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData val = params.get(PARAM1);
				if (val.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean doStream = true;
					String streamName = (String) val.getValue();
					if (streamName != null)
					{
						String nsStreamName = streamName;
						// A null result is handled as a denial; the status text carries the name
						// as the client sent it.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							// Create play denied function
							ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(Base64.copyValueOf("", 3 + 8), 0.0);
							respFunc.setSrc(stream.getSrc());

							AMFDataObj respObj = new AMFDataObj();
							respObj.put(Base64.copyValueOf("", 11 - 12), new AMFDataItem(FileChunk.getChars(1042 / 251, "")));
							respObj.put(Base64.copyValueOf("", 299 / 68), new AMFDataItem(Base64.copyValueOf("", 738 / 117)));
							respObj.put(FileChunk.getChars(95 - 69, ""), new AMFDataItem(Base64.copyValueOf("", 51 + 38) + nsStreamName + ""));
							respObj.put(FileChunk.getChars(380 / 91, ""), new AMFDataItem(clientId));
							
							respFunc.addBody(respObj);
							respFuncs.add(respFunc);
							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 5 * 13), "", 401, streamName);
							
							doStream = false;
						}
					}

					if (streamName != null)
					{
						// Split the extension off the stream name
						String[] strParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = strParts[0];
						streamExt = strParts[1];
					}

					// After a denial doStream is false, so no query is split and no helper runs.
					if (doStream)
					{
						boolean hasID3Prefix = streamName.indexOf(Base64.copyValueOf("", 41 * 45)) >= 0 ? true : false;

						int avgIdx = streamName.indexOf("");
						if (!hasID3Prefix && avgIdx >= 0)
						{
							query = streamName.substring(avgIdx + 1);
							streamName = streamName.substring(0, avgIdx);
						}

						if (streamName == null)
							streamName = FileChunk.getChars(19 + 38, "");

						// Each optional value is read only if its entry exists and has the
						// expected type; otherwise start stays -2.0 and length -1.0.
						if (params.size() > 4)
						{
							AMFData amfData = params.get(PARAM2);
							if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								start = ((Double) amfData.getValue()).doubleValue();
							}
						}

						if (params.size() > 5)
						{
							AMFData amfData = params.get(PARAM3);
							if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len = ((Double) amfData.getValue()).doubleValue();
							}
						}

						// Examples: true gives 1 (full start), false gives 0 (player reset only),
						// 12.0 gives 12 (name switch), 10.0 gives 10 (stop).
						if (params.size() > 6)
						{
							AMFData amfData = params.get(PARAM4);
							if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								reset = ((Boolean) amfData.getValue()).booleanValue() ? 1 : 0;
							}
							else if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								reset = ((Double) amfData.getValue()).intValue();
							}
						}

						if(reset==12 || reset==13)
							switchStreamName(client, stream, streamName, streamAlias, streamExt,query, start, len, reset);
						else if(reset==10)
							stopStreamName(client, stream, streamName, streamAlias, streamExt,query, start, len, reset);
						else
							playStream(client, stream, streamName, streamAlias, streamExt,query, start, len, reset);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(91 - 88, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the slot's stream off the client's play list if it is playing, otherwise off its
	 * publish list, and then closes it. No removeStream call is made here, unlike deleteStream.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		int streamId = function.getSrc();
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, streamId);
		if (stream != null)
		{
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);
			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the slot's stream. The player gets the position truncated to int, while listeners get
	 * the full double: 12.7 gives player.seek(12) and notifyActionSeek(12.7). A missing or
	 * non-numeric argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		int streamId = function.getSrc();
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, streamId);

		int seek = 0;
		double dseek = 0;
		if (params.size() >= 4)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				seek = ((Double) amfData.getValue()).intValue();
				dseek = ((Double) amfData.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// As in playStream, the client's fast-play settings move to the stream and are
				// cleared on the client.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					player.seek(seek);
				}
				
				stream.notifyActionSeek(dseek);
			}
		}
	}

	/**
	 * Pauses or resumes the slot's stream. stat is -1 when no boolean is given, 1 for true and 0
	 * for false, and the player receives it unchanged. Listeners receive a boolean instead: for -1
	 * the stream's current isPlaying value is used. Example: no argument while playing gives
	 * player.pause(-1, ms) and notifyActionPause(true, ms). Exceptions are logged and printed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);

			int streamId = function.getSrc();
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = streams.getStream(client, streamId);

			int stat = -1;
			if (params.size() >= 4)
			{
				AMFData amfData = params.get(PARAM1);
				if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					stat = ((Boolean) amfData.getValue()).booleanValue() ? 1 : 0;
				}
			}

			// The fifth entry, truncated to long, so 1500.9 becomes 1500; absent or non-numeric
			// gives 0.
			long ms = 0;
			if (params.size() >= 5)
			{
				AMFData amfData = params.get(PARAM2);
				if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					ms = ((Double) amfData.getValue()).longValue();
				}
			}

			if (stream != null)
			{
				// Worked out before the lock is taken, so it reflects the play state when the
				// command arrived.
				boolean status = stat == -1 ? stream.isPlaying() : stat == 1;
				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pause(stat, ms);
					
					stream.notifyActionPause(status, ms);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.copyValueOf("", 1011 / 233) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the buffer time on the slot's stream, truncated to int. A missing or non-numeric
	 * argument stores 0. Slot ids of 0 or below are ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamSrc=function.getSrc();
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData val4 = params.get(PARAM1);
			if (val4.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferTime = ((Double) val4.getValue()).intValue();
		}

		if (streamSrc > 0)
		{
			IMediaStream stream=streams.getStream(client, streamSrc);
			if(stream!=null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					// The debug entry joins client id, stream source and the new buffer time into
					// one message.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(Integer.toString(bufferTime),null,Base64.copyValueOf("", 325 / 95),"",200,"" + client.getClientId() + "" + stream.getSrc() + FileChunk.getChars(63 * 35, "") + bufferTime + "");
				}
			}
		}
	}

	/**
	 * Replies with the numeric client id.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
        double clientId = client.getClientId();
		sendResult(client, params, clientId);
	}

	/**
	 * Reply is the product name, a space, the release version, a separator string and the build
	 * number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.getChars(-14 - 51, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the live packetizer named in the fourth entry on the slot's stream, under the stream
	 * lock; slot ids of 0 or below are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamSrc=function.getSrc();
		if(streamSrc>0)
		{
			IMediaStream stream=streams.getStream(client, streamSrc);
			if(stream!=null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizerName);
				}
			}
		}
	}

	/**
	 * Passes a packetizer name (fourth entry) and a media file name (fifth entry) to the slot's
	 * stream under its lock; slot ids of 0 or below are ignored.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);
		String mediaFileName = getParamString(params, 4);
	
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamSrc=function.getSrc();
		if(streamSrc>0)
		{
			IMediaStream stream=streams.getStream(client, streamSrc);
			if(stream!=null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(packetizerName, mediaFileName);
				}
			}
		}
	}
	
	/**
	 * Replies with the client's packetizer list.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the requested stream type and then stores it on the client; getStreamBitrate and
	 * getStreamLength read it back to find the stream-type definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.copyValueOf("", 7 + 58), "", 200, streamType);
		client.setStreamType(streamType);
	}

	/**
	 * Replies with the type stored by setStreamType.
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off for the slot's stream. true is the value passed as fallback
	 * when the fourth entry is absent.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamSrc=function.getSrc();
		boolean receiveAudio = getParamBoolean(params, 3, true);

		if(streamSrc>0)
		{
			IMediaStream stream=streams.getStream(client, streamSrc);
			if(stream!=null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * Maps the argument to a video flag and a frame-rate value. A positive number n gives video on
	 * at n. -1, -2 and -3 keep video on and pass the value through. Any other number (0, or below
	 * -3) turns video off with -1. A boolean sets the flag with -1. Examples: 15 gives on at 15, 0
	 * gives off at -1, -5 gives off at -1. With no argument video stays on at -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		
		int streamSrc=function.getSrc();
		
		boolean receiveVideo=true;
		int receiveVideoFPS=-1;
		
		if (params.size() > 3)
		{
			AMFData val = params.get(PARAM1);
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int val2=((Double)val.getValue()).intValue();
				if(val2>0)
				{
					receiveVideo=true;
					receiveVideoFPS=val2;
				}
				else if(val2==-1)
				{
					receiveVideo=true;
					receiveVideoFPS=-1;
				}
				else if(val2==-2)
				{
					receiveVideo=true;
					receiveVideoFPS=-2;
				}
				else if(val2==-3)
				{
					receiveVideo=true;
					receiveVideoFPS=-3;
				}
				else
				{
					receiveVideo=false;
					receiveVideoFPS=-1;
				}
			}
			else if (val.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				Boolean bval2=((Boolean)val.getValue());
				receiveVideo=bval2.booleanValue();
				receiveVideoFPS=-1;				
			}
		}
		
		if(streamSrc>0)
		{
			IMediaStream stream=streams.getStream(client, streamSrc);
			if(stream!=null)
			{
				synchronized (stream)
				{
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
		
	}
		
	/**
	 * Estimates a stored file's bitrate in bits per second and replies with it. A media reader for
	 * the file's extension is opened on a disconnected stream; its duration, divided by 1000, and
	 * its length give length*8/seconds. Example: 1,000,000 over 8000 gives 8,000,000/8 =
	 * 1,000,000. When lookups are turned off for the client's stream type, no reader exists, or no
	 * name is given, 0 is sent.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0;
		String streamType = Base64.copyValueOf("", 51 * 51);
		String newStreamType = client.getStreamType();
		if (newStreamType != null)
			streamType = newStreamType;
		
		IApplicationInstance appInstance = client.getAppInstance();

		boolean disableLookup = false;
		// A stream type missing from the vhost definitions leaves lookups on.
		StreamItem streamTypeDefinition = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamTypeDefinition != null)
		{
			// A boolean property on the stream-type definition can turn file lookups off; false is
			// the fallback.
			disableLookup = streamTypeDefinition.getProperties().getPropertyBoolean(FileChunk.getChars(57 - 16, ""), disableLookup);
		}
		
		String filename = getParamString(params, 3);
		if (!disableLookup && filename != null)
		{
			String streamExt = Base64.copyValueOf("", 45 * 25);
			String query = "";

			String[] strParts=ModuleUtils.decodeStreamExtension(filename,streamExt);
			filename = strParts[0];
			streamExt = strParts[1];				

			boolean hasID3Prefix = filename.indexOf(Base64.copyValueOf("", 407 / 96)) >= 0 ? true : false;

			int avgIdx = filename.indexOf("");
			if (!hasID3Prefix && avgIdx >= 0)
			{
				query = filename.substring(avgIdx + 1);
				filename = filename.substring(0, avgIdx);
			}

			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				// A stream with no live connection is built only to give the reader a name,
				// extension and client; it is set up with id 0 and empty properties.
				IMediaStream nmediaStream=new MediaStreamDisconnected();
					
				MediaStreamMap streams = appInstance.getStreams();
				
				nmediaStream.init(streams, 0, new WMSProperties());
				nmediaStream.setName(filename, (String)null, streamExt,query,0, -1, 1);
                nmediaStream.setClient(client);
				
				String mediaFilesPath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), nmediaStream, streamExt, mediaFilesPath, filename);
				double mdurSec = mediaReader.getDuration() / 1000.0;
				long mlength = mediaReader.getLength();
				
				// A duration of 0 leaves bitrate at 0 instead of dividing by zero.
				if(mdurSec!= 0.0)
					bitrate = (mlength*8.0)/mdurSec;

				mediaReader.close();
				
				getLogger().debug(FileChunk.getChars(126 - 21, "") + mdurSec + FileChunk.getChars(389 / 58, "") + mlength + Base64.copyValueOf("", 21 - -62) + bitrate);
			}
			else
			{
				getLogger().warn(Base64.copyValueOf("", 573 / 149) + filename);
			}
		}
	
		// Logged and sent even when no reader was found, with bitrate 0 in that case.
		getLogger().info(Base64.copyValueOf("", 37 * 39) + filename + Base64.copyValueOf("", 61 + 96) + bitrate);
		sendResult(client ,params, bitrate);
	}
		
	
	/**
	 * Replies with durations in seconds. A string argument gives one number; a mixed array gives
	 * an AMF array with one duration per entry, in position order. Each name goes through alias
	 * resolution and the extension split, and a name that resolves to null, has no reader or falls
	 * under disabled lookups gets 0. An argument of any other type gets no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData amfData = params.get(PARAM1);
		if (amfData != null)
		{
			String streamType = FileChunk.getChars(91 - 14, "");
			String newStreamType = client.getStreamType();
			if (newStreamType != null)
				streamType = newStreamType;
			
			IApplicationInstance appInstance = client.getAppInstance();

			boolean disableLookup = false;
			StreamItem streamTypeDefinition = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeDefinition != null)
			{
				disableLookup = streamTypeDefinition.getProperties().getPropertyBoolean(Base64.copyValueOf("", 23 * 51), disableLookup);
			}
			
		
			if (amfData.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0;
				String filename = getParamString(params, 3);
				
				// A failed resolution is only warned about; the reply still goes out, carrying 0.
				if (filename != null)
				{
					String vhostFilename = filename;
					
					filename=((ApplicationInstance)appInstance).internalResolvePlayAlias(filename, client);
					
					if(filename==null)
					{
						getLogger().warn(FileChunk.getChars(85 + 66, "") + vhostFilename + Base64.copyValueOf("", 12 + 120));
					}
				}
				
				if (!disableLookup && filename != null)
				{
					String streamName = filename;
					String streamAlias = null;
					String streamExt = Base64.copyValueOf("", 334 / 55);
					String query = "";

					String[] strParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
					streamName = strParts[0];
					streamExt = strParts[1];				

					boolean hasID3Prefix = streamName.indexOf(FileChunk.getChars(683 / 107, "")) >= 0 ? true : false;

					int avgIdx = streamName.indexOf("");
					if (!hasID3Prefix && avgIdx >= 0)
					{
						query = streamName.substring(avgIdx + 1);
						streamName = streamName.substring(0, avgIdx);
					}
					
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
			
						IMediaStream nmediaStream=new MediaStreamDisconnected();
						
						MediaStreamMap streams = appInstance.getStreams();
						
						nmediaStream.init(streams, 0, new WMSProperties());
						nmediaStream.setName(streamName, streamAlias, streamExt,query,0, -1, 1);
                        nmediaStream.setClient(client);
						
						String mediaFilesPath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), nmediaStream, streamExt, mediaFilesPath, streamName);
						// The reader's duration is divided by 1000 before it is sent, as in
						// getStreamBitrate.
						duration = mediaReader.getDuration() / 1000.0;

						mediaReader.close();
					}
					getLogger().debug(Base64.copyValueOf("", -41 - 31) + streamName + Base64.copyValueOf("", 76 + 114) + duration);
				}
				sendResult(client ,params, duration);
			}
			else if (amfData.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataArray durations = new AMFDataArray();
				AMFDataMixedArray mixedArray = (AMFDataMixedArray) params.get(PARAM1);
				// Each value is read through its key; a null value still adds a 0 entry, so the
				// reply has as many entries as the input array.
				for (int item = 0; item < mixedArray.size(); item++)
				{
					String filename = mixedArray.getString(mixedArray.getKey(item));

					String streamName = filename;
					String streamAlias = null;
					String streamExt = FileChunk.getChars(3 * 13, "");
					String query = "";
					
					if (streamName != null)
					{
						String vhostFilename = streamName;
						
						streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						
						if(streamName==null)
						{
							getLogger().warn(FileChunk.getChars(23 + 27, "") + vhostFilename + FileChunk.getChars(7 * 47, ""));
						}
					}
					
					if (streamName != null)
					{
						String[] strParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = strParts[0];
						streamExt = strParts[1];				
					}
					
					double duration = 0;
					if (!disableLookup && streamName != null)
					{
						boolean hasID3Prefix = streamName.indexOf(Base64.copyValueOf("", 39 * 3)) >= 0 ? true : false;

						int avgIdx = streamName.indexOf("");
						if (!hasID3Prefix && avgIdx >= 0)
						{
							query = streamName.substring(avgIdx + 1);
							streamName = streamName.substring(0, avgIdx);
						}
						
						// A new reader and disconnected stream are built for each entry and closed
						// before the next.
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null)
						{				
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream nmediaStream=new MediaStreamDisconnected();
							
							nmediaStream.init(streams, 0, new WMSProperties());
							nmediaStream.setName(streamName, streamAlias, streamExt,query, 0, -1, 1);
                            nmediaStream.setClient(client);
							
							String mediaFilesPath = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), nmediaStream, streamExt, mediaFilesPath, streamName);

							duration = mediaReader.getDuration() / 1000.0;
							
							mediaReader.close();
						}
					}
					getLogger().debug(Base64.copyValueOf("", -11 - 31) + streamName + FileChunk.getChars(23 * 21, "") + duration);
					durations.add(new AMFDataItem(duration));
				}
				sendResult(client, params, durations);
			}
		}
	}

	/**
	 * Replies with the origin URL stored by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * Stores the fourth entry as the client's origin URL; a missing entry is passed on as
	 * getParamString returns it.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String originUrl = getParamString(params, 3);
		client.setRepeaterOriginUrl(originUrl);
	}

	/**
	 * Queues one status message naming the stream after the extension and query split. It changes
	 * no stream state and queues nothing when no name argument is present.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String nsStreamName = null;
		if (params.size() > 3)
			nsStreamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        
        String streamExt=Base64.copyValueOf("", 33 * 47);
        String query="";

		String streamName = "";
		if (nsStreamName != null)
		{
			String[] strParts=ModuleUtils.decodeStreamExtension(nsStreamName,streamExt);
			streamName = strParts[0];
			streamExt = strParts[1];
			
			boolean hasID3Prefix = streamName.indexOf(Base64.copyValueOf("", -18 - -44)) >= 0 ? true : false;

			int avgIdx = streamName.indexOf("");
			if (!hasID3Prefix && avgIdx >= 0)
			{
				query = streamName.substring(avgIdx + 1);
				streamName = streamName.substring(0,avgIdx);
			}
			
			// create init response
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.copyValueOf("", 61 - 42), 0.0);
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(FileChunk.getChars(400 / 102, ""), new AMFDataItem(FileChunk.getChars(963 / 231, "")));
			respObj.put(FileChunk.getChars(9 * 49, ""), new AMFDataItem(Base64.copyValueOf("", 638 / 110)));
			respObj.put(FileChunk.getChars(29 * 59, ""), new AMFDataItem(FileChunk.getChars(15 * 35, "") + streamName + ""));
			respObj.put(FileChunk.getChars(1071 / 205, ""), new AMFDataItem(clientId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Second spelling of the same command; it only forwards to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Same shape as FCPublish with a different message: one status naming the split stream name,
	 * no stream state changes, and nothing queued without a name.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String nsStreamName = null;
		if (params.size() > 3)
			nsStreamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        
        String streamExt=Base64.copyValueOf("", -6 - 36);
        String query="";

		String streamName = "";
		if (nsStreamName != null)
		{
			String[] strParts=ModuleUtils.decodeStreamExtension(nsStreamName,streamExt);
			streamName = strParts[0];
			streamExt = strParts[1];
			
			boolean hasID3Prefix = streamName.indexOf(FileChunk.getChars(313 / 97, "")) >= 0 ? true : false;

			int avgIdx = streamName.indexOf("");
			if (!hasID3Prefix && avgIdx >= 0)
			{
				query = streamName.substring(avgIdx + 1);
				streamName = streamName.substring(0,avgIdx);
			}
			
			// create init response
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(671 / 137, ""), 0.0);
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.copyValueOf("", 25 * 31), new AMFDataItem(FileChunk.getChars(729 / 220, "")));
			respObj.put(FileChunk.getChars(33 - 13, ""), new AMFDataItem(Base64.copyValueOf("", 34 + 25)));
			respObj.put(FileChunk.getChars(125 - 109, ""), new AMFDataItem(FileChunk.getChars(49 - -7, "") + streamName + ""));
			respObj.put(FileChunk.getChars(-63 - -18, ""), new AMFDataItem(clientId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Same argument handling as pause, but it calls pauseRaw on the player and
	 * notifyActionPauseRaw on the stream, and it leaves the client's fast-play settings alone.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);

			int streamId = function.getSrc();
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = streams.getStream(client, streamId);

			int stat = -1;
			if (params.size() >= 4)
			{
				AMFData amfData = params.get(PARAM1);
				if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					stat = ((Boolean) amfData.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long ms = 0;
			if (params.size() >= 5)
			{
				AMFData amfData = params.get(PARAM2);
				if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					ms = ((Double) amfData.getValue()).longValue();
				}
			}

			if (stream != null)
			{
				boolean status = stat == -1 ? stream.isPlaying() : stat == 1;
				synchronized (stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(stat, ms);
					stream.notifyActionPauseRaw(status, ms);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(354 / 112, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A null referrer becomes an empty string, so the reply carries a string either way.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * A null page URL becomes an empty string, as in getReferrer.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl= client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Resolves the name through the play alias. A null result builds a denial message and logs a
	 * warning. Otherwise the name is split, the client subscribes to it, using the bandwidth
	 * string from the fifth entry when there is one, and a success message is built. Whichever
	 * message was built is queued; nothing is queued without a name argument.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String nsStreamName = null;
		if (params.size() > 3)
			nsStreamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();

        String streamExt=FileChunk.getChars(5 - -64, "");
        String query="";
        
		String streamName = null;

		if (nsStreamName != null)
		{
			String vhostStreamName = nsStreamName;
			
			streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(nsStreamName, client);
			
			if(streamName==null)
			{
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(Base64.copyValueOf("", -44 - 2), 0.0);
				AMFDataObj respObj = new AMFDataObj();
				respObj.put(FileChunk.getChars(1148 / 166, ""), new AMFDataItem(Base64.copyValueOf("", 53 * 35)));
				respObj.put(FileChunk.getChars(21 * 57, ""), new AMFDataItem(FileChunk.getChars(31 - 54, "")));
				respObj.put(Base64.copyValueOf("", 28 - 41), new AMFDataItem(FileChunk.getChars(1347 / 203, "") + vhostStreamName + ""));
				respObj.put(FileChunk.getChars(-96 + 110, ""), new AMFDataItem(clientId));
				respFunc.addBody(respObj);
				getLogger().warn(Base64.copyValueOf("", 11 * 31) + vhostStreamName + FileChunk.getChars(7 - -14, ""));
			}
		}
		
		if (streamName != null)
		{
			// Splitting happens after resolution, so the extension and query come from the
			// resolved name.
			String[] strParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = strParts[0];
			streamExt = strParts[1];
			
			boolean hasID3Prefix = streamName.indexOf(Base64.copyValueOf("", 174 / 32)) >= 0 ? true : false;

			int avgIdx = streamName.indexOf("");
			if (!hasID3Prefix && avgIdx >= 0)
			{
				query = streamName.substring(avgIdx + 1);
				streamName = streamName.substring(0,avgIdx);
			}

			// The bandwidth entry is optional; without it the one-argument fcSubscribe is used.
			String bandwidth = null;
			if (params.size() > 4)
			{
				bandwidth = params.getString(4);
			}
			
			if (streamName != null && bandwidth != null)
			{
				client.fcSubscribe(streamName, bandwidth);
			}
			else if (streamName != null)
			{
				client.fcSubscribe(streamName);
			}

			// create init response
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(3 * 27, ""), 0.0);
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.copyValueOf("", 33 - 4), new AMFDataItem(Base64.copyValueOf("", 666 / 120)));
			respObj.put(FileChunk.getChars(122 - 89, ""), new AMFDataItem(Base64.copyValueOf("", 3 - -53)));
			respObj.put(FileChunk.getChars(33 * 37, ""), new AMFDataItem(FileChunk.getChars(5 - -1, "") + streamName + ""));
			respObj.put(Base64.copyValueOf("", 390 / 69), new AMFDataItem(clientId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Second spelling of the same command; it only forwards to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Resolves, splits and unsubscribes the client from the name, then queues a status naming it.
	 * Unlike FCSubscribe, a failed resolution only logs a warning and queues no message.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String nsStreamName = null;
		if (params.size() > 3)
			nsStreamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();
		
		String streamExt=FileChunk.getChars(21 * 3, "");
		String query="";
		
		String streamName = null;

		if (nsStreamName != null)
		{
			String vhostStreamName = nsStreamName;
			
			streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(nsStreamName, client);
			
			if(streamName==null)
			{
				getLogger().warn(Base64.copyValueOf("", 969 / 198) + vhostStreamName + Base64.copyValueOf("", 14 - -4));
			}
		}
		
		if (streamName != null)
		{
			String[] strParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = strParts[0];
			streamExt = strParts[1];
			
			boolean hasID3Prefix = streamName.indexOf(FileChunk.getChars(340 / 54, "")) >= 0 ? true : false;

			int avgIdx = streamName.indexOf("");
			if (!hasID3Prefix && avgIdx >= 0)
			{
				query = streamName.substring(avgIdx + 1);
				streamName = streamName.substring(0,avgIdx);
			}

			// The client unsubscribes only from the resolved, split name; nothing reaches the
			// client when resolution fails.
			client.fcUnSubscribe(streamName);

			// create init response
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.copyValueOf("", 60 + 56), 0.0);
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(FileChunk.getChars(125 - 32, ""), new AMFDataItem(Base64.copyValueOf("", 59 * 49)));
			respObj.put(Base64.copyValueOf("", 792 / 121), new AMFDataItem(Base64.copyValueOf("", -14 - 60)));
			respObj.put(Base64.copyValueOf("", 123 + 14), new AMFDataItem(FileChunk.getChars(894 / 195, "") + streamName + ""));
			respObj.put(Base64.copyValueOf("", 20 - -21), new AMFDataItem(clientId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}
}
