/*
 * Serializes one user-action record: a length-prefixed action name and id, enter and leave
 * timestamps, and an optional parameter string. init must run after the strings are set and before
 * write, because it derives the three length fields from the string lengths and then bodyLength
 * from getDataLength. write emits each string with its stored length as both prefix and width, so
 * the prefixes and the string bytes stay matched.
 */
package cn.dratavia.server.protocol.domain;

import cn.dratavia.server.protocol.domain.intf.ISessionBody;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

/**
 * <h3>用户行为</h3>
 */
public class SessionBody implements ISessionBody<SessionBody>,Cloneable{
	public static final byte ACT_PAGE = 1;
	public static final byte ACT_EVENT = 2;
	
	/**
	 * 会话体长度
	 */
	private int bodyLength;
	/**
	 * 行为类型
	 * <li>1：页面</li>
	 * <li>2：事件</li>
	 */
	private byte act;
	/**
	 * 行为名称长度
	 */
	private short actNameLength;
	/**
	 * 行为名称
	 */
	private String actName;
	/**
	 * 行为id长度
	 */
	private short actIdLength;
	/**
	 * 行为id
	 */
	private String actId;
	/**
	 * 进入时间
	 */
	private long enterTime;
	/**
	 * 离开时间
	 */
	private long leaveTime;
	/**
	 * 参数长度
	 */
	private int paramLength;
	/**
	 * 参数
	 */
	private String param;
	
	
	
	public byte getAct() {
		return act;
	}
	public void setAct(byte act) {
		this.act = act;
	}
	public short getActNameLength() {
		return actNameLength;
	}
	public void setActNameLength(short actNameLength) {
		this.actNameLength = actNameLength;
	}
	public String getActName() {
		return actName;
	}
	public void setActName(String actName) {
		this.actName = actName;
	}
	public short getActIdLength() {
		return actIdLength;
	}
	public void setActIdLength(short actIdLength) {
		this.actIdLength = actIdLength;
	}
	public String getActId() {
		return actId;
	}
	public void setActId(String actId) {
		this.actId = actId;
	}
	public long getEnterTime() {
		return enterTime;
	}
	public void setEnterTime(long enterTime) {
		this.enterTime = enterTime;
	}
	public long getLeaveTime() {
		return leaveTime;
	}
	public void setLeaveTime(long leaveTime) {
		this.leaveTime = leaveTime;
	}
	public int getParamLength() {
		return paramLength;
	}
	public void setParamLength(int paramLength) {
		this.paramLength = paramLength;
	} 
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public int getBodyLength() {
		return bodyLength;
	}
	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}

	@Override
	public void init(){
		// Throws NullPointerException if actName or actId is null; lengths are char counts
		// narrowed to short, so a string longer than 32767 chars wraps to a negative length.
		this.actNameLength = (short) actName.length();
		this.actIdLength = (short)actId.length();
		// A null param and an empty param both give paramLength 0, which later makes write skip
		// the param bytes.
		if (param == null||param.length() == 0) {
			paramLength = 0;
		}else{
			paramLength = param.length();
		}
		// Must come last, because getDataLength reads the three lengths computed just above.
		this.bodyLength = getDataLength();
	}
	
	@Override
	public void write(ByteBufferWrapper bbw){
		// bodyLength is written as stored, so a body written without init carries zero or stale
		// lengths.
		bbw.putInt(bodyLength);
		bbw.put(act);
		bbw.putShort(actNameLength);
		bbw.putString(actNameLength,actName);
		bbw.putShort(actIdLength);
		bbw.putString(actIdLength,actId);
		bbw.putLong(enterTime);
		bbw.putLong(leaveTime);
		bbw.putInt(paramLength);
		// With no param, only the four-byte zero length is emitted, which matches the 0 that
		// getDataLength adds.
		if (paramLength != 0) {
			bbw.putString(paramLength,param);
		}
	}
	/**
	 * Worked example from the sample in main: a 12-char name, a 14-char id and a 16-char param
	 * give 29+12+14+16 = 71.
	 */
	@Override
	public int getDataLength(){
		//4+1+2+2+8+8+4+actNameLength+actIdLength+paramLength
		return 29+actNameLength+actIdLength+paramLength;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SessionBody [bodyLength=");
		builder.append(bodyLength);
		builder.append(", act=");
		builder.append(act);
		builder.append(", actNameLength=");
		builder.append(actNameLength);
		builder.append(", actName=");
		builder.append(actName);
		builder.append(", actIdLength=");
		builder.append(actIdLength);
		builder.append(", actId=");
		builder.append(actId);
		builder.append(", enterTime=");
		builder.append(enterTime);
		builder.append(", leaveTime=");
		builder.append(leaveTime);
		builder.append(", paramLength=");
		builder.append(paramLength);
		builder.append(", param=");
		builder.append(param);
		builder.append("]");
		return builder.toString();
	}
	public static void main(String[] args) {
		SessionBody sb = new SessionBody();
		sb.setAct(ACT_EVENT);
		sb.setActName("pt-sns-click");
		sb.setActId("pt-event245664");
		sb.setEnterTime(System.currentTimeMillis());
		sb.setLeaveTime(System.currentTimeMillis());
		sb.setParam("BTX8X7754305LD8X");
		sb.init();
		System.out.println(sb);
	}
}
