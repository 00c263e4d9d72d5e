/*
 * Encodes a two-byte session count as a message body: getDataLength reports 2, write emits the
 * short, and init does nothing, so a body can be written right after setSessionCount.
 */
package cn.dratavia.server.protocol.domain;

import cn.dratavia.server.protocol.domain.intf.IMessageBody;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

/**
 * <h3>消息体：会话数量</h3>
 */
public class MessageBody implements IMessageBody<MessageBody>,Cloneable{
	/**
	 * 2
	 */
	private short sessionCount;

	public short getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(short sessionCount) {
		this.sessionCount = sessionCount;
	}
	@Override
	public int getDataLength() {
		return 2;
	}
	@Override
	public void write(ByteBufferWrapper bbw) {
		// These two bytes must match the 2 returned by getDataLength, because callers size the
		// buffer from that value.
		bbw.putShort(sessionCount);
	}
	@Override
	public void init() {
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MessageBody [sessionCount=");
		builder.append(sessionCount);
		builder.append("]");
		return builder.toString();
	}
	
	public static void main(String[] args) {
		MessageBody mb = new MessageBody();
		mb.init();
		System.out.println(mb);
		ByteBufferWrapper bbw = new ByteBufferWrapper(mb.getDataLength());
		mb.write(bbw);
	}
}
