/*
 * Caches analytics records as JSON arrays in two app-private files, one of session headers and one
 * of events tagged with a session id, then packs them into a binary session message and posts it
 * over HTTP. saveInfoToFile appends one object per call by rewriting the whole array, while
 * uploadEventInfo reads both files, groups events by session id, builds one SessionData per
 * session record, serializes the list with getUploadData and sends it with upload. Both files are
 * deleted only after the server answers with resultCode 0, and session records that had no events
 * are then written back. The two synchronized public methods share the class lock, so an append
 * cannot interleave with an upload's read, delete and rewrite steps.
 */
package com.dratavia.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import cn.dratavia.server.protocol.domain.MessageBody;
import cn.dratavia.server.protocol.domain.MessageHeader;
import cn.dratavia.server.protocol.domain.SessionBody;
import cn.dratavia.server.protocol.domain.SessionHeader;
import cn.dratavia.server.protocol.domain.intf.ISessionBody;
import cn.dratavia.server.protocol.engine.domain.SessionData;
import cn.dratavia.server.protocol.engine.domain.SessionMessage;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventUtil {
    /**
     * Only suffixes: the real files are getFilesDir()/cached_<name>, for example cached_eventInfo,
     * built the same way in every method so that upload finds what was saved.
     */
    public static final String eventInfoFileName="eventInfo";
    public static final String sessionInfoFileName="sessionInfo";
    /**
     * Endpoint used by uploadEventInfo; the request body is raw octet-stream bytes, not JSON.
     */
    private static final String POST_URL="http://log.app-stats.example/AppLogServer/applog.s";


    /**
     * Appends the given JSON object to the JSON array stored in the cached file.
     * @param handler
     * @param filename
     * @param object
     * @param context
     */
    public static synchronized void saveInfoToFile(Handler handler,String filename,JSONObject object,Context context){
        LogUtil.i("dratavia_analytics","saveInfoToFile");
        try {
            String path=context.getFilesDir()+"/cached_"+filename;
            File file =new File(path);
            LogUtil.i("dratavia_analytics","saveInfoToFile:"+filename+"  is exist:"+file.exists());
            // Creating an empty file lets the read below succeed on first use; empty content then
            // yields a new empty array.
            if(!file.exists()){
                boolean flag=file.createNewFile();
                LogUtil.i("dratavia_analytics","saveInfoToFile createNewFile:"+flag);
            }
            // The whole cache is read and rewritten on every append, so each call costs time in
            // proportion to the records already stored.
            InputStreamReader in = new InputStreamReader(new FileInputStream(path));
            StringBuffer sb = new StringBuffer();
            int bytesRead = 0;
            char[] buffer = new char[4096];
            while ((bytesRead = in.read(buffer)) != -1) {
                sb.append(buffer, 0, bytesRead);
            }
            in.close();
            JSONArray jsonArray=null;
            // If the stored text is not a JSON array the constructor throws, the catch below logs
            // it, the new object is dropped and the file keeps its old content.
            if(sb.length()!=0){
                jsonArray=new JSONArray(sb.toString());
            }else{
                jsonArray=new JSONArray();
            }
            jsonArray.put(object);
            //将原来的内容全部写入
            FileOutputStream fs = new FileOutputStream(path,false);
            fs.write(jsonArray.toString().getBytes());
            fs.flush();
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("dratavia_analytics","saveInfoToFile file"+e.getMessage());

        }

    }

    /**
     * Debug dump of both caches; readFile gives an empty string for a missing file, so this never
     * fails.
     */
    public static void print(Context context){
        String sessionPath=context.getFilesDir()+"/cached_"+sessionInfoFileName;
        String eventPath=context.getFilesDir()+"/cached_"+eventInfoFileName;
        String eventInfos=readFile(eventPath);
        String sessionInfos=readFile(sessionPath);
        LogUtil.i("dratavia_analytics","eventInfos:"+eventInfos);
        LogUtil.i("dratavia_analytics","sessionInfos:"+sessionInfos);
    }

    /**
     * Returns true only when both files exist, the network is available and the server replied
     * with resultCode 0; handler is only passed through to saveInfoToFile.
     */
    public synchronized static boolean uploadEventInfo(Handler handler,Context context){
        LogUtil.i("dratavia_analytics","uploadEventInfo start");
        String sessionPath=context.getFilesDir()+"/cached_"+sessionInfoFileName;
        String eventPath=context.getFilesDir()+"/cached_"+eventInfoFileName;
        File eventFile=new File(eventPath);
        File sessionFile=new File(sessionPath);
        // Both caches must exist; with events but no session file, or the reverse, nothing is sent
        // and false is returned.
        if(eventFile.exists()&&sessionFile.exists()){
            String eventInfos=readFile(eventPath);
            String sessionInfos=readFile(sessionPath);
            LogUtil.i("dratavia_analytics","eventInfos:"+eventInfos);
            LogUtil.i("dratavia_analytics","sessionInfos:"+sessionInfos);
            // Events are grouped first so each session record can pick up its list with a single
            // map lookup by id.
            Map<String,List<SessionBody>> sessId2bodys= getSessionId2Bodys(eventInfos);
            List<SessionData> sessionDatas=new ArrayList<SessionData>();
            List<JSONObject> noBodySessionDatas=new ArrayList<JSONObject>();
            if(!TextUtils.isEmpty(sessionInfos)){
                try {
                    // A parse error part way through stops the loop but keeps the sessions already
                    // collected, and the upload goes ahead with that partial list.
                    JSONArray jsonArray=new JSONArray(sessionInfos);
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        SessionData sessionData=new SessionData();
                        // Session records use the key sessionId while event records use
                        // session_id; their values must match for events to attach. A header with
                        // missing keys comes back with no fields set and is skipped by the
                        // empty-id check.
                        SessionHeader sessionHeader=getSessionHeader(jsonObject);
                        String session_id=sessionHeader.getSessionId();
                        if(!TextUtils.isEmpty(session_id)){
                            List<SessionBody> sessionBodys=sessId2bodys.get(session_id);
                            List<ISessionBody<? extends ISessionBody>> sessionBodies=new ArrayList<ISessionBody<? extends ISessionBody>>();
                            if(sessionBodys==null){ //no events for this session yet; kept to be saved again after upload
                                noBodySessionDatas.add(jsonObject);
                            }else{
                                sessionBodies.addAll(sessionBodys);
                            }
                            // Sessions without events are still sent, with an empty body list.
                            sessionData.setSessionHeader(sessionHeader);
                            sessionData.setSessionBodies(sessionBodies);
                            sessionDatas.add(sessionData);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Built even when sessionDatas is empty, in which case a message with no sessions is
            // posted.
            byte[] uploadData=getUploadData(context,sessionDatas);
            LogUtil.i("dratavia_analytics","noBodySessionDatas:"+noBodySessionDatas.size());
            boolean flag=false;
            // Offline, nothing is posted, both files stay untouched and false is returned.
            if(CommonUtil.isNetworkAvailable(context)){
                flag=upload(POST_URL, uploadData);
                LogUtil.i("dratavia_analytics","upload result:"+flag);
                if(flag){
                    // Events whose session_id matched no session record were not in the message
                    // and are removed together with the file.
                    if(eventFile.exists()){
                        eventFile.delete();
                    }
                    if(sessionFile.exists()){
                        sessionFile.delete();
                    }
                    // saveInfoToFile recreates cached_sessionInfo and rewrites it once per object;
                    // the nested call reenters the class lock already held here.
                    if(noBodySessionDatas!=null&&noBodySessionDatas.size()>0){
                        for(JSONObject obj: noBodySessionDatas){
                            saveInfoToFile(handler, sessionInfoFileName, obj, context);
                        }
                    }
                }
            }
            return flag;
        }else{
            LogUtil.i("dratavia_analytics","uploadEventInfo file not exist");
            LogUtil.i("dratavia_analytics","uploadEventInfo file eventFile exist:"+eventFile.exists());
            LogUtil.i("dratavia_analytics","uploadEventInfo file sessionFile exist:"+sessionFile.exists());
            return false;
        }
    }

    /**
     * Builds a version 1 session-type header with the app key, wraps the session list in a
     * SessionMessage, allocates a buffer of the length it reports after init() and writes the
     * message into it, returning that buffer's array.
     */
    private static byte[] getUploadData(Context context,List<SessionData> sessionDatas){
        MessageHeader mh = new MessageHeader();
        mh.setTotalLength(10);
        mh.setVersion((byte) 1);
        mh.setAppKey(CommonUtil.getAppKey(context));
        mh.setType(MessageHeader.TYPE_SESSION);
        SessionMessage sm = new SessionMessage();
        sm.setMessageHeader(mh);
        sm.setMessageBody(new MessageBody());
        sm.setSessionDatas(sessionDatas);
        sm.init();
        ByteBufferWrapper bbw=new ByteBufferWrapper(sm.getDataLength());
        sm.write(bbw);
        return bbw.array();
    }

        /**
         * Maps each session_id to its event bodies in file order. Events that getSessionBody
         * rejects are skipped, while an entry missing session_id or event throws and ends the
         * loop, leaving the map with what was grouped so far.
         */
        private static Map<String,List<SessionBody>> getSessionId2Bodys(String eventInfos){
            Map<String,List<SessionBody>> sessId2bodys=new HashMap<String, List<SessionBody>>();
            if(!TextUtils.isEmpty(eventInfos)){
                try {
                    JSONArray jsonArray=new JSONArray(eventInfos);
                    for(int i=0;i< jsonArray.length();i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        String session_id=jsonObject.getString("session_id");
                        JSONObject event=jsonObject.getJSONObject("event");
                        SessionBody body=getSessionBody(event);
                        if(body!=null){
                            // Example: events tagged s1, s2, s1 give {s1:[e1,e3], s2:[e2]}.
                            if(sessId2bodys.containsKey(session_id)){
                                sessId2bodys.get(session_id).add(body);
                            }else{
                                List<SessionBody> bodies=new ArrayList<SessionBody>();
                                bodies.add(body);
                                sessId2bodys.put(session_id,bodies);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return sessId2bodys;

        }

    /**
     * Posts the bytes, reads the whole reply as characters and judges success with parseResult.
     * Any exception, including the IOException HttpURLConnection raises from getInputStream on an
     * error status, yields false. Only a 60 second read timeout is set; the connect timeout keeps
     * its default.
     */
    public static  boolean upload(String dest_url,byte[] b) {
        URL url = null;
        HttpURLConnection connection=null;
        OutputStream out = null;
        BufferedReader reader = null;
        boolean isSuccess=false;
        try {
            url = new URL(dest_url);
            connection= (HttpURLConnection)url.openConnection();
            connection.setReadTimeout(60*1000);
            connection.setRequestProperty("content-type", "application/octet-stream");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            out=connection.getOutputStream();
            out.write(b);
            out.flush();
            // The output stream is closed before getInputStream, which completes the request and
            // waits for the response; the second close in finally does nothing harmful.
            out.close();
            InputStream inputStream=connection.getInputStream();
            reader=new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb=new StringBuffer();
            int ch=0;
            while(((ch=reader.read())>-1)){
                sb.append((char)ch);
            }
            LogUtil.i("dratavia_analytics","upload result:"+sb.toString());
            isSuccess=parseResult(sb.toString());
        } catch (Exception e) {
            LogUtil.e("", e.getMessage()+"");
            isSuccess=false;
        }finally{
            try {
                if(out!=null){
                    out.close();
                }
                if(connection!=null){
                    connection.disconnect();
                }
                if(reader!=null){
                    reader.close();
                }

            } catch (Exception e) {
                LogUtil.e("",e.getMessage()+"");
            }
        }
        return isSuccess;
    }

    /**
     * Success only for a JSON object whose integer resultCode is 0: {"resultCode":0} gives true,
     * while {"resultCode":1}, a missing key or non-JSON text gives false.
     */
    private static boolean parseResult(String rec_string){
        boolean isSuccess=false;
        try {
            JSONObject jsonObject=new JSONObject(rec_string);
            int resultCode=jsonObject.getInt("resultCode");
            if(resultCode==0){
                isSuccess=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess=false;
        }
        return isSuccess;
    }
    /**
     * Converts one stored event into a SessionBody. act is cast to byte, keeping only its low 8
     * bits (257 becomes 1), and any missing required key returns null so the caller skips the
     * event.
     */
    private static SessionBody getSessionBody(JSONObject jsonObject){
        SessionBody sb=new SessionBody();
        try {
            sb.setAct((byte) jsonObject.getInt("act"));
            sb.setActName(jsonObject.getString("actName"));
            LogUtil.d("dratavia_analytics", "ActName:"+jsonObject.getString("actName"));
            sb.setActId(jsonObject.getString("actName"));
            sb.setEnterTime(jsonObject.getLong("enterTime"));
            sb.setLeaveTime(jsonObject.getLong("leaveTime"));
            // paramMap present and non-empty is stored as Base64 of its bytes; present but empty
            // leaves param unset; absent stores Base64 of an empty string.
            if(jsonObject.has("paramMap")){
                String paramMap=jsonObject.getString("paramMap");
                if(!TextUtils.isEmpty(paramMap)){
                    String param= Base64.encodeToString(paramMap.getBytes(),Base64.DEFAULT);
                    sb.setParam(param);
                }


            }else{
                String param= Base64.encodeToString("".getBytes(),Base64.DEFAULT);
                sb.setParam(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sb=null;
        }
        return sb;
    }

    /**
     * Builds a header from a stored session record. Every key except mobiles is required, and all
     * reads happen before any setter, so a missing key returns the header as freshly constructed
     * with none of these fields set. netType and sysType are truncated to a byte.
     */
    private static SessionHeader getSessionHeader(JSONObject jsonObject){
        SessionHeader header=new SessionHeader();
        try {
            String sessionId=jsonObject.getString("sessionId");
            String appVersion=jsonObject.getString("appVersion");
            byte netType=(byte)jsonObject.getInt("netType");
            byte  sysType=(byte)jsonObject.getInt("sysType");
            String sysVersion=jsonObject.getString("sysVersion");
            String channelNo=jsonObject.getString("channelNo");
            String devNo=jsonObject.getString("devNo");
            String vendor=jsonObject.getString("vendor");
            String subtype=jsonObject.getString("subtype");
            List<String> mobiles=new ArrayList<String>();
            // mobiles becomes a list of at most one element holding the whole stored string.
            if(jsonObject.has("mobiles")){
                String mobile=jsonObject.getString("mobiles");
                if(!TextUtils.isEmpty(mobile)){
                    mobiles.add(mobile);
                }
            }

            header.setSessionId(sessionId);
            header.setAppVersion(appVersion);
            header.setNetType(netType);
            header.setSysType(sysType);
            header.setSysVersion(sysVersion);
            header.setChannelNo(channelNo);
            header.setDevNo(devNo);
            header.setVendor(vendor);
            header.setSubtype(subtype);
            header.setMobiles(mobiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return header;
    }

    /**
     * Returns the file content, an empty string when the file is missing or unreadable, or the
     * part read before an error; it uses the platform default charset, like getBytes in
     * saveInfoToFile.
     */
    private static String readFile(String filePath){
        StringBuffer sb=new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(new FileInputStream(filePath));

            int bytesRead = 0;
            char[] buffer = new char[4096];
            while ((bytesRead = in.read(buffer)) != -1) {
                sb.append(buffer, 0, bytesRead);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Copies s into t through file channels, overwriting t; transferTo copies from position 0 for
     * the full source size.
     */
    private static void fileChannelCopy(File s,File t){
        FileInputStream fi=null;
        FileOutputStream fo=null;
        FileChannel in=null;
        FileChannel out=null;
        try {
            fi=new FileInputStream(s);
            fo=new FileOutputStream(t);
            in=fi.getChannel();//得到对应的文件通道
            out=fo.getChannel();//得到对应的文件通道
            in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try{
                fi.close();
                in.close();
                fo.close();
                out.close();
            }catch(IOException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the isReportLog flag from the dratavia_analytics preferences, defaulting to false when
     * it was never stored.
     */
    public static boolean isReport(Context context){
        SharedPreferences preferences=context.getSharedPreferences("dratavia_analytics", Context.MODE_PRIVATE);
       return preferences.getBoolean("isReportLog",false);
    }
    public static void markReport(Context context,boolean isReportLog){
        SharedPreferences preferences=context.getSharedPreferences("dratavia_analytics", Context.MODE_PRIVATE);
        // commit writes synchronously; its boolean result is ignored.
        preferences.edit().putBoolean("isReportLog",isReportLog).commit();
    }

}
