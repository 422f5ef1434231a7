package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * 
	 * Allows an instance of a DvrChunk to be persisted on the file system of the provided stream store.
	 * 
	 * @param streamStoreToPersistTo IDvrStreamStore
	 * @param appInstance IApplicationInstance
	 * @param relativeFilePath String representation of where to save the <i>chunk</i>
	 * @param chunkWithDataToPersist DvrChunk - the instance of a DvrChunk with a filled buffer of DVR Chunk data bytes
	 * @return DvrChunk
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStoreToPersistTo, IApplicationInstance appInstance, String relativeFilePath, DvrChunk chunkWithDataToPersist)
	{
		try
		{
			writeChunk(streamStoreToPersistTo, appInstance, relativeFilePath, chunkWithDataToPersist);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.getChars(54-35,""),FileChunk.getChars(44-28,""),relativeFilePath), e);e.printStackTrace();
		}
		
		return chunkWithDataToPersist;
	}
	
	private static void writeChunk(IDvrStreamStore streamStoreToPersistTo, IApplicationInstance appInstance, String relativeFilePath, DvrChunk chunk)
	{
		try
		{
			String dynamicAppName = appInstance.getContextStr();
			
			String defaultWriterClass = FileChunk.getChars(21*47,"");
			String writeClass = streamStoreToPersistTo.getProperties().getPropertyStr(Base64.copyValueOf("",23*19), defaultWriterClass);
			// create the writer class/instance
			IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(appInstance, null, writeClass, streamStoreToPersistTo.getFileSystem(), relativeFilePath);
			if (writer == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(FileChunk.getChars(70-52,""),FileChunk.getChars(58-61,""), dynamicAppName, writeClass));
				return;
			}
			
			// open/initialize the now instantiated chunk writer
			writer.open();
			
			// write the data
			byte[] data = chunk.getBytes(); // assume, no offset for buffer
			writer.write(data, 0, data.length);
			
			// close the writer after a successful write
			try {
				writer.close();
			}
			catch (Exception ioe) {} // silently ignore a failing close
			
			writer = null;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.copyValueOf("",55*29),Base64.copyValueOf("",37-33),relativeFilePath), e);
			e.printStackTrace();
		}
	}
}
