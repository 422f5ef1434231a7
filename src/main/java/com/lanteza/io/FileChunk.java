package com.lanteza.io;

/**
 * Holds one chunk of a file as a lazily allocated byte buffer with its file position, capacity
 * limit, filled length and offset, plus a static character-transform helper that the I/O classes
 * call when building log text.
 */
public class FileChunk 
{
	private byte buffer[] = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos,int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Sized from limit at the first call only, so a later setLimit does not resize an existing
		// buffer, and setBuffer can replace it outright.
		if (buffer == null)
			buffer = new byte[limit];
	}
	public byte[] getBuffer()
	{
		return buffer;
	}
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public long getPos() {
		return pos;
	}
	public void setPos(long pos) {
		this.pos = pos;
	}
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	// XORs each character with a running key and returns the interned result
	public static String getChars(int key,String text){
		
		char[]source=text.toCharArray();
		char[]chars=source;
		int len=chars.length;
		
		int i=0;
		
		while(i!=len){
		// The key is masked by the constant expression before each XOR, and incrementing it gives
		// every position its own key.
		chars[i]^=key&((4<<4+1)-1^1<<5);
		key++;
		i++;
		}
		
		
		// Interning makes equal results share one String instance.
		return String.valueOf(chars,0,len).intern();
		}

}
