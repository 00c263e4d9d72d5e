/*
 * Binary-writable message body that also carries a short session count.
 */
package cn.dratavia.server.protocol.domain.intf;

import cn.dratavia.server.protocol.builder.BinaryWriter;

public interface IMessageBody<T> extends BinaryWriter<T> {
    
	public short getSessionCount();
	
	public void setSessionCount(short s);
	
 
}
