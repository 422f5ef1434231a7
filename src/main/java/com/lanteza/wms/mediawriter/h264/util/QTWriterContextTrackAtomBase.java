/*
 * Collects fixed-size table rows in an in-memory block and, when a subclass decides the block is
 * full, spills it to the shared temporary file and remembers where each spilled block sits.
 * Readers index blocks with the spilled ones first and the partly filled current block last. Every
 * access to the temporary file locks on that file object, because all tracks and tables write to
 * the same one.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * Locations of blocks already in the temporary file, in block order.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();	
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	/**
	 * Rows completed so far across all blocks, which getItemCount reports.
	 */
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track,int rowsPerBlock,int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[rowsPerBlock * bytesPerRow];
		
	}
	
	/**
	 * Records a block location without writing any data, shifting later block indexes up by one.
	 */
	public void insertBlock(int index, String typeStr, long offset, int size){
		QTWriterTmpItem newBlock = new QTWriterTmpItem(typeStr, offset, size);
		savedBlocks.add(index, newBlock);
	}
	
	// Appends data to the temp file behind an 8 byte header (4 byte type, 4 byte length)
	// and records the data's location as a QTWriterTmpItem in savedBlocks
	// Assumes data is already serialized; a failed write is thrown on, so the caller keeps its rows
	protected void flushBlock(byte[] data, String typeStr, int length)
	{
		try
		{
			byte[] tmpBuffer = new byte[QTWriterTmpItem.HEADERSIZE];
			System.arraycopy(typeStr.getBytes(),0,tmpBuffer,0,4);
			BufferUtils.intToByteArray(length, tmpBuffer, 4,4);		
			long startLoc = 0;
						
			RandomAccessFile tmpOut  = track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				startLoc =tmpOut.length();
				tmpOut.seek(startLoc);
				tmpOut.write(tmpBuffer);
				// The recorded offset points past the header, at the data itself.
				long offset = tmpOut.getFilePointer();
				tmpOut.write(data,0,length);
				tmpOut.getFD().sync();
				
				QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, length);
				savedBlocks.add(item);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.getChars(6, "") + e.toString());
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Returns null for an index past the spilled blocks; on a read error it logs and returns the
	 * allocated array, which may be unfilled.
	 */
	protected byte[] getSavedBlock(int blockIndex)
	{
		byte dataBytes[] = null;
		if(blockIndex < savedBlocks.size()){
			QTWriterTmpItem item = savedBlocks.get(blockIndex);
			try
			{
				dataBytes = new byte[item.getSize()];
				
				RandomAccessFile tmpOut  = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(item.getOffset());
					tmpOut.readFully(dataBytes);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.getChars(133, "") + e.toString());
			}
		}

		return dataBytes;
	}
	
	public byte[] getBlock(int index){
		byte dataBytes[] = null;
		if(index < savedBlocks.size()){
			return getSavedBlock(index);
		}else{
			// The index just past the spilled blocks returns a copy of the rows filled so far, or
			// null if the block is empty.
			if(currRow > 0){
				dataBytes = new byte[currRow * bytesPerRow];
				System.arraycopy(block,0,dataBytes,0,currRow * bytesPerRow);
			}
			return dataBytes;
		}
	}
	
	/**
	 * Does nothing here; subclasses override it to write their pending rows.
	 */
	public void flush(){
		
	}
	
	public int getBlockCount(){
		int blockCount = savedBlocks.size();
		
		if(currRow > 0){
			blockCount++;
		}
		
		return blockCount;
	}
	
	public int getItemCount() {
		return count;
	}
	

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
