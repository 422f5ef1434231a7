/*
 * Declares a media file reader that a stream opens by name and extension, seeks or rewinds, and
 * drains as AMF packets. The packets are either written to an OutputStream for a stream or added
 * to a packet list, in both cases guided by a playlist cursor, write control, results object and
 * fast play settings.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName);
	public void open(String mediaName, String extension);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int flags);
	public IMediaReaderStreamPosition getStreamPosition();
	/**
	 * getStreamPosition and setStreamPosition let a caller save a read position and restore it
	 * later.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos);
	public void startPlayback();
	/**
	 * timecodes is an array, so the method can hand updated values back to the caller through it.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long timecodes[], FastPlaySettings fastPlaySettings, boolean resetTC);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long timecodes[], FastPlaySettings fastPlaySettings, boolean resetTC);
	/**
	 * This overload collects packets into packetList instead of writing them to a stream.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long timecodes[], FastPlaySettings fastPlaySettings);
	/**
	 * Takes one int timecode where the write methods take the timecodes array.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean resetTC, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long timecodes[], boolean isAudioPacket);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
