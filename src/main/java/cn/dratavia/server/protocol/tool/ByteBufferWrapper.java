/*
 * Wraps a java.nio ByteBuffer and adds fixed-width string fields. putString left-pads a string
 * with the fill character up to the field width, or truncates it. getString reads that many bytes
 * back and drops only the leading fill characters. The other methods pass straight through to the
 * one buffer, sharing its position and default big-endian order.
 */
package cn.dratavia.server.protocol.tool;

import java.nio.ByteBuffer;

public class ByteBufferWrapper {
	private static final char NULL_FILL_CHAR = '`';//在字节数组固定长度中，用'`'填充多余空间
	private int size;
	private ByteBuffer buffer;
	
	public ByteBufferWrapper(int byteLength) {
 	
		size = byteLength;
		buffer = ByteBuffer.allocate(size);

	}

	public ByteBufferWrapper(byte[] b) {
		 
		buffer = ByteBuffer.wrap(b);

	}

	private ByteBufferWrapper(ByteBuffer buffer) {
		this.buffer = buffer;

	}
 
 	


	public ByteBuffer getBuffer() {
		return buffer;
	}
 
	/**
	 * Each char is cast to one byte, keeping only its low 8 bits. With size 5, "abc" writes
	 * "``abc"; with size 2, "abc" writes "ab". A string ProtocolTool.isEmpty reports empty writes
	 * size fill bytes.
	 */
	public void putString(int size, String str) {
		boolean isEmpty = ProtocolTool.isEmpty(str);
		int len = isEmpty ? 0 : str.length();
		int shift = 0;
		if (size != len) {
			if (size >= len) {
				int fillLen = size - len;
				for (int i = 0; i < fillLen; i++) {
					this.buffer.put((byte)NULL_FILL_CHAR);
				}
				shift = len;
			} else {
				shift = size;
			}
		} else {
			shift = size;
		}

		for (int i = 0; i < shift; i++) {
			this.buffer.put((byte) str.charAt(i));
		}
	}
	
	public void put(byte b) {
		this.buffer.put(b);

	}

	public byte get() {
		return buffer.get();
	}

	public void putInt(int i) {
		this.buffer.putInt(i);
	}
	
	public int getInt(){
		return buffer.getInt();
	}
	public String getString(int length){
		
		StringBuffer sb = new StringBuffer();
		//在解析过程中，用一个标志，过滤掉头部的'`'；之后出现的'`'保留
		boolean remove = true;
		for(int i=0;i<length;i++){
			// Masking with 0xFF maps each byte to 0–255, so the fill check matches the single-byte
			// chars that putString wrote.
			char c = (char)(this.buffer.get() & 0xFF);
			if(c==NULL_FILL_CHAR){
				if(remove)
				{
					continue;
				}
			}else{
				
				// After the first non-fill byte, later fill characters are kept, so "``a`b" reads
				// back as "a`b".
				remove = false;
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	public void putShort(short s) {
		 
		this.buffer.putShort(s);
	}
	
	public short getShort(){
		return buffer.getShort();
	}

	public byte[]array(){
		return buffer.array();
	}

	public long getLong() {
		 
		return buffer.getLong();
	}

	public void putLong(long l) {
		this.buffer.putLong(l);
	}
	
	public void position(int pos){
		this.buffer.position(pos);
	}
	
	public void limit(int limit){
		this.buffer.limit(limit);
	}
	
	public ByteBufferWrapper slice(){
		return new ByteBufferWrapper(buffer.slice());
	}

	public void flip() {
 		this.buffer.flip();
	}

	public int postion() {
 		return buffer.position();
	}
	
	public int limit() {
 		return buffer.limit();
	}

	/**
	 * "a`bc" in a 2-byte field writes "a`" and reads back as "a`". The slices then print 97 and
	 * 98, and 97 from the nested slice, since each slice sees only up to its source's limit.
	 */
	public static void main(String[] args) {
 		byte[]b = new byte[16];
 		ByteBufferWrapper bbw = new ByteBufferWrapper(b);
 		bbw.putString(2, "a`bc");
 		bbw.getBuffer().flip();
 		
 		System.out.println(bbw.getString(2));
 		
 		ByteBufferWrapper al = new ByteBufferWrapper(26);
 		
 		for(int i=97;i<122;i++){
 			al.put((byte)i);
 		}
 		
 		al.position(0);
 		al.limit(2);
 		ByteBufferWrapper al1 = al.slice();
 		System.out.println(al1.get());
 		System.out.println(al1.get());
 		
 		
 		al1.position(0);
 		al1.limit(1);
 		
 		ByteBufferWrapper al2 = al1.slice();
  		System.out.println(al2.get());

	}

}
