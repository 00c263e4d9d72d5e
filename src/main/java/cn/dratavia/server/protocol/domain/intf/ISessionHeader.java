/*
 * Binary-writable session header holding a short event count, which SessionData sets from its body
 * count.
 */
package cn.dratavia.server.protocol.domain.intf;

import cn.dratavia.server.protocol.builder.BinaryWriter;

/**
 * 2,统计部分 对象头，统计实体
 * 
 * 内涵完整协议
 */
public interface ISessionHeader<T> extends BinaryWriter<T> {
	
	public short getEventCount();
	
	public void setEventCount(short eventCount);

	
}
