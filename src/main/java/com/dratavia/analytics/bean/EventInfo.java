/*
 * A plain mutable record of one page visit or custom event: each setter stores its argument
 * unchecked, and the getters hand back the same values and the same map reference.
 */
package com.dratavia.analytics.bean;

import java.util.Map;

/**
 * One page or custom event record before it is saved.
 */
public class EventInfo {
    // 1 page, 2 custom event
    private byte act;
    private String actName;
    /**
     * The tests expect a saved page record's enterTime to be no later than its leaveTime.
     */
    private long enterTime;
    private long leaveTime;
    private Map<String, String> paramMap;

    public byte getAct() {
        return act;
    }

    public void setAct(byte act) {
        this.act = act;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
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

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
