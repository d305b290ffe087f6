package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitanix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A7, C5: registration and sending text from code, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void registersThenSendsMessage() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(RuntimeEnvironment.getApplication(), null);
        mitanix.setUserName("Jane");
        String user = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> server.registrationOf(user) != null);
        assertEquals("Jane", new JSONObject(server.registrationOf(user)).getString("userName"));

        mitanix.sendMessage("  hello  ");
        SdkTestSupport.await(() -> !server.messagesOf(user).isEmpty());
        JSONObject sent = new JSONObject(server.messagesOf(user).get(0));
        assertEquals("user", sent.getString("sender"));
        assertTrue(sent.getString("text").contains("hello"));
    }
}
