/*
 * Serializes the per-session device header: a session id, fixed-width app version, system version
 * and channel fields, an optional device id, phone numbers in 32-byte slots, vendor and model
 * strings, and an event count. Callers set the strings and the list, then call init to derive the
 * length and count prefixes and the total SessionHeaderLength. After that, write emits the fields
 * in one fixed order. getDataLength sums those derived prefixes, so it is correct only after init.
 * eventCount is not derived by init and must be set directly.
 */
package cn.dratavia.server.protocol.domain;

import cn.dratavia.server.protocol.domain.intf.ISessionHeader;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import java.util.ArrayList;
import java.util.List;

public class SessionHeader implements ISessionHeader,Cloneable{
	/**
	 * NULL
	 */
	public static final byte NET_TYPE_NONE	 = 0;
	/**
	 * Wifi
	 */
	public static final byte NET_TYPE_WIFI = 1;
	/**
	 * 4G
	 */
	public static final byte NET_TYPE_4G = 2;
	/**
	 * 3G
	 */
	public static final byte NET_TYPE_3G = 4;
	/**
	 * 2G
	 */
	public static final byte NET_TYPE_2G = 5;
	/**
	 * android
	 */
	public static final byte SYS_TYPE_ANDROID = 1;
	/**
	 * ios
	 */
	public static final byte SYS_TYPE_IOS = 2;
	/**
	 * 会话头长度
	 */
	private int SessionHeaderLength;
	/**
	 * sessionId长度
	 */
	private byte SessionIdLength;
	/**
	 * session 唯一Id
	 */
	private String sessionId;
	/**
	 * 应用版本,固定10字节
	 */
	private String appVersion;
	/**
	 * 网络类型
	 */
	private byte netType;
	/**
	 * 系统类型
	 *<li> 1：andriod</li>
	 *<li>2:ios</li>
	 */
	private byte sysType;
	/**
	 * 系统版本,固定3字节
	 */
	private String sysVersion;
	/**
	 * app渠道号，固定32字节
	 */
	private String channelNo;
	/**
	 * 终端唯一标识长度
	 */
	private byte devNoLength;
	/**
	 * 终端唯一标识
	 */
	private String devNo;
	/**
	 * 手机数量
	 */
	private byte mobileCount;
	/**
	 * 手机列表
	 */
	private List<String> mobiles; 
	/**
	 * 手机厂商长度
	 */
	private byte vendorLength;
	/**
	 * 手机厂商
	 */
	private String vendor;
	/**
	 * 手机型号长度
	 */
	private byte subtypeLength;
	/**
	 * 手机型号
	 */
	private String subtype;
	/**
	 * 事件数量
	 */
	private short eventCount;
	
	
	public byte getSessionIdLength() {
		return SessionIdLength;
	}

	public void setSessionIdLength(byte sessionIdLength) {
		SessionIdLength = sessionIdLength;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public byte getNetType() {
		return netType;
	}

	public void setNetType(byte netType) {
		this.netType = netType;
	}

	public byte getSysType() {
		return sysType;
	}

	public void setSysType(byte sysType) {
		this.sysType = sysType;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public byte getDevNoLength() {
		return devNoLength;
	}

	public void setDevNoLength(byte devNoLength) {
		this.devNoLength = devNoLength;
	}

	public String getDevNo() {
		return devNo;
	}

	public void setDevNo(String devNo) {
		this.devNo = devNo;
	}

	public byte getMobileCount() {
		return mobileCount;
	}

	public void setMobileCount(byte mobileCount) {
		this.mobileCount = mobileCount;
	}

	public List<String> getMobiles() {
		return mobiles;
	}

	public void setMobiles(List<String> mobiles) {
		this.mobiles = mobiles;
	}

	public byte getVendorLength() {
		return vendorLength;
	}

	public void setVendorLength(byte vendorLength) {
		this.vendorLength = vendorLength;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public byte getSubtypeLength() {
		return subtypeLength;
	}

	public void setSubtypeLength(byte subtypeLength) {
		this.subtypeLength = subtypeLength;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	@Override
	public short getEventCount() {
		return eventCount;
	}

	@Override
	public void setEventCount(short eventCount) {
		this.eventCount = eventCount;
	}

	public int getSessionHeaderLength() {
		return SessionHeaderLength;
	}

	public void setSessionHeaderLength(int sessionHeaderLength) {
		SessionHeaderLength = sessionHeaderLength;
	}

	@Override
	public void init(){
		// sessionId, vendor and subtype must be non-null here, or init throws
		// NullPointerException; each length is a char count narrowed to byte, so a string over 127
		// chars wraps negative.
		this.SessionIdLength = (byte) sessionId.length();
		// devNo is optional: null or empty gives length 0, and write then omits its bytes.
		if (devNo!=null && devNo.length()>0) {
			this.devNoLength = (byte) devNo.length();
		}else {
			this.devNoLength = 0;
		}
		// A null or empty list gives 0; more than 127 entries wraps the byte negative, and the
		// write loop then emits no numbers.
		if (mobiles!=null && mobiles.size()>0) {
			this.mobileCount = (byte) mobiles.size();
		}else {
			this.mobileCount = 0;
		}
		this.vendorLength = (byte) vendor.length();
		this.subtypeLength = (byte) subtype.length();
		// Computed last, because getDataLength sums the prefixes set above.
		this.SessionHeaderLength = this.getDataLength();
	}
	
	@Override
	public void write(final ByteBufferWrapper bbw){
		// Writes the stored total, which reflects the lengths as they were when init ran.
		bbw.putInt(SessionHeaderLength);
		bbw.put(SessionIdLength);
		// Variable-length strings use their own prefix as the width, so the bytes written follow
		// the lengths computed in init.
		bbw.putString(SessionIdLength,sessionId);
		// appVersion, sysVersion and channelNo take fixed 10-, 3- and 32-byte slots whatever their
		// string lengths; fitting longer or shorter strings is left to putString.
		bbw.putString(10,appVersion);
		bbw.put(netType);
		bbw.put(sysType);
		bbw.putString(3,sysVersion);
		bbw.putString(32,channelNo);
		bbw.put(devNoLength);
		// Skipped when devNoLength is 0, which leaves only the zero prefix on the wire.
		if (devNoLength > 0) {
			bbw.putString(devNoLength,devNo);
		}
		bbw.put(mobileCount);
		// Loops over mobileCount, not mobiles.size(), so the list must still hold at least that
		// many entries when write runs.
		for (int i = 0; i < mobileCount; i++) {
			bbw.putString(32,mobiles.get(i));
		}
		
		// Unlike devNo, vendor and subtype are written unconditionally, even when their length is
		// 0.
		bbw.put(vendorLength);
		bbw.putString(vendorLength,vendor);
		bbw.put(subtypeLength);
		bbw.putString(subtypeLength,subtype);
		bbw.putShort(eventCount);
	}
	 		
	/**
	 * The fixed part sums to 58; with main's sample (sessionId 10, devNo 11, two numbers 64,
	 * vendor 7, subtype 7), the total is 58+10+11+64+7+7 = 157.
	 */
	@Override
	public int getDataLength(){
		//4+1+10+1+1+3+32+1+1+1+1+2 fixed, plus SessionIdLength+devNoLength+mobileCount*32+vendorLength+subtypeLength
		return 58+SessionIdLength+devNoLength+32*mobileCount+vendorLength+subtypeLength;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SessionHeader [SessionHeaderLength=");
		builder.append(SessionHeaderLength);
		builder.append(", SessionIdLength=");
		builder.append(SessionIdLength);
		builder.append(", sessionId=");
		builder.append(sessionId);
		builder.append(", appVersion=");
		builder.append(appVersion);
		builder.append(", netType=");
		builder.append(netType);
		builder.append(", sysType=");
		builder.append(sysType);
		builder.append(", sysVersion=");
		builder.append(sysVersion);
		builder.append(", channelNo=");
		builder.append(channelNo);
		builder.append(", devNoLength=");
		builder.append(devNoLength);
		builder.append(", devNo=");
		builder.append(devNo);
		builder.append(", mobileCount=");
		builder.append(mobileCount);
		builder.append(", mobiles=");
		builder.append(mobiles);
		builder.append(", vendorLength=");
		builder.append(vendorLength);
		builder.append(", vendor=");
		builder.append(vendor);
		builder.append(", subtypeLength=");
		builder.append(subtypeLength);
		builder.append(", subtype=");
		builder.append(subtype);
		builder.append(", eventCount=");
		builder.append(eventCount);
		builder.append("]");
		return builder.toString();
	}
	
	public static void main(String[] args) {
		SessionHeader sh = new SessionHeader();
		sh.setSessionId("afs34KSJEK");
		sh.setAppVersion("2.3.4");
		sh.setNetType(SessionHeader.NET_TYPE_2G);
		sh.setSysType(SessionHeader.SYS_TYPE_ANDROID);
		sh.setSysVersion("abcdefg");
		sh.setChannelNo("CoolPad_001");
		sh.setDevNo("34423466654");
		List<String> mobiles = new ArrayList<>();
		mobiles.add("10000000001");
		mobiles.add("10000000002");
		sh.setMobiles(mobiles);
		sh.setVendor("COOLPAD");
		sh.setSubtype("Xt-1002");
		sh.setEventCount((short)10);
		sh.init();
		System.out.println(sh);
	}
}
