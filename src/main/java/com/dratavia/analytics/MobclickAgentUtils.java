/*
 * Records analytics on one background HandlerThread. Each page resume, pause and custom event is
 * posted there as a Runnable, so records are built and saved one at a time in posting order. Each
 * record is a JSON object holding the current session id and an event object, saved through
 * EventUtil to the event file. When a new session starts, a header JSON with device and app
 * details is saved to the session file. A page visit spans a resume, which stores the start time
 * and activity name in static fields, and the next pause, which writes one record from them.
 */
package com.dratavia.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dratavia.analytics.bean.EventInfo;
import com.dratavia.analytics.util.CommonUtil;
import com.dratavia.analytics.util.EventUtil;
import com.dratavia.analytics.util.LogUtil;

import cn.dratavia.server.protocol.domain.SessionBody;
import cn.dratavia.server.protocol.domain.SessionHeader;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobclickAgentUtils {
    /**
     * Created on the first getInstance call and reused afterwards, so all callers share one
     * handler thread.
     */
    private static MobclickAgentUtils agentUtils = null;

    private Handler mHandler = null;

    /**
     * 1000 * 60 * 10 = 600,000 ms, the idle gap after which isCreateNewSession starts a new
     * session.
     */
    private static final long continueSessionMillis = 1000 * 60 * 10;
    // 根据系统时间戳生成
    // 1.超过10分钟没有发送消息
    private static String session_id = null;
    // 页面进入时间
    private static long pageStartTime = 0L;
    // 页面退出时间
    private static long pageEndTime = 0L;
    // activity name
    private static String activityName ;

    private MobclickAgentUtils() {
        // The thread is started before getLooper is called, since the Handler binds to the running
        // thread's looper; every Runnable in this class runs on it.
        HandlerThread handlerThread = new HandlerThread("DrataviaAgent");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public static MobclickAgentUtils getInstance() {
        if (agentUtils == null) {
            agentUtils = new MobclickAgentUtils();
        }
        return agentUtils;
    }

    public void onPostResume(final Context context) {

        // The report check and flag run on the calling thread. The upload is posted before the
        // resume record, so it runs first on the handler thread.
        if (!EventUtil.isReport(context)) {
            uploadMessage(context);
            EventUtil.markReport(context, true);
        }

        Runnable postOnResumeinfoRunnable = new Runnable() {

            @Override
            public void run() {
                postonResume(context);
            }

        };
        mHandler.post(postOnResumeinfoRunnable);
    }

    public void onPostPause(final Context context) {

        Runnable postOnPauseinfoRunnable = new Runnable() {
            @Override
            public void run() {
                postonPause(context);
            }
        };
        mHandler.post(postOnPauseinfoRunnable);
    }

    public void onPostEvent(final Context context, final EventInfo eventInfo) {

        Runnable postEventInfo = new Runnable() {
            @Override
            public void run() {

                // Runs before the record is built, so session_id is set or renewed before this
                // event uses it.
                isCreateNewSession(context);
                JSONObject eventObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                try {
                    eventObject.put("act", eventInfo.getAct());
                    eventObject.put("actName", eventInfo.getActName());
                    eventObject.put("enterTime", eventInfo.getEnterTime());
                    eventObject.put("leaveTime", eventInfo.getLeaveTime());

                    if (eventInfo.getParamMap() != null) {
                        // Flattens the map: {a=1, b=2} builds "&a=1&b=2", and removing the first
                        // char gives "a=1&b=2". Pair order follows the map's iteration order, and
                        // an empty map gives "".
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator<Map.Entry<String, String>> it = eventInfo.getParamMap().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            stringBuilder.append("&");
                            stringBuilder.append(key + "=" + value);
                        }
                        if (stringBuilder.length() > 0) {
                            stringBuilder.deleteCharAt(0);
                        }
                        eventObject.put("paramMap", stringBuilder.toString());
                    } else {
                        eventObject.put("paramMap", "");
                    }

                    jsonObject.put("session_id", session_id);
                    jsonObject.put("event", eventObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a JSON error, saving whatever fields were put before it.
                EventUtil.saveInfoToFile(mHandler, EventUtil.eventInfoFileName, jsonObject, context);

            }
        };
        mHandler.post(postEventInfo);

    }

    /**
     * 记录页面进入时间和页面名称。
     * 
     * @param context
     */
    private void postonResume(Context context) {

        // Checking the session here also refreshes the saved activity time, which keeps the
        // session alive across page switches.
        isCreateNewSession(context);
        // 记录页面启动时间
        pageStartTime = System.currentTimeMillis();
        activityName = CommonUtil.getActivityName(context);
        LogUtil.i("dratavia_analytics", "postonResume:" + pageStartTime + "name:" + activityName + " this:" + this);

    }

    private void postonPause(Context context) {

        isCreateNewSession(context);
        pageEndTime = System.currentTimeMillis();

        LogUtil.i("dratavia_analytics", "postonPause:" + pageStartTime + ":" + activityName + " this:" + this);

        JSONObject eventObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {

            // Falls back to the current activity's name when none has been stored.
            if (TextUtils.isEmpty(activityName)) {
                activityName = CommonUtil.getActivityName(context);
            }

            eventObject.put("act", SessionBody.ACT_PAGE);
            eventObject.put("actName", activityName);

            // Without a prior resume there is no start time, and the return inside try skips the
            // save below. pageStartTime is only set on resume and never cleared, so a later pause
            // reuses the last resume's start time.
            if (pageStartTime == 0) {
                LogUtil.i("dratavia_analytics", "enterTime == 0 have not start onResume method ?");
                return;
            } else {
                eventObject.put("enterTime", pageStartTime);
            }

            eventObject.put("leaveTime", pageEndTime);
            jsonObject.put("session_id", session_id);
            jsonObject.put("event", eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventUtil.saveInfoToFile(mHandler, EventUtil.eventInfoFileName, jsonObject, context);

    }

    /**
     * 在后台线程上传已保存的统计数据
     */
    private void uploadMessage(final Context context) {

        Runnable uploadMessageRunnable = new Runnable() {

            @Override
            public void run() {
                EventUtil.uploadEventInfo(mHandler, context);
            }
        };
        mHandler.post(uploadMessageRunnable);
    }

    /**
     * 判断session_id是否已经存在或已超时，不存在或超时就创建一个；
     * 
     * @param context
     */
    private void isCreateNewSession(Context context) {
        long currenttime = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences("session_ID_savetime",
                context.MODE_PRIVATE); // 私有数据
        // Defaulting to currenttime makes the gap zero when no time was saved yet, so the first
        // check depends only on whether session_id is null.
        long session_save_time = preferences.getLong("session_save_time", currenttime);
        // session_id is static and in memory only, so a new process always starts a new session.
        // The save time is written on every call, so sessions expire 10 minutes after the last
        // activity.
        if (session_id == null || currenttime - session_save_time > continueSessionMillis) {
            JSONObject jsonObject = getSessionHeader(context);
            // getSessionHeader assigns the new session_id as a side effect, and the caller then
            // puts it into its record.
            EventUtil.saveInfoToFile(mHandler, EventUtil.sessionInfoFileName, jsonObject, context);
        }
        // commit writes synchronously on this background thread, so the next check reads this
        // time.
        preferences.edit().putLong("session_save_time", currenttime).commit();

    }

    /**
     * 生成新的session_id，同时返回jsonObject对象.session部分的内容。
     * 
     * @param context
     * @return
     */
    private JSONObject getSessionHeader(Context context) {
        // Assigned to the static field before the header is built, so later records on this thread
        // carry this id.
        session_id = "pt_session_" + System.currentTimeMillis();
        JSONObject header = new JSONObject();
        try {
            header.put("sessionId", session_id);
            header.put("appVersion", CommonUtil.getVersion(context));
            header.put("netType", CommonUtil.getNetStatus(context));
            header.put("sysType", SessionHeader.SYS_TYPE_ANDROID);
            header.put("sysVersion", CommonUtil.getOS());
            header.put("channelNo", CommonUtil.getChannelNo(context));
            header.put("devNo", CommonUtil.getDeviceId(context));
            header.put("mobiles", CommonUtil.getPhoneNumber(context));
            header.put("vendor", CommonUtil.getMachineProduct());
            header.put("subtype", CommonUtil.getMachine());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return header;
    }

}
