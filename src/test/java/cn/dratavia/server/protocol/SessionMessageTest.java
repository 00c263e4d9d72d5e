/*
 * Writes a two-session SessionMessage into a buffer exactly getDataLength long and reads it back
 * field by field, pinning the binary layout: fixed-width strings, length-prefixed strings, counts,
 * and a length leading each session header and each event. The second session lacks device id,
 * phone and events, so those become zero lengths and counts.
 */
package cn.dratavia.server.protocol;

import static org.junit.Assert.assertEquals;

import cn.dratavia.server.protocol.domain.MessageBody;
import cn.dratavia.server.protocol.domain.MessageHeader;
import cn.dratavia.server.protocol.domain.SessionBody;
import cn.dratavia.server.protocol.domain.SessionHeader;
import cn.dratavia.server.protocol.domain.intf.ISessionBody;
import cn.dratavia.server.protocol.engine.domain.SessionData;
import cn.dratavia.server.protocol.engine.domain.SessionMessage;
import cn.dratavia.server.protocol.tool.ByteBufferWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SessionMessageTest {

    private static SessionData session(String id, String devNo, List<String> mobiles, SessionBody... bodies) {
        SessionHeader sh = new SessionHeader();
        sh.setSessionId(id);
        sh.setAppVersion("2.3.4");
        sh.setNetType(SessionHeader.NET_TYPE_WIFI);
        sh.setSysType(SessionHeader.SYS_TYPE_ANDROID);
        // Longer than the three-byte system version field, so only "15." is read back.
        sh.setSysVersion("15.0.1");
        sh.setChannelNo("sample_channel");
        sh.setDevNo(devNo);
        sh.setMobiles(mobiles);
        sh.setVendor("maker");
        sh.setSubtype("model");
        SessionData sd = new SessionData();
        sd.setSessionHeader(sh);
        sd.setSessionBodies(new ArrayList<ISessionBody<? extends ISessionBody>>(Arrays.asList(bodies)));
        return sd;
    }

    @Test
    public void writtenMessageHasItsLengthAndReadsBack() {
        SessionBody click = new SessionBody();
        click.setAct(SessionBody.ACT_EVENT);
        click.setActName("hello_click");
        click.setActId("hello_click");
        click.setEnterTime(1000L);
        click.setLeaveTime(2000L);
        click.setParam("YT0x");
        MessageHeader mh = new MessageHeader();
        mh.setVersion((byte) 1);
        mh.setAppKey("abc");
        mh.setType(MessageHeader.TYPE_SESSION);
        SessionMessage sm = new SessionMessage();
        sm.setMessageHeader(mh);
        sm.setMessageBody(new MessageBody());
        sm.setSessionDatas(Arrays.asList(session("s-1", "dev42", Arrays.asList("13000000001"), click),
                session("s-2", null, null)));
        sm.init();

        int length = sm.getDataLength();
        ByteBufferWrapper out = new ByteBufferWrapper(length);
        sm.write(out);
        // The write ends exactly at the computed length, so the length and the bytes written agree
        // with no gap or overrun.
        assertEquals(length, out.postion());

        ByteBufferWrapper in = new ByteBufferWrapper(out.array());
        // 26 is the header's own size up to the type byte: 4 (this int) + 4 (total length) + 1
        // (version) + 16 (app key) + 1 (type); the session count short follows outside it.
        assertEquals(26, in.getInt());
        assertEquals(length, in.getInt());
        assertEquals(1, in.get());
        assertEquals("abc", in.getString(16));
        assertEquals(MessageHeader.TYPE_SESSION, in.get());
        assertEquals(2, in.getShort());

        // A session header is 58 fixed bytes (4 length, 1 id length, 10 version, 1 net, 1 system,
        // 3 system version, 32 channel, 1 device length, 1 phone count, 1 vendor length, 1 subtype
        // length, 2 event count) plus the id, device, 32 per phone, vendor and subtype:
        // 58+3+5+32+5+5 = 108.
        assertEquals(58 + 3 + 5 + 32 + 5 + 5, in.getInt());
        assertEquals(3, in.get());
        assertEquals("s-1", in.getString(3));
        assertEquals("2.3.4", in.getString(10));
        assertEquals(SessionHeader.NET_TYPE_WIFI, in.get());
        assertEquals(SessionHeader.SYS_TYPE_ANDROID, in.get());
        assertEquals("15.", in.getString(3));
        assertEquals("sample_channel", in.getString(32));
        assertEquals(5, in.get());
        assertEquals("dev42", in.getString(5));
        assertEquals(1, in.get());
        assertEquals("13000000001", in.getString(32));
        assertEquals(5, in.get());
        assertEquals("maker", in.getString(5));
        assertEquals(5, in.get());
        assertEquals("model", in.getString(5));
        assertEquals(1, in.getShort());

        // An event is 29 fixed bytes (4 length, 1 act, 2+2 name and id lengths, 8+8 times, 4 param
        // length) plus name, id and param: 29+11+11+4 = 55.
        assertEquals(29 + 11 + 11 + 4, in.getInt());
        assertEquals(SessionBody.ACT_EVENT, in.get());
        assertEquals(11, in.getShort());
        assertEquals("hello_click", in.getString(11));
        assertEquals(11, in.getShort());
        assertEquals("hello_click", in.getString(11));
        assertEquals(1000L, in.getLong());
        assertEquals(2000L, in.getLong());
        assertEquals(4, in.getInt());
        assertEquals("YT0x", in.getString(4));

        // A session without a device id, phone or events: the length fields are 0 and their fields absent.
        assertEquals(58 + 3 + 5 + 5, in.getInt());
        assertEquals("s-2", in.getString(in.get()));
        // Skips the fixed fields already checked in the first session: 10 version, 1 net, 1
        // system, 3 system version, 32 channel.
        in.position(in.postion() + 10 + 1 + 1 + 3 + 32);
        assertEquals(0, in.get());
        assertEquals(0, in.get());
        assertEquals("maker", in.getString(in.get()));
        assertEquals("model", in.getString(in.get()));
        assertEquals(0, in.getShort());
        assertEquals(length, in.postion());
    }
}
