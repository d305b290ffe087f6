package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.mitanix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * H1-H3 push notifications and inline reply, I1 connectivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /** A host's screen, used as launcher, parent activity and custom target. */
    public static class HostActivity extends Activity {
    }

    /** A host's own chat screen. */
    public static class HostChatActivity extends Activity {
    }

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(mApp).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The host app has a launcher activity.
        ComponentName host = new ComponentName(mApp, HostActivity.class);
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        pm.addActivityIfNotPresent(host);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(host, launcher);
    }

    @After
    public void tearDown() throws Exception {
        if (Mitanix.isInstantiated()) {
            Mitanix.getInstance().setThreadsEnabled(false);
        }
        SdkTestSupport.reset();
        Field fromNotif = Mitanix.class.getDeclaredField("threadUuidFromNotif");
        fromNotif.setAccessible(true);
        fromNotif.set(null, null);
    }

    private static Map<String, String> push(String uid, String text, int unread) throws Exception {
        JSONObject appdata = new JSONObject().put("t", "m").put("uuid", UUID.randomUUID().toString())
                .put("s", "a").put("u", "Bob").put("t_uuid", "t1").put("tr", false)
                .put("d", System.currentTimeMillis() / 1000).put("n", unread);
        if (uid != null) {
            appdata.put("uid", uid);
        }
        Map<String, String> payload = new HashMap<>();
        payload.put("appdata", appdata.toString());
        payload.put("alert", text);
        payload.put("mitanix", "1");
        return payload;
    }

    private static Bundle bundle(Map<String, String> payload) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : payload.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        return bundle;
    }

    private Notification posted() {
        return shadowOf(mNotifications).getNotification(Mitanix.BasicNotificationDisplayer.NOTIFICATION_ID);
    }

    private void setParent(Class<?> activity) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.name = activity.getName();
        info.packageName = mApp.getPackageName();
        info.applicationInfo = mApp.getApplicationInfo();
        info.parentActivityName = HostActivity.class.getName();
        shadowOf(mApp.getPackageManager()).addOrUpdateActivity(info);
    }

    /** H1: a push for this user is consumed from a Bundle and from a Map; foreign or broken ones are not. */
    @Test
    public void consumesPushesForThisUserOnly() throws Exception {
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        String user = mitanix.getUserIdentifier();

        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, bundle(push(user, "Hello", 2)), null));
        assertEquals(2, mitanix.getUnreadCount());
        assertEquals("Hello", shadowOf(posted()).getContentText().toString());
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(null, "Again", 3), null));
        assertEquals(3, mitanix.getUnreadCount());
        List<String> texts = new ArrayList<>();
        for (Message m : mitanix.mMitanixInternal.dataManager.getMessagesList()) {
            texts.add(m.text);
        }
        assertTrue(texts.toString(), texts.contains("Hello") && texts.contains("Again"));
        mNotifications.cancelAll();

        Map<String, String> noAppdata = push(user, "x", 9);
        noAppdata.remove("appdata");
        Map<String, String> noVersion = push(user, "x", 9);
        noVersion.remove("mitanix");
        Map<String, String> newer = push(user, "x", 9);
        newer.put("mitanix", "2.0");
        Map<String, String> notNumeric = push(user, "x", 9);
        notNumeric.put("mitanix", "v1");
        Map<String, String> badJson = push(user, "x", 9);
        badJson.put("appdata", "{not json");
        Map<String, String> otherInstallation = push(null, "x", 9);
        otherInstallation.put("appdata", new JSONObject(otherInstallation.get("appdata")).put("i", "other").toString());
        for (Map<String, String> payload : List.of(noAppdata, noVersion, newer, notNumeric, badJson,
                push("someone-else", "x", 9), otherInstallation, new HashMap<String, String>())) {
            assertFalse(payload.toString(), Mitanix.consumeReceivedRemoteNotification(mApp, payload, null));
        }
        assertFalse(Mitanix.consumeReceivedRemoteNotification(mApp, bundle(badJson), null));
        assertEquals(3, mitanix.getUnreadCount());
        assertNull(posted());
    }

    /** H1: while a chat is on screen no notification is shown; the chat's unread label shows the count. */
    @Test
    public void visibleChatGetsUnreadLabelInsteadOfNotification() throws Exception {
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        mitanix.setThreadsEnabled(true);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(mitanix.getUserIdentifier(), "Hi", 4), null));
        SdkTestSupport.await(() -> activity.findViewById(R.id.backBadge).getVisibility() == View.VISIBLE);
        assertEquals("4", ((TextView) activity.findViewById(R.id.backBadge)).getText().toString());
        assertNull(posted());
    }

    /** H2: notification 5347 on channel 5350, the app's title, icon and colour, and where a tap leads. */
    @Test
    public void basicDisplayerPostsTheNotification() throws Exception {
        mApp.getApplicationInfo().icon = R.drawable.ic_photo_white;
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        String user = mitanix.getUserIdentifier();
        String title = mApp.getApplicationInfo().loadLabel(mApp.getPackageManager()).toString();

        // No parent declared for ChatActivity: the tap opens the app's launch intent.
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(user, "One", 1), null));
        Notification notification = posted();
        assertEquals("5350", notification.getChannelId());
        NotificationChannel channel = mNotifications.getNotificationChannel("5350");
        assertEquals(title, channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(title, shadowOf(notification).getContentTitle().toString());
        assertEquals(R.drawable.ic_photo_white, notification.getSmallIcon().getResId());
        assertEquals(mApp.getColor(R.color.mitanix_grey), notification.color);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HostActivity.class.getName(), tap.getComponent().getClassName());

        // With a declared parent the tap opens ChatActivity over its parent, with the configuration;
        // a theme with colorPrimary gives the colour.
        setParent(ChatActivity.class);
        mApp.setTheme(R.style.RcTheme);
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(user, "Two", 2), null));
        assertEquals(mApp.getColor(R.color.blue_500), posted().color);
        Intent[] stack = shadowOf(posted().contentIntent).getSavedIntents();
        Intent chat = stack[stack.length - 1];
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(user, chat.getStringExtra("mitanix_user_identifier"));
        assertEquals("localhost", chat.getStringExtra("mitanix_host_name"));
        assertEquals(StandInServer.DEFAULT_SECRET, chat.getStringExtra("mitanix_api_secret"));
        assertEquals(mitanix.getJwt(), chat.getStringExtra("mitanix_jwt"));

        // Threads enabled: ThreadsListActivity; a host activity class given to consume wins.
        setParent(ThreadsListActivity.class);
        mitanix.setThreadsEnabled(true);
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(user, "Three", 3), null));
        stack = shadowOf(posted().contentIntent).getSavedIntents();
        assertEquals(ThreadsListActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals("t1", stack[stack.length - 1].getStringExtra("rc_threadUuid"));
        mitanix.setThreadsEnabled(false);
        setParent(HostChatActivity.class);
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, bundle(push(user, "Four", 4)), null, HostChatActivity.class));
        stack = shadowOf(posted().contentIntent).getSavedIntents();
        assertEquals(HostChatActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(user, stack[stack.length - 1].getStringExtra("mitanix_user_identifier"));
        mNotifications.cancelAll();

        // A host's displayer shows it instead; a listener's override can refuse it.
        List<String> shown = new ArrayList<>();
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(user, "Five", 5), (c, text) -> shown.add(text)));
        assertEquals(List.of("Five"), shown);
        mitanix.setMitanixListener(new Mitanix.MitanixListener() {
            @Override
            public boolean mitanixShouldDisplayNotificationWithText(Mitanix m, String text) {
                shown.add("asked " + text);
                return false;
            }
        });
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(user, "Six", 6), null));
        assertEquals(List.of("Five", "asked Six"), shown);
        assertNull(posted());
    }

    /** H3: an interactive push carries the reply action; the reply reaches the thread, from a new process. */
    @Test
    public void inlineReplyIsSentAndCancelsTheNotification() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, null);
        String user = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> server.registrationOf(user) != null);
        mitanix.setThreadsEnabled(true);

        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, push(user, "Plain", 1), null));
        assertNull(posted().actions);
        Map<String, String> interactive = push(user, "Question?", 1);
        interactive.put("category", "interactive");
        assertTrue(Mitanix.consumeReceivedRemoteNotification(mApp, interactive, null));
        Notification.Action action = posted().actions[0];
        RemoteInput input = action.getRemoteInputs()[0];
        assertEquals(Mitanix.BasicNotificationDisplayer.KEY_INLINE_REPLY, input.getResultKey());
        Intent broadcast = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(ReplyBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());

        // The app process is gone when the user replies.
        SdkTestSupport.reset();
        new ReplyBroadcastReceiver().onReceive(mApp, reply(broadcast, input, " \n "));
        new ReplyBroadcastReceiver().onReceive(mApp, reply(broadcast, input, "Yes please"));
        SdkTestSupport.await(() -> !server.messagesOf(user).isEmpty() && posted() == null);
        List<String> sent = server.messagesOf(user);
        assertEquals(1, sent.size());
        assertEquals("Yes please", new JSONObject(sent.get(0)).getString("text"));
        assertEquals("t1", new JSONObject(sent.get(0)).getString("threadUuid"));
    }

    private static Intent reply(Intent broadcast, RemoteInput input, String text) {
        Intent intent = new Intent(broadcast);
        Bundle results = new Bundle();
        results.putCharSequence(input.getResultKey(), text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{input}, intent, results);
        return intent;
    }

    /** I1: the receiver is on while a chat is shown; a request queued offline goes out on reconnection. */
    @Test
    public void queuedRequestGoesOutOnReconnection() throws Exception {
        StandInServer server = SdkTestSupport.server();
        AtomicInteger begun = new AtomicInteger();
        AtomicInteger ended = new AtomicInteger();
        Mitanix mitanix = SdkTestSupport.connectedSdk(mApp, new Mitanix.MitanixListener() {
            @Override
            public void mitanixDidBeginNetworkActivity(Mitanix m) {
                begun.incrementAndGet();
            }

            @Override
            public void mitanixDidEndNetworkActivity(Mitanix m) {
                ended.incrementAndGet();
            }
        });
        String user = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> server.registrationOf(user) != null);
        PackageManager pm = mApp.getPackageManager();
        ComponentName receiver = new ComponentName(mApp, ConnectionChangeReceiver.class);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        // The chat's first load is over before the network goes away: nothing is in flight.
        SdkTestSupport.await(() -> begun.get() >= 2 && begun.get() == ended.get());

        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mitanix.isDeviceConnected());
        AtomicInteger count = new AtomicInteger(-1);
        mitanix.fetchUnreadCount(new Mitanix.UnreadCountCallback() {
            @Override
            public void onSuccess(int unread) {
                count.set(unread);
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                count.set(-2);
            }
        });
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(-1, count.get());

        shadowOf(cm).setActiveNetworkInfo(online);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        SdkTestSupport.await(() -> count.get() == 0);
        assertTrue(mitanix.isDeviceConnected());

        chat.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }
}
