/*
 * Binary-writable message header whose total length is set from outside.
 */
package cn.dratavia.server.protocol.domain.intf;

import cn.dratavia.server.protocol.builder.BinaryWriter;

public interface IMessageHeader<T> extends BinaryWriter<T> {
   
	public void setTotalLength(int len);
	
 
 
}
