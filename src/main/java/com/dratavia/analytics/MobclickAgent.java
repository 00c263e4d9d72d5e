/*
 * Static entry points for the analytics agent. Each method gathers its data on the calling thread
 * and hands it to the MobclickAgentUtils singleton, which records it on its own background thread.
 * onResume and onPause mark page entry and exit. The onEvent overloads record a named event
 * stamped with the current time, optionally with a parameter map.
 */
package com.dratavia.analytics;

import android.content.Context;

import com.dratavia.analytics.bean.EventInfo;
import com.dratavia.analytics.util.LogUtil;

import cn.dratavia.server.protocol.domain.SessionBody;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /**
     * Activity 的onResume函数中调用,输入Context上下文即可
     */
    public static void onResume(Context context) {
        LogUtil.i(TAG, "onResume:" + context.getClass().getName());

        MobclickAgentUtils.getInstance().onPostResume(context);
    }

    /**
     * Activity 的onPause函数中调用,输入Context上下文即可
     */
    public static void onPause(Context context) {
        LogUtil.i(TAG, "onPause:" + context.getClass().getName());
        MobclickAgentUtils.getInstance().onPostPause(context);
    }

    /**
     * 用来统计自定义事件发生的次数,输入事件的名字即可
     */
    public static void onEvent(Context context, String eventName) {
        EventInfo eventInfo = new EventInfo();
        // Enter and leave times are both taken now, so the event has no duration.
        eventInfo.setAct(SessionBody.ACT_EVENT);
        eventInfo.setActName(eventName);
        eventInfo.setEnterTime(System.currentTimeMillis());
        eventInfo.setLeaveTime(System.currentTimeMillis());

        MobclickAgentUtils.getInstance().onPostEvent(context, eventInfo);
    }

    /**
     * 用来统计自定义事件发生的次数,输入事件的名字和属性即可
     */
    public static void onEvent(Context context, String eventName, Map<String, String> paramMap) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setAct(SessionBody.ACT_EVENT);
        eventInfo.setActName(eventName);
        eventInfo.setEnterTime(System.currentTimeMillis());
        eventInfo.setLeaveTime(System.currentTimeMillis());
        // The map is later flattened into key=value pairs joined by "&".
        eventInfo.setParamMap(paramMap);

        MobclickAgentUtils.getInstance().onPostEvent(context, eventInfo);

    }

}
