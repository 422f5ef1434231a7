/*
 * Models an attached-picture frame whose body is an encoding byte, a MIME type string, a picture
 * type byte, a description string and then raw picture bytes. serializeBody writes those parts in
 * that order, and getBodySize must count the same parts. deserializeBody reads them back, keeping
 * earlier field values for any part it cannot reach. loadFile fills the frame from an image file
 * and sets the MIME type from the file's leading bytes. The map key includes the picture type, so
 * one frame set holds one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * Upper bound in bytes (1,048,576) for loadFile; while it stays below Integer.MAX_VALUE it
	 * also keeps the int cast of the file length in range.
	 */
	public static long PICTUREMAXFILESIZE = 1*1024*1024; // 1MB
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = Base64.copyValueOf("", 51 * 23);
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.getChars(21 * 47, ""), 0);
		mimeType = FileChunk.getChars(3 * 11, "");
	}
	
	@Override
	public int serializeBody(byte[] outputBuffer, int bufferOffset)
	{
		int offset = 0;
		try
		{
			outputBuffer[bufferOffset+offset] = (byte)(textEncoding&0xff);
			offset++;
			offset += serializeString(mimeType,outputBuffer,bufferOffset+offset);
			outputBuffer[bufferOffset+offset] = (byte)(pictureType&0xff);
			offset++;
			
			offset += serializeString(description,outputBuffer,bufferOffset+offset);
			
			// A null pictureData writes nothing here, matching the zero that getBodySize counts
			// for it.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, outputBuffer, bufferOffset+offset, pictureData.length);
				offset += pictureData.length;
			}
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(33 * 15, "") + e.toString()); 
		}
		
		return offset;
	}

	@Override
	public void deserializeBody(byte[] buffer, int startIndex, int endIndex)
	{
		try
		{
			int offset = startIndex;
			// Each offset+1 < endIndex check requires at least two bytes left before reading a
			// byte and the string after it; when a check fails, the remaining fields keep their
			// current values.
			if (offset+1 < endIndex)
			{
				textEncoding = buffer[offset]&0xff;
				offset++;
				String _mimeType = deserializeString(buffer,offset,endIndex);
				if (_mimeType != null)
				{
					mimeType = _mimeType;
					// Skips the string and one terminator byte, counting one byte per character.
					offset += _mimeType.length()+1;
					if (offset+1 < endIndex)
					{
						pictureType = buffer[offset]&0xff;
						offset++;
						// get description
						String _description = deserializeString(buffer,offset,endIndex);
						if (_description != null)
						{
							description = _description;
							offset += _description.length()+1;
							// get data
							int size = endIndex-offset;
							if (size > 0)
							{
								pictureData = new byte[size];
								System.arraycopy(buffer,offset,pictureData,0,size);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 39 * 59) + e.toString()); 
		}
	}
	
	@Override
	public String getMapIdStr()
	{
		// The picture type in hex, e.g. 3 gives "3" and 16 gives "10", appended after the frame id
		// and a separator.
		String mapIdStr = Integer.toHexString(pictureType);
		if (mapIdStr.length() < 2)
			mapIdStr = "" + mapIdStr;
		return getIdStr() + FileChunk.getChars(3 + 68, "") + mapIdStr;
	}

	@Override
	public int getBodySize()
	{
		// Must equal what serializeBody writes: one byte each for encoding and picture type, plus
		// both strings and the data.
		return 1+serializeStringLen(mimeType)+1+serializeStringLen(description)+(pictureData==null?0:pictureData.length);
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		// Stores the URL's bytes in the platform default charset as the picture data.
		this.pictureData = url.getBytes();
	}
	
	public boolean loadFile(File file)
	{
		boolean retVal = false;
		RandomAccessFile pictureFile = null;
		
		try
		{
			if (!file.exists())
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(39 - 32, "") + file.getAbsolutePath() + "");
			else if (file.length() > PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(537 / 94, "") + file.getAbsolutePath() + FileChunk.getChars(430 / 143, "") + file.length() + FileChunk.getChars(35 * 31, "") + PICTUREMAXFILESIZE);
			else
			{
				// The cast is in range because the length was just checked against
				// PICTUREMAXFILESIZE.
				byte[] buffer = new byte[(int)file.length()];

				// read file into buffer
				pictureFile = new WowzaRandomAccessFile(file,"");
				pictureFile.readFully(buffer);
				// Closed and nulled here so the cleanup block below does not close it twice; that
				// block only acts when readFully threw.
				pictureFile.close();
				pictureFile = null;

				// check format
				if (buffer.length <= 16)
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(63 - -3, "") + file.getAbsolutePath() + Base64.copyValueOf("", 47 * 57) + file.length());
				else
				{
					retVal = true; // this tracks if the format is correct and acceptable

					// check for PNG and JPEG header
					if (buffer[1] == 'P' && buffer[2] == 'N' && buffer[3] == 'G')
						mimeType = Base64.copyValueOf("", 62 - 39);
					else if (buffer[6] == 'J' && buffer[7] == 'F' && buffer[8] == 'I' && buffer[9] == 'F')
						mimeType = Base64.copyValueOf("", 43 * 11);
					else
						retVal = false;

					// if ok, set the raw file data in the frame
					if (retVal)
					{
						this.pictureData = buffer;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.getChars(63 * 29, "") + file.getAbsolutePath() + Base64.copyValueOf("", 438 / 85) + mimeType + Base64.copyValueOf("", 106 + 94) + this.pictureData.length);
					}
					
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(53 * 19, "") + file.getAbsolutePath() + FileChunk.getChars(1146 / 234, "") + BufferUtils.encodeHexString(buffer, 0, 16));
				}
			}

		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(5 * 59, "") + e.toString()); 
		}

		// Runs after the catch, so a file left open by a failed read is still closed.
		try
		{
			if (pictureFile != null)
				pictureFile.close();
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(390 / 76, "") + e.toString()); 
		}
		
		return retVal;
	}

	
}
