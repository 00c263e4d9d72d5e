/*
 * Groups one session header with its list of bodies and serializes them as a unit. init sets the
 * header's event count to the number of bodies and initializes each part. write calls init, then
 * writes the header followed by each body in list order. getDataLength sums the lengths of the
 * header and the bodies. A null or empty body list counts as zero events and writes only the
 * header. The header must be set before any of these methods, since each uses it without a null
 * check.
 */
package cn.dratavia.server.protocol.engine.domain;

import cn.dratavia.server.protocol.builder.BinaryWriter;
import cn.dratavia.server.protocol.domain.intf.ISessionBody;
import cn.dratavia.server.protocol.domain.intf.ISessionHeader;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import java.util.List;

/**
 * 2,统计部分 对象头，统计实体 内涵完整协议
 */
public class SessionData implements BinaryWriter<SessionData> {
	private ISessionHeader<? extends ISessionHeader> sessionHeader;
	private List<ISessionBody<? extends ISessionBody>> sessionBodies;

	@Override
	public void write(ByteBufferWrapper bbw) {
		// init runs again here even if the caller already ran it, so the event count matches the
		// body list as it is at write time.
		this.init();
		this.sessionHeader.write(bbw);
		if (this.sessionBodies != null && this.sessionBodies.size() > 0) {
			for (ISessionBody<? extends ISessionBody> s : this.sessionBodies) {
				s.write(bbw);
			}
		}

	}

	@Override
	public int getDataLength() {
		int len = 0;
		len += sessionHeader.getDataLength();
		if (this.sessionBodies != null && this.sessionBodies.size() > 0) {
			for (ISessionBody<? extends ISessionBody> s : this.sessionBodies) {
				len += s.getDataLength();
			}

		}
		return len;
	}

	@SuppressWarnings("rawtypes")
	public void init() {
		short eventCount = 0;
		if (this.sessionBodies != null && this.sessionBodies.size() > 0) {
			// More than 32767 bodies would wrap to a negative count in this short cast.
			eventCount = (short) this.sessionBodies.size();
		}
		this.sessionHeader.setEventCount(eventCount);
		this.sessionHeader.init();
		if (this.sessionBodies != null && this.sessionBodies.size() > 0) {
			for (ISessionBody sb : this.sessionBodies) {
				sb.init();
			}
		}
	}

	public ISessionHeader<? extends ISessionHeader> getSessionHeader() {
		return sessionHeader;
	}

	public void setSessionHeader(ISessionHeader<? extends ISessionHeader> sessionHeader) {
		this.sessionHeader = sessionHeader;
	}

	public List<ISessionBody<? extends ISessionBody>> getSessionBodies() {
		return sessionBodies;
	}

	public void setSessionBodies(List<ISessionBody<? extends ISessionBody>> sessionBodies) {
		this.sessionBodies = sessionBodies;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SessionData [sessionHeader=");
		builder.append(sessionHeader);
		builder.append(", sessionBodies=");
		builder.append(sessionBodies);
		builder.append("]");
		return builder.toString();
	}

}
