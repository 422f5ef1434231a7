/*
 * Models a frame body of time-stamped text items: an encoding byte, a 3-byte language, a
 * timestamp-format byte, a content-type byte, then a list of descriptors, each a string written by
 * serializeString followed by a 4-byte timecode. getBodySize adds the 6 header bytes to
 * descriptorsSize so a caller can allocate before serializeBody writes the same layout.
 * deserializeBody rebuilds the fields and replaces the list. An empty list is written as a single
 * zero byte. getContentDescriptors returns the live list, so edits made through it change what is
 * serialized.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Codes stored in the contentType byte; both constructors default to CONTENTTYPE_OTHER.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;
	
	/**
	 * Codes stored in the timeStampFormat byte; both constructors default to milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;
	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;
	
	public ID3V2FrameSynchronizedText(String frameID, int flags)
	{
		super(frameID, flags);
		language = FileChunk.getChars(40 - 6, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.getChars(810 / 178, ""),0);
		language = FileChunk.getChars(869 / 236, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public int serializeBody(byte[] buffer, int startPos)
	{
		int sb = 0;
		
		try
		{
			buffer[startPos + sb] = (byte) (this.textEncoding & 0xFF);
			sb++;

			// Copies exactly 3 bytes of the language's default-charset bytes; a shorter language
			// makes arraycopy throw, which is caught and logged, and only the encoding byte is
			// counted.
			System.arraycopy(language.getBytes(), 0, buffer, startPos + sb, 3);
			sb += 3;

			buffer[startPos + sb] = (byte) (this.timeStampFormat & 0xFF);
			sb++;

			buffer[startPos + sb] = (byte) (this.contentType & 0xFF);
			sb++;

			// Without descriptors a lone zero byte is written, which descriptorsSize counts as 1.
			if (this.contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor descriptor : this.contentDescriptors)
				{
					// serializeString returns its byte count, so the timecode lands right after
					// the string.
					sb += serializeString(descriptor.getValue(), buffer, startPos + sb);
					BufferUtils.longToByteArray(descriptor.getTimecode(), buffer, startPos + sb, 4);
					sb += 4;
				}
			}
			else
			{
				buffer[startPos + sb] = (byte) 0;
				sb++;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("",463 / 88) + e.toString());
		}
		
		return sb;
	}
	
	/**
	 * Must match serializeBody's loop byte for byte because getBodySize relies on it; e.g. two
	 * descriptors whose strings serialize to 6 and 4 bytes give 6+4 + 4+4 = 18.
	 */
	private final int descriptorsSize()
	{
		int size = 0;
		
		if (this.contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descriptor : this.contentDescriptors)
			{
				size += serializeStringLen(descriptor.getValue());
				size += 4;
			}
		}
		else
		{
			size += 1;
		}
		
		return size;
	}
	
	/**
	 * length is an end position in buffer; each header field is read only if the previous one was,
	 * and later fields keep their old values when the body is short.
	 */
	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			int i = offset;
	
			if (i + 1 < length)
			{
				this.textEncoding = buffer[i] & 0xFF;
				i++;
		
				if (i + 3 < length)
				{
					this.language = BufferUtils.byteArrayToString(buffer, i, 3);
					i += 3;
		
					if (i + 1 < length)
					{
						this.timeStampFormat = (byte) (buffer[i] & 0xff);
						i++;
		
						if (i + 1 < length)
						{
							this.contentType = (byte) (buffer[i] & 0xff);
							i++;
		
							// Cleared only once the header is fully read, so a body too short to
							// reach the content type leaves the old descriptors in place.
							this.contentDescriptors.clear();
							for(;;)
							{
								// Stops at a null or empty string, or when fewer than 4 bytes
								// remain for the timecode, in which case that string is dropped.
								String value = deserializeString(buffer, i, length);
								if (value == null || value.length() <= 0)
									break;
		
								// Advances by the string's character count plus one byte; e.g.
								// "abc" moves i by 4, then the timecode moves it 4 more.
								i += value.length() + 1;
								if (i + 4 > length)
									break;
								
								long timecode = BufferUtils.byteArrayToLong(buffer, i, 4);
								i += 4;
		
								contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(657 / 135, "") + e.toString());
		}
	}
	
	public int getBodySize()
	{
		return 1 + 3 + 1 + 1 + descriptorsSize();
	}

	/**
	 * text encoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	/**
	 * language
	 */
	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * time stamp format
	 */
	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	/**
	 * content type
	 */
	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}
	
	/**
	 * Returns the frame's own list, not a copy.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return this.contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
	}

}
