/*
 * Stand-in for the log server that EventUtil.POST_URL names, which can't be had here.
 * It takes the POST on /AppLogServer/applog.s, decodes the body with the protocol's own reader
 * side (ByteBufferWrapper) in the order that the write methods lay it out, checks the total length
 * and every length field, prints what it decoded and answers {"resultCode":0}. A body that does
 * not decode or check gets {"resultCode":1}.
 *
 * Run after the build: java -cp target/classes stubs/LogServer.java [port]   (port 8099 by default)
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class LogServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/AppLogServer/applog.s", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int resultCode = 0;
            try {
                System.out.print(decode(body));
            } catch (RuntimeException e) {
                System.out.println("message of " + body.length + " bytes does not decode: " + e);
                resultCode = 1;
            }
            byte[] reply = ("{\"resultCode\":" + resultCode + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("log server stand-in on 127.0.0.1:" + port);
    }

    static String decode(byte[] body) {
        ByteBufferWrapper in = new ByteBufferWrapper(body);
        StringBuilder out = new StringBuilder();
        check(in.getInt() == 26, "message header length is not 26");
        int totalLength = in.getInt();
        check(totalLength == body.length, "total length " + totalLength + " but " + body.length + " bytes received");
        byte version = in.get();
        String appKey = in.getString(16);
        byte type = in.get();
        short sessionCount = in.getShort();
        out.append(String.format("message: %d bytes, version %d, app key %s, type %d, %d sessions%n",
                totalLength, version, appKey, type, sessionCount));
        for (int s = 0; s < sessionCount; s++) {
            int start = in.postion();
            int headerLength = in.getInt();
            String sessionId = in.getString(in.get());
            String appVersion = in.getString(10);
            byte netType = in.get();
            byte sysType = in.get();
            String sysVersion = in.getString(3);
            String channelNo = in.getString(32);
            String devNo = in.getString(in.get());
            List<String> mobiles = new ArrayList<>();
            for (int m = in.get(); m > 0; m--) {
                mobiles.add(in.getString(32));
            }
            String vendor = in.getString(in.get());
            String subtype = in.getString(in.get());
            short eventCount = in.getShort();
            check(in.postion() - start == headerLength, "session " + sessionId + ": header length " + headerLength);
            out.append(String.format("  session %s: app %s, net %d, sys %d/%s, channel %s, device %s, phones %s, %s %s, %d events%n",
                    sessionId, appVersion, netType, sysType, sysVersion, channelNo, devNo, mobiles, vendor, subtype, eventCount));
            for (int e = 0; e < eventCount; e++) {
                start = in.postion();
                int bodyLength = in.getInt();
                byte act = in.get();
                String actName = in.getString(in.getShort());
                String actId = in.getString(in.getShort());
                long enterTime = in.getLong();
                long leaveTime = in.getLong();
                String param = new String(Base64.getMimeDecoder().decode(in.getString(in.getInt())), StandardCharsets.UTF_8);
                check(in.postion() - start == bodyLength, "event " + actName + ": length " + bodyLength);
                out.append(String.format("    act %d %s (id %s) %d..%d params [%s]%n",
                        act, actName, actId, enterTime, leaveTime, param));
            }
        }
        check(in.postion() == body.length, (body.length - in.postion()) + " bytes after the last session");
        return out.toString();
    }

    private static void check(boolean holds, String what) {
        if (!holds) {
            throw new IllegalArgumentException(what);
        }
    }
}
