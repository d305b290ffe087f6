package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.Page;
import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.standin.StandInServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A1-A8, A10, C1-C3, C5, C7, F1, G1-G2, K: a host's calls through Mitanix and DataManager against
 * the stand-in server, then the rules they rest on (JWT payload, register body, paging, unread count).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        StandInServer server = SdkTestSupport.server();
        server.setActive(true);
        server.setSourceInfo("{}");
        server.setMaxParallelOpenThreads(1);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (Mitanix.isInstantiated()) {
            Mitanix.getInstance().setPushNotificationService(null);
        }
        SdkTestSupport.reset();
    }

    /** A1, A8: one instance per process, a persisted installation id, logging only in debug. */
    @Test
    public void setupKeepsOneInstanceAndInstallationId() throws Exception {
        SdkTestSupport.reset();
        assertThrows(IllegalStateException.class, Mitanix::getInstance);
        Mitanix mitanix = Mitanix.setup(mApp);
        assertSame(mitanix, Mitanix.setup(mApp.getApplicationContext()));
        String installation = mitanix.getInstallationIdentifier();
        assertNotNull(UUID.fromString(installation));

        assertEquals(-1, DimeLog.d("quiet"));
        mitanix.setDebug(true);
        DimeLog.d("loud");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "loud".equals(l.msg)));

        SdkTestSupport.reset();
        assertEquals(installation, Mitanix.setup(mApp).getInstallationIdentifier());
    }

    /** A2 (secret, host), A3, A6, A7: the identity setters end in one /register, answered. */
    @Test
    public void identitySettersRegisterOnce() throws Exception {
        StandInServer server = SdkTestSupport.server();
        server.setSourceInfo("{\"welcomeMessage\":\"Hi there\"}");
        server.setMaxParallelOpenThreads(3);
        Counter counter = new Counter();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, counter);
        mitanix.setUserName("Jane");
        mitanix.setAuthenticationInfo(new JSONObject("{\"tier\":\"gold\"}"));
        mitanix.setDeviceToken("token-1");
        mitanix.setPushNotificationService("HMS");
        String user = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> mitanix.mMitanixInternal.connection.getMaxParallelOpenThreads() == 3);

        JSONObject body = new JSONObject(server.registrationOf(user));
        assertEquals("Jane", body.getString("userName"));
        assertEquals("token-1", body.getString("deviceToken"));
        assertEquals("hms", body.getString("pushNotificationService"));
        assertEquals(mApp.getPackageName(), body.getString("appId"));
        assertEquals("Hi there", mitanix.mMitanixInternal.dataManager.getSourceInfo().getWelcomeMessage());
        settle(1500);
        assertEquals(1, counter.mBegun.get());
    }

    /** A2 (api key, host), A4: nothing is sent until the host's JWT comes; its payload is the identity. */
    @Test
    public void hostJwtRegistersItsUser() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Counter counter = new Counter();
        Mitanix.RC_DEFAULT_PROTOCOL = "http";
        Mitanix mitanix = Mitanix.setup(mApp);
        mitanix.initializeWithApiKeyAndHostName(server.apiKey(), "localhost", counter);
        mitanix.setUserIdentifier("not-yet");
        settle(1000);
        assertEquals(0, counter.mBegun.get());

        String user = "host-" + UUID.randomUUID();
        String jwt = hostJwt("{\"userId\":\"" + user + "\",\"userName\":\"Host Jane\",\"extra\":{\"tier\":\"gold\"},"
                + "\"apiKey\":\"" + server.apiKey() + "\"}");
        mitanix.setJwt(jwt);
        assertEquals(user, mitanix.getUserIdentifier());
        assertEquals("Host Jane", mitanix.getUserName());
        assertEquals("gold", mitanix.getAuthenticationInfo().getString("tier"));
        assertEquals(jwt, mitanix.getJwt());
        SdkTestSupport.await(() -> server.registrationOf(user) != null);

        mitanix.sendMessage("from host");
        SdkTestSupport.await(() -> !server.messagesOf(user).isEmpty());
        assertEquals("Host Jane", new JSONObject(server.messagesOf(user).get(0)).getString("userName"));
    }

    /** A2 (domain name): both variants reach <domain>.messaging.mitanix.com (here through a proxy). */
    @Test
    public void domainVariantsRegisterAtTheirDomain() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = domainSdk("acme-1", null);
        assertNull(mitanix.getHostName());
        SdkTestSupport.await(() -> server.registrationOf(mitanix.getUserIdentifier()) != null);

        SdkTestSupport.reset();
        Mitanix keyed = Mitanix.setup(mApp);
        keyed.initWithApiKey(server.apiKey(), "acme-2", null);
        String user = "dom-" + UUID.randomUUID();
        keyed.setJwt(hostJwt("{\"userId\":\"" + user + "\",\"apiKey\":\"" + server.apiKey() + "\"}"));
        SdkTestSupport.await(() -> server.registrationOf(user) != null);
        assertEquals("acme-2", keyed.getDomainName());
    }

    /** A5, C5: context info rides on the next message only; blank text is dropped, long text cut. */
    @Test
    public void sendMessageCarriesContextOnce() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        String user = mitanix.getUserIdentifier();
        mitanix.setMessageContextInfo(new JSONObject("{\"page\":\"cart\"}"));
        mitanix.sendMessage(" \r\n  ");
        mitanix.sendMessage("first");
        SdkTestSupport.await(() -> server.messagesOf(user).size() == 1 && mitanix.getMessageContextInfo() == null);

        Probe reply = new Probe();
        mitanix.sendReplyMessage(String.join("", Collections.nCopies(1001, "x")), reply);
        SdkTestSupport.await(() -> reply.mDone);
        List<String> stored = server.messagesOf(user);
        assertEquals(2, stored.size());
        JSONObject first = new JSONObject(stored.get(0));
        assertEquals("first", first.getString("text"));
        assertEquals("cart", first.getJSONObject("context").getString("page"));
        JSONObject second = new JSONObject(stored.get(1));
        assertEquals(1000, second.getString("text").length());
        assertFalse(second.has("context"));
        assertNull(reply.mError);
        assertEquals(2, mitanix.mMitanixInternal.dataManager.getMessagesList().size());
    }

    /** C7: a send that found no connection is sent again; the sync chain re-sends what is unsynced. */
    @Test
    public void failedSendIsSentAgain() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Counter counter = new Counter();
        Mitanix mitanix = domainSdk("acme-3", counter);
        String user = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> mitanix.mMitanixInternal.connection.getRegisterState() == MitanixConnection.REGISTERED);
        int ended = counter.mEnded.get();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        mitanix.sendMessage("again");
        SdkTestSupport.await(() -> counter.mEnded.get() > ended);
        assertTrue(server.messagesOf(user).isEmpty());
        System.setProperty("http.proxyPort", "80");
        SdkTestSupport.await(() -> server.messagesOf(user).size() == 1);

        DataManager data = mitanix.mMitanixInternal.dataManager;
        assertEquals(1, data.getMessages().getUnsyncMessages().size());
        data.takeCareOfMessagesWaitingForSync(null);
        SdkTestSupport.await(() -> data.getMessages().getUnsyncMessages().isEmpty());
        assertEquals(List.of("again"), texts(server.messagesOf(user)));
        assertFalse(data.getMessagesList().get(0).isErrored);
    }

    /** C1-C3: newest first, older ones with until, missed ones with since, then all marked read. */
    @Test
    public void dataManagerPagesAndMarksRead() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        String user = mitanix.getUserIdentifier();
        DataManager data = mitanix.mMitanixInternal.dataManager;
        for (String text : new String[]{"m1", "m2", "m3"}) {
            server.postAgentMessage(user, null, text, null);
            Thread.sleep(1020 - System.currentTimeMillis() % 1000);
        }

        assertTrue(fetch(f -> data.requestNewestMessages(2, null, f)).mMore);
        assertEquals(List.of("m2", "m3"), texts(data));
        fetch(f -> data.requestOldestMessages(2, null, f));
        assertEquals(List.of("m1", "m2", "m3"), texts(data));
        long newest = data.getMessagesList().get(2).date;
        server.postAgentMessage(user, null, "m4", null);
        assertEquals(newest, fetch(f -> data.requestNewestMessages(2, null, f)).mSince);
        assertEquals(List.of("m1", "m2", "m3", "m4"), texts(data));
        assertEquals(4, mitanix.getUnreadCount());

        data.markMessagesAsRead(null);
        SdkTestSupport.await(() -> mitanix.getUnreadCount() == 0);
        assertEquals(0, server.unreadCount(user));
        assertEquals(0, mitanix.getUnreadCount());
        assertTrue(data.getMessages().getUnreadMessages().isEmpty());
    }

    /** G1, G2: fetchUnreadCount answers the stand-in's count; the listener hears each change once. */
    @Test
    public void unreadCountIsProbeedAndChangesHeard() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        String user = mitanix.getUserIdentifier();
        List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
        mitanix.setUnreadCountChangedListener(heard::add);
        server.postAgentMessage(user, null, "a", null);
        server.postAgentMessage(user, null, "b", null);

        assertEquals(2, unreadCount(mitanix));
        assertEquals(2, unreadCount(mitanix));
        DataManager data = mitanix.mMitanixInternal.dataManager;
        fetch(f -> data.requestMessages(20, null, f));
        data.markMessagesAsRead(null);
        SdkTestSupport.await(() -> heard.size() == 2);
        server.postAgentMessage(user, null, "c", null);
        assertEquals(1, unreadCount(mitanix));
        assertEquals(List.of(2, 0, 1), heard);
    }

    /**
     * K: a new user identifier, or a new host, drops the messages of the previous one; the new
     * user's refresh does not start at the previous user's last message.
     */
    @Test
    public void newUserOrHostDropsMessages() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        DataManager data = mitanix.mMitanixInternal.dataManager;
        String userB = "user-" + UUID.randomUUID();
        server.postAgentMessage(userB, null, "early B", null);
        Thread.sleep(1020 - System.currentTimeMillis() % 1000);
        server.postAgentMessage(mitanix.getUserIdentifier(), null, "for A", null);
        fetch(f -> data.requestMessages(20, null, f));
        assertEquals(List.of("for A"), texts(data));
        assertEquals(1, mitanix.getUnreadCount());

        mitanix.setUserIdentifier(userB);
        assertTrue(data.getMessagesList().isEmpty());
        assertEquals(0, mitanix.getUnreadCount());
        mitanix.sendMessage("for B");
        fetch(f -> data.requestNewestMessages(20, null, f));
        assertEquals(List.of("early B", "for B"), texts(data));
        SdkTestSupport.await(() -> server.messagesOf(userB).size() == 2);

        mitanix.initializeWithApiSecretAndHostName(StandInServer.DEFAULT_SECRET, "127.0.0.1", null);
        assertTrue(data.getMessagesList().isEmpty());
        fetch(f -> data.requestMessages(20, null, f));
        assertEquals(List.of("early B", "for B"), texts(data));
    }

    /** A3, A4: absent fields stay out of the payload, setters re-sign, unreadable JWTs give no identity. */
    @Test
    public void jwtPayloadFollowsTheIdentity() throws Exception {
        Mitanix mitanix = Mitanix.setup(mApp);
        mitanix.initializeWithApiKeyAndHostName("key", "localhost", null);
        assertNull(mitanix.getJwt());
        mitanix.initializeWithApiSecretAndHostName(StandInServer.DEFAULT_SECRET, "localhost", null);
        JSONObject bare = payload(mitanix.getJwt());
        assertFalse(bare.has("userId") || bare.has("userName") || bare.has("extra"));
        assertEquals(mitanix.getInstallationIdentifier(), bare.getString("installationId"));

        String before = mitanix.getJwt();
        mitanix.setAuthenticationInfo(new JSONObject("{\"tier\":\"gold\"}"));
        assertNotEquals(before, mitanix.getJwt());
        assertEquals("gold", payload(mitanix.getJwt()).getJSONObject("extra").getString("tier"));

        mitanix.setJwt("not-a-jwt");
        assertNull(mitanix.getUserIdentifier());
        assertNull(mitanix.getAuthenticationInfo());
        mitanix.setJwt(b64("{}") + "." + b64("no json") + ".sig");
        assertNull(mitanix.getUserIdentifier());
        assertEquals("", mitanix.getUserName());
    }

    /**
     * A6, A7: empty values stay out of /register, whose answer updates the company subtitle; an
     * unchanged token or a disabled source sends none.
     */
    @Test
    public void registerBodyAndItsTriggers() throws Exception {
        StandInServer server = SdkTestSupport.server();
        server.setSourceInfo("{\"companyMessageTitle\":\"Acme\",\"companyMessageSubtitle\":\"Open\"}");
        Counter counter = new Counter();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, counter);
        String user = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> server.registrationOf(user) != null);
        JSONObject body = new JSONObject(server.registrationOf(user));
        assertFalse(body.has("deviceToken") || body.has("userName"));
        assertEquals("fcm", body.getString("pushNotificationService"));
        assertTrue(body.getString("deviceInfo").matches(".+ .+; .+"));

        server.setSourceInfo("{\"companyMessageTitle\":\"Acme\",\"companyMessageSubtitle\":\"Closed\"}");
        mitanix.setDeviceToken("token-2");
        SdkTestSupport.await(() -> server.registrationOf(user).contains("token-2"));
        SdkTestSupport.await(() -> "Closed".equals(
                mitanix.mMitanixInternal.dataManager.getSourceInfo().getCompanyMessage().companyMessageSubtitle));
        settle(700);
        int sent = counter.mBegun.get();
        mitanix.setDeviceToken("token-2");
        settle(700);
        assertEquals(sent, counter.mBegun.get());
        MitanixConnection.sourceIsActive = false;
        mitanix.setUserName("Jane");
        settle(700);
        assertEquals(sent, counter.mBegun.get());
        assertFalse(server.registrationOf(user).contains("Jane"));
    }

    /**
     * C1, C2, C5, G1: repeated pages are not doubled, a sent message is synced by its echo; a
     * source the server disables refuses the message, then nothing more is fetched.
     */
    @Test
    public void pagesDedupeAndEchoSyncs() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        DataManager data = mitanix.mMitanixInternal.dataManager;
        server.postAgentMessage(mitanix.getUserIdentifier(), null, "agent", null);
        fetch(f -> data.requestOldestMessages(20, null, f));
        fetch(f -> data.requestMessages(20, null, f));
        assertEquals(List.of("agent"), texts(data));

        mitanix.sendMessage("mine");
        SdkTestSupport.await(() -> server.messagesOf(mitanix.getUserIdentifier()).size() == 2);
        Message mine = data.getMessagesList().get(1);
        assertFalse(mine.syncedWithServer);
        fetch(f -> data.requestNewestMessages(20, null, f));
        assertEquals(List.of("agent", "mine"), texts(data));
        assertTrue(data.getMessagesList().get(1).syncedWithServer);

        server.setActive(false);
        Probe refused = new Probe();
        mitanix.sendReplyMessage("refused", refused);
        SdkTestSupport.await(() -> refused.mDone);
        assertTrue(data.getMessagesList().get(2).isErrored);
        assertEquals(2, server.messagesOf(mitanix.getUserIdentifier()).size());
        Probe off = new Probe();
        data.requestMessages(20, null, off);
        assertEquals(0, off.mError.statusCode);
        Probe status = new Probe();
        mitanix.fetchUnreadCount(status);
        assertEquals(0, status.mError.statusCode);
    }

    /**
     * A10, F1, G1: threads answers move the waiting requests on and end the network activity; a
     * failed status reaches its caller.
     */
    @Test
    public void threadsAndStatusEndTheirRequests() throws Exception {
        SdkTestSupport.server();
        Counter counter = new Counter();
        Mitanix mitanix = domainSdk("acme-4", counter);
        DataManager data = mitanix.mMitanixInternal.dataManager;
        Probe first = new Probe();
        Probe second = new Probe();
        data.loadThreads(first);
        data.loadThreads(second);
        fetch(f -> data.requestMessages(20, null, f));
        SdkTestSupport.await(() -> first.mDone && second.mDone);
        assertEquals(counter.mBegun.get(), counter.mEnded.get());

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        Probe status = new Probe();
        mitanix.fetchUnreadCount(status);
        SdkTestSupport.await(() -> status.mDone);
        assertEquals(MitanixConnection.MitanixError.NO_CONNECTION_ERROR, status.mError.statusCode);
        Probe threads = new Probe();
        data.loadThreads(threads);
        SdkTestSupport.await(() -> threads.mDone);
        assertEquals(counter.mBegun.get(), counter.mEnded.get());
    }

    /** C2: a page hands back what is past its size; a message sent again with fewer attachments. */
    @Test
    public void pagesOverflowAndResentAttachments() throws Exception {
        DataManager data = Mitanix.setup(mApp).mMitanixInternal.dataManager;
        Page page = new Page(data, new DataCacheManager(mApp), 0);
        for (int i = 0; i < 22; i++) {
            page.add(new Message(null, false, "m" + i, null, null, null));
        }
        List<String> overflow = new ArrayList<>();
        for (Message m : page.getOverflowingMessages()) overflow.add(m.text);
        assertEquals(List.of("m20", "m21"), overflow);
        assertEquals("m0", page.getList().get(0).text);

        String a1 = "{\"uuid\":\"a1\",\"contentType\":\"image/png\"}";
        String a2 = "{\"uuid\":\"a2\",\"contentType\":\"image/png\"}";
        data.getMessages().update(response("p1", "agent", true, a1 + "," + a2));
        data.getMessages().update(response("p1", "agent", true, a1));
        data.getMessages().update(response("p2", "user", false, a1));
        data.getMessages().update(response("p2", "user", true, ""));
        assertEquals(2, data.getMessagesList().size());
        assertTrue(data.getMessagesList().stream().allMatch(m -> m.syncedWithServer));
    }

    /** A /messages answer holding one message with the given attachments. */
    private static JSONObject response(String uuid, String sender, boolean synced, String attachments)
            throws Exception {
        return new JSONObject("{\"messages\":[{\"uuid\":\"" + uuid + "\",\"sender\":\"" + sender
                + "\",\"userName\":\"Bob\",\"date\":100,\"synced_with_server\":" + synced + ",\"attachments\":[" + attachments + "]}]}");
    }

    private static Probe fetch(java.util.function.Consumer<Probe> request) {
        Probe fetch = new Probe();
        request.accept(fetch);
        SdkTestSupport.await(() -> fetch.mDone);
        assertNull(fetch.mError);
        return fetch;
    }

    private static int unreadCount(Mitanix mitanix) {
        Probe probe = new Probe();
        mitanix.fetchUnreadCount(probe);
        SdkTestSupport.await(() -> probe.mDone);
        assertNull(probe.mError);
        return probe.mCount;
    }

    private static List<String> texts(DataManager data) {
        List<String> texts = new ArrayList<>();
        for (Message m : data.getMessagesList()) texts.add(m.text);
        return texts;
    }

    private static List<String> texts(List<String> stored) throws Exception {
        List<String> texts = new ArrayList<>();
        for (String m : stored) texts.add(new JSONObject(m).getString("text"));
        return texts;
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The SDK set up with a domain name; the stand-in is reached as the HTTP proxy of that host. */
    private Mitanix domainSdk(String domain, Mitanix.MitanixListener listener) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "80");
        Mitanix.RC_DEFAULT_PROTOCOL = "http";
        Mitanix mitanix = Mitanix.setup(mApp);
        mitanix.initWithApiSecret(StandInServer.DEFAULT_SECRET, domain, listener);
        mitanix.setUserIdentifier("dom-" + UUID.randomUUID());
        return mitanix;
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject payload(String jwt) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    /** A JWT as a host's backend would sign it with the stand-in's secret. */
    private static String hostJwt(String payload) throws Exception {
        String signed = b64("{\"typ\":\"JWT\",\"alg\":\"HS256\"}") + "." + b64(payload);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SdkTestSupport.hex(StandInServer.DEFAULT_SECRET), "HmacSHA256"));
        byte[] signature = mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
    }

    private static class Counter extends Mitanix.MitanixListener {
        final AtomicInteger mBegun = new AtomicInteger();
        final AtomicInteger mEnded = new AtomicInteger();

        @Override
        public void mitanixDidBeginNetworkActivity(Mitanix mitanix) {
            mBegun.incrementAndGet();
        }

        @Override
        public void mitanixDidEndNetworkActivity(Mitanix mitanix) {
            mEnded.incrementAndGet();
        }
    }

    /** Hears a fetch, a send or an unread count. */
    private static class Probe implements DataManager.MessageViewUpdaterCallback,
            DataManager.AddMessageViewUpdaterCallback<Void>, Mitanix.UnreadCountCallback,
            DataManager.ThreadViewUpdaterCallback {
        volatile boolean mDone, mMore;
        volatile int mCount = -1;
        volatile long mSince = -1;
        volatile MitanixConnection.MitanixError mError;

        public void onStartWaiting() { }

        public void onTaskStartWaiting() { }

        public void onPreExecute() { }

        public void onSuccess(List<Message> data, long since, long until, boolean moreMessages, boolean isClosed) {
            mSince = since;
            mMore = moreMessages;
            mDone = true;
        }

        public void onSuccess(Void data) {
            mDone = true;
        }

        public void onSuccess(int unreadCount) {
            mCount = unreadCount;
            mDone = true;
        }

        public void onSuccess(List<RcThread> threads) {
            mDone = true;
        }

        public void onError(Message message, MitanixConnection.MitanixError error) {
            onError(error);
        }

        public void onError(MitanixConnection.MitanixError error) {
            mError = error;
            mDone = true;
        }
    }
}
