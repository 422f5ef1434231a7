/*
 * Manages one output of a transcoder session: it publishes the destination stream, rebuilds that
 * stream's metadata from the encoder's codec info, and queues the result for sending. init must
 * run first, because it creates the Publisher that shutdown later unpublishes and closes.
 * Codec-info and metadata updates all go through updateWaitingOnMetadata, which builds an AMF list
 * under the shared lock and parks it as pending. sendOnMetadataUpdate later takes the pending
 * list, records it as last sent, and hands an AMF data packet to the session's data encoder worker
 * for this destination's name. Every accessor and mutator synchronizes on the same lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Guards every mutable field below; getLock exposes it so callers can hold it across several
	 * calls.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw payload of the latest source metadata packet, parsed again from scratch on every update,
	 * so edits made to the parsed copy never pile up across calls.
	 */
	private byte[] metadataBytes = null;
	/**
	 * Serialized bytes of the last list handed out, taken before any leading item is inserted, so
	 * they match the form produced and compared in updateWaitingOnMetadata.
	 */
	private byte[] lastSentMetadata = null;
	
	/**
	 * Set by updateWaitingOnMetadata and consumed and cleared by sendOnMetadataUpdate; a second
	 * update before a send overwrites the first.
	 */
	private AMFDataList pendingMetadata = null;
	private long pendingTimecode = -1;
	private boolean pendingReplace = false;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		name = destination.getName();
		String dstStreamFull = destination.getStreamName();
		// Splits the configured full stream name into a base name and an extension; the base name
		// may still hold variables that init expands.
		String streamNameExt[] = ModuleUtils.decodeStreamExtension(dstStreamFull, Base64.copyValueOf("", 47 * 17));
		dstStreamName = streamNameExt[0];
		dstStreamExt = streamNameExt[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream baseStream)
	{
		synchronized(lock)
		{
			srcStreamName = baseStream.getName();
			Map<String,String> envParams = new HashMap<String,String>();
			envParams.put(FileChunk.getChars(29 * 63, ""), srcStreamName);
			// The map holds one entry whose value is the source stream's name, so the destination
			// name can be derived from the source. The expanded result overwrites dstStreamName,
			// so a later init works on the already expanded name.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, envParams);
		}
		
		IApplicationInstance appInstance = baseStream.getStreams().getAppInstance();

    	WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.getChars(122 - 102, "")+appInstance.getContextStr()+""+baseStream.getName()+Base64.copyValueOf("", 33 * 39)+dstStreamName);
 
	    Publisher newPublisher = null;
		try
		{
	    	// The publisher is created and published outside the lock; the lock is taken again
	    	// only for the swap below.
	    	newPublisher = Publisher.createInstance(appInstance);
	    	newPublisher.setFileExtension(dstStreamExt);
	    	newPublisher.setStreamType(appInstance.getStreamType());          
		
			newPublisher.publish(dstStreamName);
			
    		MediaStreamMap streams = appInstance.getStreams();
    		IMediaStream dstStream = newPublisher.getStream();
   			dstStream.setTranscodeResult(true);
   			
   			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    		String sdata = dstStream.getExt()+""+dstStream.getName()+""+BufferUtils.encodeHexString(b)+Base64.copyValueOf("", 979 / 158);
    		byte[] chars = sdata.getBytes();

    		// hash of the stream's extension, name and server info, stored as its tss value
    		int tss = 2147483647;
    		for(int i=0;i<chars.length;i++)
    			tss = tss + ((tss << 1)+(tss << 4)+(tss << 7)+(tss << 8)+(tss << 24)) ^ chars[i];
    		// Clears the sign bit, so the stored value lies in 0..2147483647.
    		tss &= 2147483647;		
    		
    		((MediaStream)dstStream).setTss(tss);
    		streams.addLicense(dstStream, 2);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 673 / 114)+appInstance.getContextStr()+""+baseStream.getName()+Base64.copyValueOf("", 11 * 21)+dstStreamName+FileChunk.getChars(11 + 121, "")+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			// If createInstance threw, the current publisher is kept. Any non-null newPublisher,
			// even one whose later setup steps threw, replaces the old publisher after the old one
			// is unpublished and closed.
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
				    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(571 / 116, "")+dstStreamName+FileChunk.getChars(63 * 55, "")+e.toString());
						e.printStackTrace();
					}
				}
				publisher = newPublisher;									
			}
		}		
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(33 * 13, "")+dstStreamName+FileChunk.getChars(39 + 100, "")+e.toString());
					e.printStackTrace();
				}
			}
			// Cleared even when unpublish or close throws, so a second call finds nothing to
			// close.
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String v)
	{
		synchronized(lock)
		{
			name = v;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination v)
	{
		synchronized(lock)
		{
			destination = v;
		}		
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
		
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo v)
	{
		synchronized(lock)
		{
			videoCodecInfo = v;
		}
		// Passes sendNow false, so the change is queued only if the rebuilt metadata serializes
		// differently from what was last sent.
		this.updateWaitingOnMetadata(timecode, false);
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio v)
	{
		synchronized(lock)
		{
			audioCodecInfo = v;
		}
		this.updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateOnMetadata(AMFPacket srcPacket, long timecode, boolean waitUntilUpdate)
	{
		boolean forceSend = false;

		synchronized(lock)
		{
			metadataBytes = srcPacket.getData();
			// When the caller does not wait, the rebuilt metadata is queued even if unchanged and
			// is marked as a replacement.
			forceSend = !waitUntilUpdate;
		}
		this.updateWaitingOnMetadata(timecode, forceSend);
	}

	/**
	 * Parses the stored source metadata, or builds a fresh list when there is none, then swaps in
	 * the encoder's values for every stream kind that is not passed through, serializes the result
	 * and parks it as pending. Runs entirely under the lock.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean sendNow)
	{
		synchronized(lock)
		{	
			AMFDataList amfData = null;
			IAMFDataObj metaData = null;
			AMFDataArray codecConfigArray = null;
			
			if (metadataBytes != null)
			{
				try
				{
					int metadataOffset = 0;
					if (metadataBytes.length > 0)
					{
						// A leading zero byte is skipped before AMF parsing starts.
						if (metadataBytes[0] == 0)
							metadataOffset++;
						
						AMFDataList metaDataList = new AMFDataList(metadataBytes, metadataOffset, metadataBytes.length - metadataOffset);
						
						// Type 2 is an AMF string. If the first string matches a fixed method
						// name, the data-type string is read from index 1 instead of 0. For
						// [method, type, obj] the metadata object is at index 2; for [type, obj]
						// it is at index 1.
						if (metaDataList.size() > 1 && metaDataList.get(0).getType() == 2)
						{
							String packetMethod = metaDataList.getString(0);
							metadataOffset = 0;
							if (packetMethod.equals(FileChunk.getChars(695 / 142, "")))
								metadataOffset++;
							
							if (metaDataList.size() > metadataOffset + 1 && metaDataList.get(metadataOffset).getType() == 2)
							{
								String packetDataType = metaDataList.getString(metadataOffset);
								if (packetDataType.equalsIgnoreCase(Base64.copyValueOf("", 51 - 17)))
								{
									amfData = metaDataList;
									
									if (amfData.size() > metadataOffset + 1)
										metaData = (IAMFDataObj)amfData.get(metadataOffset + 1);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", -12 - 59)+name+Base64.copyValueOf("", 1544 / 230)+e.toString());
				}
			}
			
			// With nothing usable parsed, a new mixed array is wrapped in a two-item list whose
			// first item is a fixed string name.
			if (metaData == null)
				metaData = new AMFDataMixedArray();

			if (amfData == null)
			{
				amfData = new AMFDataList();
				amfData.add(new AMFDataItem(Base64.copyValueOf("", 127 + 19)));
				amfData.add((AMFData)metaData);
			}
			
			if (metaData != null)
				codecConfigArray = (AMFDataArray)metaData.get(FileChunk.getChars(21 - -53, ""));
			// The codec config array is created and stored in the metadata when it is absent, so
			// the removals and appends below always have a target.
			if (codecConfigArray == null)
			{
				codecConfigArray = new AMFDataArray();
				metaData.put(Base64.copyValueOf("", 89 + 58), codecConfigArray);
			}
				
			// For a re-encoded video stream, eight source keys are removed and the last config
			// entry of the matching type is dropped, scanning from the end and stopping after one.
			// A new entry built from videoCodecInfo is then appended.
			if (!destination.isVideoPassThru())
			{
				metaData.remove(Base64.copyValueOf("", -33 - 29));
				metaData.remove(FileChunk.getChars(-63 - 53, ""));
				metaData.remove(FileChunk.getChars(1348 / 241, ""));
				metaData.remove(Base64.copyValueOf("", 35 * 43));
				metaData.remove(FileChunk.getChars(927 / 250, ""));
				metaData.remove(Base64.copyValueOf("", 211 / 34));
				metaData.remove(Base64.copyValueOf("", 306 / 46));
				metaData.remove(Base64.copyValueOf("", 1230 / 219));
				
				if (codecConfigArray != null)
				{					
					for(int i=codecConfigArray.size()-1;i>=0;i--)
					{
						String type = ((AMFDataObj)codecConfigArray.get(i)).getString(FileChunk.getChars(70 - 19, ""));
						if (type != null && type.equalsIgnoreCase(FileChunk.getChars(37 * 47, "")))
						{
							codecConfigArray.remove(i);
							break;
						}
					}			
					
					if (videoCodecInfo != null)
					{
						int videoWidth = videoCodecInfo.getVideoWidth();
						int videoHeight = videoCodecInfo.getVideoHeight();
						int incomingVideoWidth = videoCodecInfo.getVideoWidth();
						int incomingVideoHeight = videoCodecInfo.getVideoHeight();
						int videoResWidth = videoCodecInfo.getDisplayWidth();
						int videoResHeight = videoCodecInfo.getDisplayHeight();
						double frameRate = 0.0;
						
						AMFDataObj videoCodecConfig = new AMFDataObj();
						videoCodecConfig.put(FileChunk.getChars(-37 - 32, ""), "");
						
						byte[] codecConfig = videoCodecInfo.getCodecConfig();
						if (codecConfig != null)
						{
							switch (videoCodecInfo.getCodecId())
							{
							// FLV video codec id 7 is H.264. Profile-level and sprop parameter-set
							// strings come from the AVCC record. Sizes from the decoded record are
							// used only when the codec info gives both width and height as 0 or
							// less. For example, codec info 0x0 with a decoded record at 1280x720
							// makes both the written and display sizes come from the record.
							case 7:
								{
									try
									{
										H264CodecConfigParts cf = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
										if (cf != null)
										{
											String profileLevel = cf.getProfileLevelIdStr();
											String sprops = cf.getSpropParameterSetsStr();
											
											videoCodecConfig.put(Base64.copyValueOf("", 964 / 215), profileLevel);
											videoCodecConfig.put(FileChunk.getChars(196 / 40, ""), sprops);
										}
										
										H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
										if (info != null)
										{
											videoCodecConfig.put(Base64.copyValueOf("", -43 - -26), info.toString());
											if (videoWidth <= 0 && videoHeight <= 0)
											{
												videoWidth = info.displayWidth;
												videoHeight = info.displayHeight;
												
												incomingVideoWidth = info.width;
												incomingVideoHeight = info.height;
												
												videoResWidth = info.displayWidth;
												videoResHeight = info.displayHeight;
											}
											
											// Frame rate is only ever taken from a decoded H.264
											// config, so other codecs write no frame-rate key.
											frameRate = info.frameRate;
										}
									}
									catch (Exception e)
									{
								    	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(40 - 44, "")+name+Base64.copyValueOf("", 839 / 227)+e.toString());
									}
								}
								break;
							}
						}
							
						metaData.put(FileChunk.getChars(7 * 35, ""), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));

						// Sizes are written only when both are positive; otherwise the keys
						// removed above stay absent.
						if (videoWidth > 0 && videoHeight > 0)
						{
							metaData.put(FileChunk.getChars(9 * 63, ""), new AMFDataItem(videoWidth));
							metaData.put(FileChunk.getChars(-18 - -47, ""), new AMFDataItem(videoHeight));
							metaData.put(Base64.copyValueOf("", -48 - 36), new AMFDataItem(incomingVideoWidth));
							metaData.put(Base64.copyValueOf("", 50 - 57), new AMFDataItem(incomingVideoHeight));
							metaData.put(Base64.copyValueOf("", 6 + 9), new AMFDataItem(videoResWidth));
							metaData.put(FileChunk.getChars(15 * 11, ""), new AMFDataItem(videoResHeight));
						}
						
						if (frameRate > 0)
							metaData.put(FileChunk.getChars(19 * 59, ""), new AMFDataItem(frameRate));
						
						codecConfigArray.add(videoCodecConfig);
					}
				}
			}

			// For a re-encoded audio stream, the same pattern applies: three keys are removed, one
			// matching config entry is dropped, and new values come from audioCodecInfo.
			if (!destination.isAudioPassThru())
			{
				metaData.remove(Base64.copyValueOf("", 292 / 84));
				metaData.remove(FileChunk.getChars(-48 - 4, ""));
				metaData.remove(FileChunk.getChars(1034 / 166, ""));
				
				if (codecConfigArray != null)
				{
					for(int i=codecConfigArray.size()-1;i>=0;i--)
					{
						String type = ((AMFDataObj)codecConfigArray.get(i)).getString(FileChunk.getChars(61 + 31, ""));
						if (type != null && type.equalsIgnoreCase(Base64.copyValueOf("", 29 - 46)))
						{
							codecConfigArray.remove(i);
							break;
						}
					}

					if (audioCodecInfo != null)
					{
						AMFDataObj audioCodecConfig = new AMFDataObj();
						audioCodecConfig.put(Base64.copyValueOf("", 37 * 33), "");
	
						// audioCodecs holds the channel count; the AAC decode below overrides it
						// and the sample rate.
						int audioCodecs = audioCodecInfo.getAudioChannels();
						int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
						
						byte[] codecConfig = audioCodecInfo.getCodecConfig();
						if (codecConfig != null)
						{					
							audioCodecConfig.put(FileChunk.getChars(-62 - 53, ""), BufferUtils.encodeHexString(codecConfig));
	
							switch (audioCodecInfo.getCodecId())
							{
							// FLV audio codec id 10 is AAC; decoding the AudioSpecificConfig gives
							// the channel count and sample rate actually written.
							case 10:
								{
									try
									{
										AACFrame af = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (af != null)
										{
											audioCodecConfig.put(FileChunk.getChars(23 * 55, ""), af.toString());
											
											audioCodecs = af.getChannels();
											audioSampleRate = af.getSampleRate();
										}
									}
									catch (Exception e)
									{
								    	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(-32 - 21, "")+name+Base64.copyValueOf("", -9 - 36)+e.toString());
									}
								}
								break;
							}
						}
						
						String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
	
						metaData.put(FileChunk.getChars(-5 - 58, ""), new AMFDataItem(audioCodecs));
						metaData.put(FileChunk.getChars(101 + 112, ""), new AMFDataItem(audioSampleRate));
						metaData.put(FileChunk.getChars(950 / 232, ""), new AMFDataItem(audioCodecName));
					}
				}
			}

			byte[] bb = null;
			try
			{
				bb = amfData.serialize();
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 661 / 97)+name+FileChunk.getChars(17 * 41, "")+e.toString());
			}
			
			// Queues when serialization succeeded and either sendNow is set or the bytes differ
			// from the last sent. A null lastSentMetadata never equals, so the first update always
			// queues. Two identical codec-info updates yield equal bytes, so the second is skipped
			// once the first has been sent.
			if (bb != null && (sendNow || !Arrays.equals(bb, lastSentMetadata)))
			{
				pendingMetadata = amfData;
				pendingTimecode = timecode;
				// pendingReplace is only ever set here, never cleared. A forced update followed by
				// a normal one before the next send is therefore still sent as a replacement.
				if (sendNow)
					pendingReplace = true;
			}
		}
	}
	
	/**
	 * Serializes and clears the pending list under the lock, then builds and hands off the packet
	 * outside it.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] pendingMetadataBytes = null; 
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					pendingMetadataBytes = pendingMetadata.serialize();
					// Recorded before the prefix item is added, in the same form that
					// updateWaitingOnMetadata compares against.
					lastSentMetadata = pendingMetadataBytes;
					if (!pendingReplace)
					{
						// For a non-replacing update, a fixed string item is inserted at index 0
						// and the list is serialized again. This changes the pending list object,
						// which is dropped just below.
						pendingMetadata.add(0, new AMFDataItem(FileChunk.getChars(191 / 31, "")));
						pendingMetadataBytes = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(21 - 29, "")+name+Base64.copyValueOf("", -64 - -8)+e.toString());
				}

				pendingMetadata = null;
				pendingReplace = false;
			}
		}

		if (pendingMetadataBytes != null)
		{
			// Message type 18 is the RTMP AMF0 data message; the packet is sized exactly to the
			// serialized payload.
			AMFPacket dstPingPacket = new AMFPacket(18, 0, pendingMetadataBytes.length);
			dstPingPacket.setAbsTimecode(pendingTimecode);
			dstPingPacket.addData(pendingMetadataBytes, 0, pendingMetadataBytes.length);
			
			// The worker is looked up by this destination's name. If none is found the packet is
			// dropped, though lastSentMetadata has already been updated.
			TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(name);
			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(dstPingPacket);
		}
	}	
}
