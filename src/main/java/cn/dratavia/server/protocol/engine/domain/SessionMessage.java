/*
 * Assembles a full binary message: a message header, a message body, then zero or more SessionData
 * blocks, written in that order. init fills the derived fields first: the body's session count
 * from the list size, then init on the header, the body and every session, and finally the
 * header's total length taken from getDataLength. So init must run before write, which writes the
 * fields as they stand and does not call init itself. A null or empty session list gives a session
 * count of zero and a message of header plus body only. Both header and body must be set before
 * any of these methods.
 */
package cn.dratavia.server.protocol.engine.domain;

import cn.dratavia.server.protocol.builder.BinaryWriter;
import cn.dratavia.server.protocol.domain.MessageBody;
import cn.dratavia.server.protocol.domain.MessageHeader;
import cn.dratavia.server.protocol.domain.SessionBody;
import cn.dratavia.server.protocol.domain.SessionHeader;
import cn.dratavia.server.protocol.domain.intf.IMessageBody;
import cn.dratavia.server.protocol.domain.intf.IMessageHeader;
import cn.dratavia.server.protocol.domain.intf.ISessionBody;
import cn.dratavia.server.protocol.tool.Base64;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 *用户成功发送消息会话
 *可能有多个统计事件
 */ 
public class SessionMessage implements BinaryWriter<SessionMessage>{
	private IMessageHeader<? extends IMessageHeader> messageHeader;
	private IMessageBody<? extends IMessageBody>messageBody;
	private List<SessionData> sessionDatas;
	
	/**
	 * 获取内容空间大小
	 * 
	 * @return
	 */
	@Override
	public int getDataLength(){
		int len = 0;
		if(this.sessionDatas!=null&&this.sessionDatas.size()>0){
			for(SessionData sd:this.sessionDatas){
				len+=sd.getDataLength();
			}
		}
		// Header and body are always counted, so the total includes the header's own bytes; with
		// no sessions the result is just these two lengths.
		len+=messageHeader.getDataLength();
		len+=messageBody.getDataLength();
		return len;
	}
	
	/**
	 * 内部构造数据 初始化
	 * 
	 */
	public void init() {
		short sessionCount = 0;
		if(this.sessionDatas!=null&&this.sessionDatas.size()>0){
			// More than 32767 sessions would wrap to a negative count in this short cast.
			sessionCount = (short)this.sessionDatas.size();
		}
		this.messageBody.setSessionCount(sessionCount);
		this.messageHeader.init();
		this.messageBody.init();
		if(this.sessionDatas!=null&&this.sessionDatas.size()>0){
			for(SessionData sd:this.sessionDatas){
				sd.init();
			}
		}
		// Set last, after every part's init, so the total is computed from the counts just
		// assigned; the header's length is itself part of this total.
		this.messageHeader.setTotalLength(this.getDataLength());
	}
	
	/**
	 * 将内容写入二进制流中
	 * 
	 * @param bbw
	 */
	public void write(ByteBufferWrapper bbw){
		messageHeader.write(bbw);
		messageBody.write(bbw);
		if(this.sessionDatas!=null&&this.sessionDatas.size()>0){
			for(SessionData sd:this.sessionDatas){
				sd.write(bbw);
			}
		}
		 
	}

	public List<SessionData> getSessionDatas() {
		return sessionDatas;
	}

	public void setSessionDatas(List<SessionData> sessionDatas) {
		this.sessionDatas = sessionDatas;
	}

 

  
	public void setMessageHeader(IMessageHeader<? extends IMessageHeader> messageHeader) {
		this.messageHeader = messageHeader;
	}

	public void setMessageBody(IMessageBody<? extends IMessageBody> messageBody) {
		this.messageBody = messageBody;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SessionMessage [messageHeader=");
		builder.append(messageHeader);
		builder.append(", messageBody=");
		builder.append(messageBody);
		builder.append(", sessionDatas=");
		builder.append(sessionDatas);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Builds one session with two bodies, serializes it, and prints the message followed by the
	 * Base64 of its bytes.
	 */
	public static void main(String[] args) {
		SessionHeader sh = new SessionHeader();
		sh.setSessionId("pt-session-20140202-201201");
		sh.setAppVersion("2.3.4");
		sh.setNetType(SessionHeader.NET_TYPE_2G);
		sh.setSysType(SessionHeader.SYS_TYPE_ANDROID);
		sh.setSysVersion("4.7.2");
		sh.setChannelNo("CoolPad_001");
		sh.setDevNo("34423466654");
		
		List<String>mobiles = new ArrayList<String>();
		mobiles.add("13000000001");
		mobiles.add("13000000002");
		sh.setMobiles(mobiles);
		sh.setVendor("COOLPAD");
		sh.setSubtype("Xt-1002");
		
		SessionBody sb1 = new SessionBody();
		sb1.setAct(SessionBody.ACT_EVENT);
		sb1.setActName("pt-sns-click");
		sb1.setActId("pt-event245664");
		sb1.setEnterTime(System.currentTimeMillis());
		sb1.setLeaveTime(System.currentTimeMillis());
		sb1.setParam("8s8d887sddsfsd");
		
		SessionBody sb2 = new SessionBody();
		sb2.setAct(SessionBody.ACT_PAGE);
		sb2.setActName("pt-sns-pageOpen");
		sb2.setActId("pt-page245664");
		sb2.setEnterTime(System.currentTimeMillis());
		sb2.setLeaveTime(System.currentTimeMillis());
		sb2.setParam("BTX8X7754305LD8X");
		
		SessionData sd = new SessionData();
		sd.setSessionHeader(sh);
		List<ISessionBody<? extends ISessionBody>>sessionBodies = new ArrayList<ISessionBody<? extends ISessionBody>>();
		sessionBodies.add(sb1);
		sessionBodies.add(sb2);
		sd.setSessionBodies(sessionBodies);
		List<SessionData> sessionDatas  = new ArrayList<SessionData>();
		sessionDatas.add(sd);
		
		MessageHeader mh = new MessageHeader();
		// This length is replaced when init runs below.
		mh.setTotalLength(10);
		mh.setVersion((byte)1);
		mh.setAppKey("abc");
		mh.setType(MessageHeader.TYPE_SESSION);
 
		
		MessageBody mb = new MessageBody();
 
		
		SessionMessage sm = new SessionMessage();
		sm.setMessageHeader(mh);
		sm.setMessageBody(mb);
		sm.setSessionDatas(sessionDatas);
		sm.init();
		
		// The buffer is sized exactly to getDataLength, read after init so the counts and lengths
		// are already in place.
		ByteBufferWrapper bbw = new ByteBufferWrapper(sm.getDataLength());
		sm.write(bbw);
		System.out.println(sm);
		System.out.println(Base64.encode(bbw.array()));
		
	}
}
