package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();

	public QTAtomtkhd(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}
	

	public String toString()
	{
		return FileChunk.getChars(151,"FLXntqiuwd!yw}uc=")+super.type+Base64.copyValueOf("\u007ft:01+<.a", 243)+super.offset+Base64.copyValueOf("/$vo}m3", 3)+super.size+Base64.copyValueOf("-z}qryZp/", 1581)+trackId+Base64.copyValueOf("3p`dvlpuu&", 179)+duration+FileChunk.getChars(3, "#gwcf|`eeXdcj*")+creationTimeDate+FileChunk.getChars(142, ".b\u007fu{u}vwcqvtOup{%")+modificationTimeDate+FileChunk.getChars(140, ",y|nszEzpa~-")+trackWidth+FileChunk.getChars(585, "i>9-.%\u0007585; o")+trackHeight+"}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return this.creationTimeDate;
	}
	
	// times are seconds since 1904-01-01; 2082844800 converts them to the Unix epoch
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		this.creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return this.modificationTimeDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		this.modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public boolean isTrackEnabled()
	{
		return (flags & 0x1)==0x1;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x2)==0x2;
	}

	public boolean isTrackInPreview()
	{
		return (flags & 0x4)==0x4;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x8)==0x8;
	}

}
