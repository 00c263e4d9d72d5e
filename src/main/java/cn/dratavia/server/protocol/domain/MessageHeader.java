/*
 * Builds and serializes a fixed 26-byte message header holding a header length, a total length, a
 * version, a 16-byte app key slot and a content type. Callers set the fields, call init to record
 * the header length, size a ByteBufferWrapper with getDataLength, and then call write, which emits
 * the fields in one fixed order.
 */
package cn.dratavia.server.protocol.domain;

import cn.dratavia.server.protocol.domain.intf.IMessageHeader;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

/**
 * 消息内容类型
 * <li>1：会话信息</li>
 * <li>2：异常日志</li>
 * <li>3：配置</li>
 */
public class MessageHeader implements IMessageHeader<MessageHeader>,Cloneable{
	public static final byte TYPE_SESSION = 1;
	public static final byte TYPE_EXCEPTION = 2;
	public static final byte TYPE_CONFIG = 3;
	
	/**
	 * <li>消息头长度</li>
	 * <li>数据长度：4 byte</li>
	 * <li>固定：26</li>
	 */
	private int messageHeaderLength;
	/**
	 * <li>消息总长度</li>
	 * <li>数据长度：4 byte</li>
	 */
	private int totalLength;
	/**
	 * <li>协议版本</li>
	 * <li>数据长度：1 byte</li>
	 */
	private byte version;
	/**
	 * 	<li>应用key</li>
	 * 	<li>数据长度：16 byte</li>
	 */
	private String appKey;
	/**
	 * <li>类型</li>
	 * <li>数据长度：1 byte</li>
	 */
	private byte type;
	
	public int getTotalLength() {
		return totalLength;
	}
	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}
	
	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public int getMessageHeaderLength() {
		return messageHeaderLength;
	}
	public void setMessageHeaderLength(int messageHeaderLength) {
		this.messageHeaderLength = messageHeaderLength;
	}
	
	@Override
	public void init() {
		// Copies the constant 26 into messageHeaderLength so that toString shows it; write does
		// not read this field.
		this.messageHeaderLength = getDataLength();
	}
	
	@Override
	public void write(ByteBufferWrapper bbw){
		// Uses getDataLength() rather than the stored field, so the first four bytes are 26 even
		// if init was never called.
		bbw.putInt(this.getDataLength());
		bbw.putInt(totalLength);
		bbw.put(version);
		// The app key takes a 16-byte slot whatever its string length; how a short key such as
		// "abc" fills the slot is left to putString.
		bbw.putString(16,appKey);
		bbw.put(type);
	}
	 
	/**
	 * This is a constant because every field has a fixed width; any field added to write must also
	 * be counted here.
	 */
	@Override
	public int getDataLength(){
		//4+4+1+16+1
		return 26;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MessageHeader [messageHeaderLength=");
		builder.append(messageHeaderLength);
		builder.append(", totalLength=");
		builder.append(totalLength);
		builder.append(", version=");
		builder.append(version);
		builder.append(", appKey=");
		builder.append(appKey);
		builder.append(", type=");
		builder.append(type);
		builder.append("]");
		return builder.toString();
	}
	
	public static void main(String[] args) {
		MessageHeader mh = new MessageHeader();
		mh.setTotalLength(10);
		mh.setVersion((byte)1);
		mh.setAppKey("abc");
		mh.setType(TYPE_SESSION);
		mh.init();
		System.out.println(mh);
		ByteBufferWrapper bbw = new ByteBufferWrapper(mh.getDataLength());
		mh.write(bbw);
	}
}
