package com.mitanix.dimelosdk.Models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message as the server sends it (protocol 4.1-4.4), with an attachment and structured content,
 * and the same message stored and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageParsingTest {

    @Test
    public void serverMessageWithAttachmentAndQuickReplies() throws Exception {
        JSONObject json = new JSONObject("{\"uuid\":\"m1\",\"sender\":\"agent\",\"date\":1700000000,"
                + "\"text\":\"Pick one\",\"userName\":\"Bob\",\"threadUuid\":\"t1\","
                + "\"attachments\":[{\"uuid\":\"a1\",\"contentType\":\"image/png\",\"previewURL\":\"http://h/p\","
                + "\"dataURL\":\"http://h/d\",\"filename\":\"p.png\",\"length\":2048,\"imageSize\":[10,20]}],"
                + "\"structured_content\":{\"type\":\"select\",\"disable_text_input\":true,"
                + "\"items\":[{\"title\":\"Yes\",\"uuid\":\"i1\",\"type\":\"reply\"},{\"title\":\"No\",\"uuid\":\"i2\",\"type\":\"reply\"}]}}");
        Message message = new Message(json, null);

        assertEquals("m1", message.uuid);
        assertEquals(Long.valueOf(1700000000L), message.date);
        assertEquals("Bob", message.userName);
        assertFalse(message.isSenderUser());
        assertFalse(message.isRead);
        assertTrue(message.syncedWithServer);
        assertTrue(message.hasAttachments());
        Attachment attachment = message.attachments.getList().get(0);
        assertEquals("image/png", attachment.contentType);
        assertEquals("p.png", attachment.fileName);
        assertEquals(2048, attachment.length);
        assertArrayEquals(new int[]{10, 20}, attachment.imageSize);
        assertTrue(message.isAgentQuickRepliesMessage());
        RCStructuredMessageContentItem content = message.structuredMessage.firstStructuredMessage;
        assertTrue(content.isTextInputDisabled);
        assertEquals(2, content.structuredContentItems.size());
        assertEquals("i2", content.structuredContentItems.get(1).uuid);

        Message reloaded = new Message(message.toJSONForPref(), null);
        assertTrue(reloaded.isAgentQuickRepliesMessage());
        assertEquals("i2", reloaded.structuredMessage.firstStructuredMessage.structuredContentItems.get(1).uuid);
    }
}
