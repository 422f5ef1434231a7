/*
 * Extends the MP3 reader so an MP3 file can be served as Cupertino HTTP chunks without repacking
 * it up front. indexFile reads tuning properties, copies cover art, bitrate, duration and codec
 * details into the index, then splits the play window into fixed-length time ranges. fillChunk
 * later reads the MP3 frames for one range, seeking only when the reader is not already near its
 * start, and passes them to a lazily built chunker. Both methods hold the inherited lock because
 * they share the reader's stream position and current sample.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int chunkDurationTolerance = 500;
	/**
	 * Millisecond default that properties may override; it sets the length of each index item and
	 * the seek threshold in fillChunk.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * Passed to the chunker only when it is first built, so a value loaded later does not reach an
	 * existing chunker.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * True means properties have not been read yet; loadProperties clears it after the first call,
	 * even when there is no application context, so the defaults then stay.
	 */
	private boolean propertiesLoaded = true;
	
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(this.propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = cupertinoIndex.getApplicationContext();
			
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties appInstanceProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is looked up four times, alternating application properties and the
				// application instance's HTTP streamer properties; each lookup falls back to the
				// value so far, so the last key present wins.
				chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(45 * 37, ""), chunkDurationTolerance);
				chunkDurationTolerance = appInstanceProps.getPropertyInt(FileChunk.getChars(987 / 242, ""), chunkDurationTolerance);
				chunkDurationTolerance = props.getPropertyInt(Base64.copyValueOf("", -56 - 28), chunkDurationTolerance);
				chunkDurationTolerance = appInstanceProps.getPropertyInt(FileChunk.getChars(-24 - 36, ""), chunkDurationTolerance);
				
				chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(765 / 196, ""), chunkDurationTarget);
				chunkDurationTarget = appInstanceProps.getPropertyInt(FileChunk.getChars(44 - 3, ""), chunkDurationTarget);
				chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(-8 - 22, ""), chunkDurationTarget);
				chunkDurationTarget = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 1083 / 184), chunkDurationTarget);
				
				audioGroupCount = props.getPropertyInt(FileChunk.getChars(5 * 23, ""), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 774 / 247), audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.copyValueOf("", 765 / 123), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 1 + 83), audioGroupCount);
			}

			propertiesLoaded = false;
		}
	}
	
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		// Runs before the lock is taken and only does work on the first call.
		this.loadProperties(cupertinoIndex);
		
		synchronized (this.lock)
		{
			try
			{
		    	ID3V2FrameAttachedPicture attachedPicture = null;
				
				// Stream mode 2 matches the mode fillChunk stamps on every chunk, and codec 2
				// matches the codec id set on the codec info below.
				cupertinoIndex.setStreamMode(2);
				cupertinoIndex.setAudioCodec(2);
		
		    	// Picks one attached picture: the only one if there is exactly one, otherwise the
		    	// one stored under key 16, then key 3, then whichever the map iterates first; it
		    	// is added to the index's ID3 header.
		    	if(attachedPictures.size() > 0)
					{
						if(attachedPictures.size() == 1 && attachedPicture == null)
						{
					    	Iterator<ID3V2FrameAttachedPicture> apIter = attachedPictures.values().iterator();
					    	if(apIter.hasNext())
					    		attachedPicture = apIter.next();
						}
						
						if(attachedPicture == null)
							attachedPicture = attachedPictures.get(new Integer(16));
						if(attachedPicture == null)
							attachedPicture = attachedPictures.get(new Integer(3));
		
						if(attachedPicture == null)
						{
					    	Iterator<ID3V2FrameAttachedPicture> apIter = attachedPictures.values().iterator();
					    	if(apIter.hasNext())
					    		attachedPicture = apIter.next();
						}
						
						if(attachedPicture != null)
						{
							ID3Frames id3Frames = cupertinoIndex.getID3FramesHeader();
							if(id3Frames != null)
								id3Frames.putFrame(attachedPicture);
						}
					}
				
					double mediaTotalSeconds = ((double)duration)/1000.0;
					// Bitrate is set only when both duration and size are positive; e.g.
					// streamSize 4,000,000 over 240 s gives 8*4,000,000/240 = 133,333.
					if(mediaTotalSeconds > 0 && streamSize > 0)
					{
						cupertinoIndex.setAudioBitrate((int)Math.round(((8*streamSize)/mediaTotalSeconds)));
					}
					cupertinoIndex.setDuration(mediaTotalSeconds);
					
					MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
					codecInfoAudio.setAudioChannels(this.channels);
					codecInfoAudio.setAudioSampleFrequency(this.frequency);
					codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
					codecInfoAudio.setCodecId(2);
					
					codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
					
					// Logs at warn level when the mapped object type is not 34 and at info
					// otherwise; both lines carry the codecs string.
					if(codecInfoAudio.getAudioObjectType() != 34) 
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 288 / 79)+ stream.getContextStr() + Base64.copyValueOf("", 708 / 179) + codecInfoAudio.toCodecsStr() + Base64.copyValueOf("", 56 - -63) + codecInfoAudio.toString());
					else
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(1301 / 248, "")+ stream.getContextStr() + FileChunk.getChars(69 + 23, "") + codecInfoAudio.toCodecsStr() + Base64.copyValueOf("", 91 - 86) + codecInfoAudio.toString());		
					
					long currentPos = 0;
					
					long startPos = cupertinoIndex.getPlayStart();
					long playDuration = cupertinoIndex.getPlayDuration();
					// Example: duration 25000 with no play window gives items 0-10000, 10000-20000
					// and 20000-25000 at the default target; start 5000 with play duration 12000
					// caps endPos at 17000, giving 5000-15000 and 15000-17000.
					if(startPos > 0)
						currentPos = startPos;
					
					long endPos = duration;
					if (playDuration > 0)
						endPos = Math.min(duration, startPos+playDuration);
					
					long chunkDuration = chunkDurationTarget;
					
					int chunkIndex = 0;
					
					// create an index of chunks and don't pack the content 
					do
					{
						chunkDuration = chunkDurationTarget;
						
						if (currentPos+chunkDuration > endPos)
							chunkDuration = endPos - currentPos;
						// A start at or past endPos gives a non-positive length here, so no item
						// is added at all.
						if (chunkDuration <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						// Item numbers start at 1; the last item is shortened to end exactly at
						// endPos.
						indexItem.setIndex(++chunkIndex);
						indexItem.setStartTimecode(currentPos);
						indexItem.setStopTimecode(currentPos+chunkDuration);
						
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						
						cupertinoIndex.addIndexItem(indexItem);
						
						currentPos += chunkDuration;

					}while (currentPos < endPos);
					
					IHTTPStreamerSession httpStreamerSession = cupertinoIndex.getHttpStreamerSession();
					if (httpStreamerSession != null)
					{
						// Records the file length and the duration in seconds in the session under
						// the stream name.
						HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, duration/1000.0);
						httpStreamerSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
					}
				
				}	
				catch(Exception e) {
						// Any exception ends indexing with a logged error, leaving whatever items
						// were already added.
						WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.getChars(1089 / 197, "")+e.toString());
			}
		}
	}
	
	/**
	 * Built once on first use; audioGroupCount is copied at that moment, so indexFile must run
	 * first for loaded properties to take effect.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(this.chunker == null)
		{
			this.chunker = new LiveStreamPacketizerCupertinoChunker();
			this.chunker.setAudioGroupCount(audioGroupCount);
		}
		
		return this.chunker;
	}

	private boolean logAudioObjectType = true;
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appInstanceCupertinoStreamer, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean doEncryption, ID3Frames id3header, ID3Frames id3footerAudio)
	{
		synchronized (this.lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				long startTC = indexItem.getStartTimecode();
				long endTC = indexItem.getStopTimecode();
				chunk.setStartTimecode(startTC);
				chunk.setDuration(endTC-startTC);
				
				chunk.setStreamMode(2);
				// Timecodes share the index's millisecond units; multiplying by 90 gives 90 kHz
				// presentation ticks.
				long timecode = sample2TC(this.currentSample);
				long PTSTC90 = timecode*90;	

				// Seeks only when the current position is before the chunk start or at least half
				// a target past it; with target 10000 and start 20000, a reader at 20026 keeps
				// reading while one at 15000 or 35000 seeks. Sequential requests thus continue
				// from where the previous chunk stopped.
				if(timecode < startTC || timecode >= startTC+chunkDurationTarget/2)
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);		
					if(seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(this.currentSample);
						PTSTC90 = timecode*90;	
					}
				}			
				
				List<CupertinoPacketHolder> mp3PacketList = new ArrayList<CupertinoPacketHolder>();

				while ((h = bitstream.readFrame()) != null)
				{
					// sanity check
					if(this.bitstream.framesize <= 0)
					{
						if(!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(475 / 110, "") + this.bitstream.framesize + Base64.copyValueOf("", 507 / 122));
							this.bitrateErrorSent = true;
						}
						break;
					}
					
					// One header byte, the sync header and the frame bytes; this relies on
					// syncHeader being 4 bytes, so a 417-byte frame gives a 422-byte packet.
					int packetLen = 4 + 1 + this.bitstream.framesize;
					
					if(packetLen > 0)
					{
						byte[] audioData = null;

						if(logAudioObjectType)
						{
							int audioObjectType = MP3Utils.layerToObjectType(h.layer());
							String audioObjectTypeStr = FileChunk.getChars(106 + 25, "") + audioObjectType;
							logAudioObjectType = false;
						}

						AMFPacket packet = new AMFPacket(8, 0, packetLen);
						// Each packet takes the timecode of its frame before the sample counter
						// advances.
						packet.setAbsTimecode(timecode);
						mp3PacketList.add(new CupertinoPacketHolder(packet, PTSTC90));
					
						audioData = packet.getData();

						this.h.getSyncHeader(this.syncHeader);
						
						int destPos = 0;

						audioData[destPos++] = this.packetHeader[0];
						System.arraycopy(this.syncHeader, 0, audioData, destPos, this.syncHeader.length);
						destPos += this.syncHeader.length;
						System.arraycopy(this.bitstream.frame_bytes, 0, audioData, destPos, this.bitstream.framesize);
						destPos += this.bitstream.framesize;
					}

					this.bitstream.closeFrame();				
					
					// Frames are read until the next frame would start at or past endTC, leaving
					// the reader at the first frame of the following chunk.
					this.currentSample+= this.samplesPerFrame;
					timecode = sample2TC(this.currentSample);
					PTSTC90 = timecode*90;
					if(timecode >= endTC)
						break;
				}

				// The collected packets, the encryption flag and both ID3 frame sets go to the
				// shared chunker, which writes them into chunk.
				chunker.fillChunk(appInstanceCupertinoStreamer, cupertinoIndex, indexItem, doEncryption, chunk, mp3PacketList, -1, 2, id3header, id3footerAudio);
				
			}
			catch(Exception e) {
					// Failures are logged with a stack trace; the chunk keeps whatever start and
					// duration were already set.
					WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.getChars(45 * 47, "")+e.toString());
					e.printStackTrace();
			}
		}
	}
}
