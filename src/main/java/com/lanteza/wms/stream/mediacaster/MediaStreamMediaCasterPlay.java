/*
 * A live-play handler for streams fed by a media caster. init reads the caster type from the
 * parent stream's properties, keeping the field's initial value when no properties exist, and
 * looks up the caster definition on the virtual host. startPlay registers this player in the
 * application instance's caster stream map before delegating to the live-play base, and close
 * delegates first and then unregisters; both steps run only when the parent reports caster play.
 * Both play methods look up the stream whose id is built from the parent's name, packetizer and
 * repeater, and hand that stream to the base class.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.copyValueOf("", 300 / 47);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		WMSProperties props = this.getParent().getProperties();
		if (props != null)
		{
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(13 - 21, ""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged and does not stop init, so startPlay and close later
		// pass a null definition to register and unregister.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.copyValueOf("", 28 - -64)+mediaCasterType); //$NON-NLS-1$
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.copyValueOf("", 15 - -61));
		
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(13 - -16, "")); //$NON-NLS-1$
		super.close();
		
		// Unregistering after super.close() is the reverse of startPlay, which registers before
		// super.startPlay().
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream out, AMFObj playargs, AMFObj amfData1, AMFObj amfData2, long time[])
	{
		IMediaStream mediaStream = null;
		IMediaStream parentMediaStream = this.getParent();
		
		String newStreamName = MediaCasterItem.getIdString(parentMediaStream.getName(),parentMediaStream.getLiveStreamPacketizer(), parentMediaStream.getLiveStreamRepeater());
		mediaStream = this.getParent().getStreams().getStream(newStreamName);
		// When no stream has the derived id, the method returns 0 without reaching the base class,
		// so nothing is played.
		if (mediaStream == null)
			return 0;
		
		int ret = super.play(mediaStream, out, playargs, amfData1, amfData2, time);

		return ret;
	}

	public boolean play()
	{
		IMediaStream mediaStream = null;
		IMediaStream parentMediaStream = this.getParent();
		
		String newStreamName = MediaCasterItem.getIdString(parentMediaStream.getName(),parentMediaStream.getLiveStreamPacketizer(), parentMediaStream.getLiveStreamRepeater());
		mediaStream = this.getParent().getStreams().getStream(newStreamName);
		// The boolean overload uses the same id lookup, and reports false when that stream does
		// not exist.
		if (mediaStream == null)
			return false;
		
		boolean isPlayStarted = super.play(mediaStream);
		
		return isPlayStarted;
	}

}
