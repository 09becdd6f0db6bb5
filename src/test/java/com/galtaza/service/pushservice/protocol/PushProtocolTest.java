/*
 * Checks the push payload parsers: PushChatProtocol reads the JSON fields nick, from, iid and desc
 * into its sender and message getters, and PushChatTxtProtocol leaves uid null when the payload is
 * not JSON.
 */
package com.galtaza.service.pushservice.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushProtocolTest {

    @Test
    public void chatPushKeepsSenderAndMessage() {
        PushChatProtocol p = new PushChatProtocol();
        p.parseBinary("{\"nick\":\"Ann\",\"from\":\"1002\",\"iid\":\"55\",\"desc\":\"hello\"}");
        // The command comes from the protocol class itself, because the payload carries no command
        // field.
        assertEquals("122", p.getCmd());
        assertEquals("Ann", p.getFromNick());
        assertEquals("1002", p.getFromUid());
        assertEquals("55", p.getMsgId());
        assertEquals("hello", p.getChatmsg());
    }

    @Test
    public void malformedPayloadLeavesFieldsEmpty() {
        PushChatTxtProtocol p = new PushChatTxtProtocol();
        p.parseBinary("not json");
        assertNull(p.uid);
    }
}
