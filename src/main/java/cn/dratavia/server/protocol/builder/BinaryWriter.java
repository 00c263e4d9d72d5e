/*
 * Contract for objects that report their encoded size, then serialize themselves into a
 * ByteBufferWrapper.
 */
package cn.dratavia.server.protocol.builder;

import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

public interface BinaryWriter<T> {
	public void write(final ByteBufferWrapper bbw);
	public int	getDataLength();
	public void init();
}
