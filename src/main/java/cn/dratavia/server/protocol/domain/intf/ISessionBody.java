/*
 * A binary-writable session body; it adds nothing to BinaryWriter.
 */
package cn.dratavia.server.protocol.domain.intf;

import cn.dratavia.server.protocol.builder.BinaryWriter;

public interface ISessionBody<T> extends BinaryWriter<T> { 
	 
}
