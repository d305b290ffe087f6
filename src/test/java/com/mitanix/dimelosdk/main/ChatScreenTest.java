/*
 * Drives the SDK's conversation screen the way a host app would. Each test connects a Mitanix
 * instance through SdkTestSupport and seeds messages or flags on the shared StandInServer. It then
 * opens ChatActivity or a Chat fragment with Robolectric, clicks views, and waits with
 * SdkTestSupport.await until the UI or the server shows the expected state. Helpers build the
 * launching intent from a host activity's call, find the Chat fragment and list rows, and read row
 * text. mCalls counts listener callbacks so tests can compare counts before and after an action,
 * and tearDown restores the singleton and server so no test sees another's state.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * B1–B4, C1–C4, C6–C8, I3, J1–J2 and the host callbacks: the conversation screen as a host app
 * opens it, driven through its views against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Callback counts keyed by the names the listener uses. JUnit builds a new instance for every
     * test method, so each test starts with an empty map.
     */
    private final Map<String, Integer> mCalls = new HashMap<>();

    /**
     * Passed to sdk(...) only by tests that check callbacks. Each callback uses merge, which
     * stores 1 on the first call and adds 1 on each later one.
     */
    private final Mitanix.MitanixListener mListener = new Mitanix.MitanixListener() {
        @Override public void onOpen(Mitanix mitanix) { mCalls.merge("onOpen", 1, Integer::sum); }
        @Override public void onClose(Mitanix mitanix) { mCalls.merge("onClose", 1, Integer::sum); }
        @Override public void mitanixChatDidSendMessage() { mCalls.merge("send", 1, Integer::sum); }
        @Override public void mitanixChatDidReceiveNewMessages() { mCalls.merge("receive", 1, Integer::sum); }
    };

    /**
     * Gives 0 for a callback that never fired, so a check such as calls("send") == 0 needs no
     * prior entry.
     */
    private int calls(String name) {
        return mCalls.getOrDefault(name, 0);
    }

    /**
     * Threads mode lives on the Mitanix singleton, and the active flag and source info live on the
     * shared server. Without this, a test that turned the server off or set a welcome message
     * would leak into the next one.
     */
    @After
    public void tearDown() throws Exception {
        // Runs before reset because it acts on the current singleton.
        Mitanix.getInstance().setThreadsEnabled(false);
        SdkTestSupport.server().setActive(true);
        SdkTestSupport.server().setSourceInfo("{}");
        SdkTestSupport.reset();
    }

    /**
     * The listener may be null when a test does not count callbacks.
     */
    private static Mitanix sdk(Mitanix.MitanixListener listener) throws Exception {
        return SdkTestSupport.connectedSdk(RuntimeEnvironment.getApplication(), listener);
    }

    /** The chat screen as openRcActivity(context) starts it. */
    private static ActivityController<ChatActivity> open(Mitanix mitanix) {
        // setup() drives the activity through create, start and resume, so the Chat fragment's
        // views exist when this returns.
        return Robolectric.buildActivity(ChatActivity.class, startedBy(mitanix::openRcActivity)).setup();
    }

    /** Types text in the message field and taps send. */
    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.mitanix_message_field)).setText(text);
        // The text is set before the click because the send button is enabled only while the field
        // holds text, as typingAndSendingShowsTheMessageAtOnceAndOnTheStandIn checks.
        activity.findViewById(R.id.mitanix_send_button).performClick();
    }

    /** The host's call from one of its activities; answers the intent it started. */
    private static Intent startedBy(Consumer<Activity> hostCall) {
        // openRcActivity needs a real Activity to start from. Robolectric records the started
        // intent instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        hostCall.accept(host);
        // Takes the recorded intent off the queue. This is null if the host call started nothing,
        // and a second call would return a later intent.
        return shadowOf(host).getNextStartedActivity();
    }

    private static Chat chatOf(AppCompatActivity activity) {
        // Null while no fragment with this tag is attached; the threads test waits on that after
        // back is pressed.
        return (Chat) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.message_list);
    }

    /** The row at position, laid out. */
    private static View row(RecyclerView list, int position) {
        // RecyclerView binds holders only for positions in view, so the list scrolls first and
        // then waits for layout. Without the wait, findViewHolderForAdapterPosition returns null
        // and the next line throws.
        list.scrollToPosition(position);
        SdkTestSupport.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        // Assumes every row type has a TextView with id text, which holds for user, agent and
        // system rows here.
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private static String b64(String json) {
        // URL-safe alphabet with no line wraps and no '=' padding is the base64url form used for
        // JWT segments.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Calls the private static Mitanix.putExtras reflectively, so invoke gets a null receiver. It
     * returns the intent filled with the SDK's configuration extras, as a notification would carry
     * them.
     */
    private static Intent putExtras(Intent intent) throws Exception {
        Method putExtras = Mitanix.class.getDeclaredMethod("putExtras", Intent.class);
        putExtras.setAccessible(true);
        return (Intent) putExtras.invoke(null, intent);
    }

    @Test
    public void openCallsStartTheChatWithToolbarOrWithout() throws Exception {
        Mitanix mitanix = sdk(null);

        // The SDK starts its own ChatActivity, not some other component.
        Intent intent = startedBy(mitanix::openRcActivity);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        View chatView = chatOf(activity).getView();
        assertTrue(chatView.findViewById(R.id.message_list).isShown());
        assertTrue(chatView.findViewById(R.id.mitanix_send_button).isShown());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        ActionBar bar = activity.getSupportActionBar();
        // Both flags are bits in one mask: the title shows, and the toolbar has an Up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // No parent declared: up goes back.
        View up = null;
        // The Up arrow is the toolbar's ImageButton child, and the loop keeps the last one it
        // finds. If there were none, up would stay null and performClick would throw.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) up = toolbar.getChildAt(i);
        up.performClick();
        // isFinishing shows that Up finished the screen instead of starting a parent activity.
        assertTrue(activity.isFinishing());

        // The variant without an action bar hides the toolbar entirely but still shows the input
        // field.
        ChatActivity bare = Robolectric.buildActivity(ChatActivity.class, startedBy(mitanix::openRcActivityNoActionBar)).setup().get();
        assertEquals(View.GONE, bare.findViewById(R.id.toolbar).getVisibility());
        assertTrue(chatOf(bare).getView().findViewById(R.id.mitanix_message_field).isShown());

        // A host-built intent keeps its own extras, and the SDK adds addActionBar=true, so the
        // toolbar shows for it too.
        Intent own = startedBy(host -> mitanix.openRcActivity(host, new Intent(host, ChatActivity.class).putExtra("from", "host")));
        assertEquals("host", own.getStringExtra("from"));
        assertTrue(own.getBooleanExtra("addActionBar", false));
        ChatActivity withOwn = Robolectric.buildActivity(ChatActivity.class, own).setup().get();
        assertEquals(View.VISIBLE, withOwn.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void configurationExtrasAloneSetUpTheChatAndAnExpiredJwtClosesIt() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = sdk(null);
        mitanix.setUserName("Jane");
        String user = mitanix.getUserIdentifier();
        server.postAgentMessage(user, null, "from the agent", null);
        // The configuration is captured into the intent before reset, so the activity below has
        // only the extras to rebuild the SDK from.
        Intent intent = putExtras(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        SdkTestSupport.reset(); // the process was gone when the notification was tapped

        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The user id and host name come back from the extras alone, since reset cleared the
        // instance.
        assertEquals(user, Mitanix.getInstance().getUserIdentifier());
        assertEquals("localhost", Mitanix.getInstance().getHostName());
        RecyclerView list = list(activity);
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("from the agent", text(row(list, 0)));
        // The registration on the server carries the user name set before the extras were
        // captured.
        assertEquals("Jane", new JSONObject(server.registrationOf(user)).getString("userName"));

        // A secret and a user id with no JWT: the chat runs as that user.
        SdkTestSupport.reset();
        // A fresh SDK with its own user id, seeded with one agent message for that id.
        String byId = sdk(null).getUserIdentifier();
        server.postAgentMessage(byId, null, "for that id", null);
        // The JWT extra is forced to null, leaving the secret and user id as the only identity in
        // the extras.
        Intent noJwt = putExtras(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class))
                .putExtra("mitanix_jwt", (String) null);
        SdkTestSupport.reset();
        RecyclerView idList = list(Robolectric.buildActivity(ChatActivity.class, noJwt).setup().get());
        assertEquals(byId, Mitanix.getInstance().getUserIdentifier());
        SdkTestSupport.await(() -> idList.getAdapter().getItemCount() == 1);
        assertEquals("for that id", text(row(idList, 0)));

        // A host-given JWT, expired, and no secret: the screen closes.
        SdkTestSupport.reset();
        // Configured with an API key and host name, and null for the third argument, so no secret
        // is available to the chat.
        Mitanix keyed = Mitanix.setup(RuntimeEnvironment.getApplication());
        keyed.initializeWithApiKeyAndHostName(server.apiKey(), "localhost", null);
        // A three-part JWT whose payload has iat 1000, seconds after the epoch, which puts its
        // issue time decades in the past; the screen treats it as expired.
        keyed.setJwt(b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64("{\"apiKey\":\"" + server.apiKey()
                + "\",\"userId\":\"old\",\"iat\":1000}") + ".c2ln");
        Intent expired = putExtras(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        // With no secret configured, putExtras still writes the secret extra, as an empty string.
        assertEquals("", expired.getStringExtra("mitanix_api_secret"));
        ChatActivity closed = Robolectric.buildActivity(ChatActivity.class, expired).setup().get();
        // Finishing right after setup means the screen closed itself during creation.
        assertTrue(closed.isFinishing());
    }

    @Test
    public void newRcFragmentRunsInTheHostsContainer() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = sdk(mListener);
        server.postAgentMessage(mitanix.getUserIdentifier(), null, "embedded hello", null);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A generated id gives the transaction a container to target inside the host's own layout.
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        Fragment fragment = mitanix.newRcFragment();
        assertTrue(fragment instanceof Chat);
        // commitNow attaches the fragment synchronously, so onOpen has already fired when the next
        // line checks it.
        host.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        assertEquals(1, calls("onOpen"));
        RecyclerView list = host.findViewById(R.id.message_list);
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("embedded hello", text(row(list, 0)));
        // With a single conversation there is nothing to go back to inside the fragment, so it
        // returns false and leaves back to the host.
        assertFalse(((Chat) fragment).onBackPressed());

        // Threads mode, a new user with two threads: the one opened from the list goes back to it
        // when the host forwards back.
        mitanix.setThreadsEnabled(true);
        // A random user starts with no threads on the server. The two agent posts then create
        // exactly two threads, t1 and t2.
        String user = "user-" + UUID.randomUUID();
        mitanix.setUserIdentifier(user);
        server.postAgent("{\"userId\":\"" + user + "\",\"threadUuid\":\"" + user + "-t1\",\"agentName\":\"Bob\"}");
        server.postAgent("{\"userId\":\"" + user + "\",\"threadUuid\":\"" + user + "-t2\",\"agentName\":\"Ann\"}");
        // The old chat is removed first so the threads fragment is the only one in the container.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // With threads enabled, the same factory returns the thread list instead of a single chat.
        Fragment threads = mitanix.newRcFragment();
        host.getSupportFragmentManager().beginTransaction().add(container.getId(), threads).commitNow();
        RecyclerView threadList = host.findViewById(R.id.threads_list);
        // The adapter can still be null right after the commit, so it is null-checked before
        // counting.
        SdkTestSupport.await(() -> threadList.getAdapter() != null && threadList.getAdapter().getItemCount() == 2);
        // Tapping a thread adds a Chat under the tag that chatOf looks up.
        row(threadList, 0).performClick();
        SdkTestSupport.await(() -> chatOf(host) != null && chatOf(host).getView() != null);
        // true means the chat handled back itself by returning to the list, after which its tag
        // disappears.
        assertTrue(chatOf(host).onBackPressed());
        SdkTestSupport.await(() -> chatOf(host) == null);
        assertTrue(threads.getView().findViewById(R.id.threads_list).isShown());

        // Threads mode, a chat the host keeps out of any container: no toolbar to fill.
        Chat headless = mitanix.newChatFragment();
        // Added with only a tag and no container id. The fragment still creates its view, so the
        // input exists even with no toolbar to fill.
        host.getSupportFragmentManager().beginTransaction().add(headless, "headless").commitNow();
        assertNotNull(headless.getView().findViewById(R.id.mitanix_message_field));
    }

    @Test
    public void historyShowsBubblesDatesLinksIsMarkedReadAndRefreshes() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = sdk(mListener);
        String user = mitanix.getUserIdentifier();
        // The message is sent with no screen open. The test waits for the server to hold it so it
        // is the oldest of the three rows.
        mitanix.sendMessage("hello there");
        SdkTestSupport.await(() -> server.messagesOf(user).size() == 1);
        server.postAgent("{\"userId\":\"" + user + "\",\"userName\":\"Bob\",\"text\":\"See https://example.org/help\"}");
        server.postAgent("{\"userId\":\"" + user + "\",\"sender\":\"system\",\"text\":\"Bob joined\"}");
        // Only the two agent-side posts count as unread; the user's own message does not.
        assertEquals(2, server.unreadCount(user));

        ChatActivity activity = open(mitanix).get();
        RecyclerView list = list(activity);
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        View userRow = row(list, 0);
        assertEquals("hello there", text(userRow));
        // The first row opens the day, so it shows a date header.
        assertEquals(View.VISIBLE, userRow.findViewById(R.id.date_container).getVisibility());
        // "Today" or the date: Robolectric's clock, which DateUtils.isToday reads, is not the stand-in's.
        assertFalse(((TextView) userRow.findViewById(R.id.date)).getText().toString().isEmpty());
        View agentRow = row(list, 1);
        assertEquals("Bob", ((TextView) agentRow.findViewById(R.id.agent_name)).getText().toString());
        assertFalse(((TextView) agentRow.findViewById(R.id.hour_text_view)).getText().toString().isEmpty());
        assertEquals(View.GONE, agentRow.findViewById(R.id.avatar_img_container).getVisibility()); // no avatar sent
        // Same day as the row above, so no header repeats.
        assertEquals(View.GONE, agentRow.findViewById(R.id.date_container).getVisibility());
        TextView agentText = agentRow.findViewById(R.id.text);
        // The link span may be applied after binding, so the test waits until exactly one
        // ClickableSpan covers the agent text.
        SdkTestSupport.await(() -> agentText.getText() instanceof Spanned
                && ((Spanned) agentText.getText()).getSpans(0, agentText.length(), ClickableSpan.class).length == 1);
        ((Spanned) agentText.getText()).getSpans(0, agentText.length(), ClickableSpan.class)[0].onClick(agentText);
        // The span's click started an intent whose data is the URL found in the text.
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Bob joined", text(row(list, 2)));
        // User, agent and system rows use different view types; only adjacent pairs are compared.
        assertTrue(list.getAdapter().getItemViewType(0) != list.getAdapter().getItemViewType(1));
        assertTrue(list.getAdapter().getItemViewType(1) != list.getAdapter().getItemViewType(2));

        // C3: the read mark reaches the stand-in.
        SdkTestSupport.await(() -> server.unreadCount(user) == 0);

        // Polling while visible brings a new message.
        int received = calls("receive");
        server.postAgentMessage(user, null, "anything else?", null);
        // The list only grows from 3 to 4 if the visible screen keeps polling the server.
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("anything else?", text(row(list, 3)));
        assertTrue(calls("receive") > received);
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPage() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = sdk(null);
        String user = mitanix.getUserIdentifier();
        // Three distinct seconds: the page boundary ("until" = oldest loaded date) then falls on "older".
        server.postAgentMessage(user, null, "oldest", null);
        nextSecond();
        server.postAgentMessage(user, null, "older", null);
        nextSecond();
        // These 19 share the current second. That makes 21 messages in total across three distinct
        // seconds.
        for (int i = 0; i < 19; i++) server.postAgentMessage(user, null, "message " + i, null);

        ChatActivity activity = open(mitanix).get();
        RecyclerView list = list(activity);
        // The first page holds 20 of the 21 messages: "older" at the top and "message 18" at the
        // bottom. "oldest" is left out.
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("message 18", text(row(list, 19)));
        // Reaching position 0 triggers the request for the older page.
        list.scrollToPosition(0);
        // 20 + 1 = 21: only "oldest" is prepended, and "older" is not added twice.
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("oldest", text(row(list, 0)));
    }

    /**
     * Spins in 20 ms sleeps until the wall-clock second changes, which takes at most about one
     * second. This way messages stamped at second precision get distinct times.
     */
    private static void nextSecond() throws InterruptedException {
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
    }

    @Test
    public void typingAndSendingShowsTheMessageAtOnceAndOnTheStandIn() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = sdk(mListener);
        String user = mitanix.getUserIdentifier();
        ActivityController<ChatActivity> controller = open(mitanix);
        ChatActivity activity = controller.get();
        // Opening the screen fires onOpen exactly once.
        assertEquals(1, calls("onOpen"));
        EditText field = activity.findViewById(R.id.mitanix_message_field);
        View send = activity.findViewById(R.id.mitanix_send_button);
        send.performClick(); // nothing typed: nothing sent
        assertEquals(0, calls("send"));
        field.setText("Hi, I need help");
        // The enabled state follows the field: on with text, off once it is emptied.
        assertTrue(send.isEnabled());
        field.setText("");
        assertFalse(send.isEnabled());
        field.setText("Hi, I need help");
        send.performClick();

        RecyclerView list = list(activity);
        // The row appears synchronously on click, before any server answer.
        assertEquals(1, list.getAdapter().getItemCount());
        // The field is cleared as soon as the message is queued.
        assertEquals("", field.getText().toString());
        assertEquals(1, calls("send"));
        assertEquals("Hi, I need help", text(row(list, 0)));
        SdkTestSupport.await(() -> server.messagesOf(user).size() == 1);
        assertEquals("Hi, I need help", new JSONObject(server.messagesOf(user).get(0)).getString("text"));
        // The echo marks it sent.
        SdkTestSupport.await(() -> row(list, 0).findViewById(R.id.mitanix_user_row_spinner).getVisibility() == View.GONE);

        // The full teardown fires onClose exactly once.
        controller.pause().stop().destroy();
        assertEquals(1, calls("onClose"));
    }

    @Test
    public void draftIsKeptOnPauseAndRestored() throws Exception {
        Mitanix mitanix = sdk(null);
        ActivityController<ChatActivity> first = open(mitanix);
        ((EditText) first.get().findViewById(R.id.mitanix_message_field)).setText("half a sentence");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // send button animation
        // The draft is saved while the first screen goes through pause and destroy.
        first.pause().stop().destroy();

        ActivityController<ChatActivity> second = open(mitanix);
        EditText field = second.get().findViewById(R.id.mitanix_message_field);
        assertEquals("half a sentence", field.getText().toString());
        // Sending the restored draft clears it, so the third screen starts empty.
        second.get().findViewById(R.id.mitanix_send_button).performClick();
        second.pause().stop().destroy();

        ChatActivity third = open(mitanix).get();
        assertEquals("", ((EditText) third.findViewById(R.id.mitanix_message_field)).getText().toString());
    }

    @Test
    public void failedMessageShowsErrorIconAndRetryResendsIt() throws Exception {
        StandInServer server = SdkTestSupport.server();
        Mitanix mitanix = sdk(null);
        String user = mitanix.getUserIdentifier();
        ChatActivity activity = open(mitanix).get();
        RecyclerView list = list(activity);
        // The test waits for registration so that turning the server off fails the send and not
        // the register.
        SdkTestSupport.await(() -> server.registrationOf(user) != null);
        server.setActive(false);
        send(activity, "lost words");
        SdkTestSupport.await(() -> row(list, 0).findViewById(R.id.mitanix_user_text_message_error_icon).getVisibility() == View.VISIBLE);
        // The failed message never reached the server.
        assertTrue(server.messagesOf(user).isEmpty());

        server.setActive(true);
        // Tapping the error icon opens a dialog; its positive button resends the message.
        row(list, 0).findViewById(R.id.mitanix_user_text_message_error_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rc_failed_send_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkTestSupport.await(() -> server.messagesOf(user).size() == 1);
        assertTrue(server.messagesOf(user).get(0).contains("lost words"));
        // The icon hides once the resend succeeds.
        SdkTestSupport.await(() -> row(list, 0).findViewById(R.id.mitanix_user_text_message_error_icon).getVisibility() == View.GONE);
    }

    @Test
    public void sendFailingAfterTheChatIsClosedEndsQuietly() throws Exception {
        Mitanix mitanix = sdk(null);
        ActivityController<ChatActivity> controller = open(mitanix);
        // Registration must finish first so that the only request the failing server answers is
        // the send.
        SdkTestSupport.await(() -> mitanix.mMitanixInternal.connection.getRegisterState() == MitanixConnection.REGISTERED);
        // A server error (not a missing connection) answers the send once the screen is gone.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler drains the request, then answers 500 with the two-byte body "{}".
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        failing.start();
        try {
            // These JVM properties route plain HTTP through the failing server as a proxy. The
            // empty http.nonProxyHosts overrides the default list that bypasses proxies for
            // localhost.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", "" + failing.getAddress().getPort());
            System.setProperty("http.nonProxyHosts", "");
            send(controller.get(), "late");
            // The screen is destroyed before the error comes back.
            controller.pause().stop().destroy();
            // Even with no screen, the SDK's data manager marks the message errored instead of
            // dropping it or failing.
            SdkTestSupport.await(() -> !mitanix.mMitanixInternal.dataManager.getMessagesList().isEmpty()
                    && mitanix.mMitanixInternal.dataManager.getMessagesList().get(0).isErrored);
        } finally {
            // The finally block stops the server and clears the properties, so later tests reach
            // the server directly.
            failing.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void welcomeTextFromRegisterShowsWhileTheConversationIsEmpty() throws Exception {
        StandInServer server = SdkTestSupport.server();
        // The registration answer carries this welcome text in its source info.
        server.setSourceInfo("{\"welcomeMessage\":\"Welcome! How can we help?\"}");
        Mitanix mitanix = sdk(null);
        ChatActivity activity = open(mitanix).get();
        RecyclerView list = list(activity);
        // An empty conversation shows the welcome text as its only row.
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Welcome! How can we help?", text(row(list, 0)));

        send(activity, "first words");
        // The count stays 1 after sending, because the user's message replaces the welcome row.
        SdkTestSupport.await(() -> list.getAdapter().getItemCount() == 1 && text(row(list, 0)).equals("first words"));
    }

    @Test
    public void keyboardOpeningClosesTheAttachmentSheet() throws Exception {
        Mitanix mitanix = sdk(null);
        ChatActivity activity = open(mitanix).get();
        View footer = activity.findViewById(R.id.footer);
        // The attachment button slides the footer sheet into place, at translation 0.
        activity.findViewById(R.id.mitanix_attachment_image_view).performClick();
        SdkTestSupport.await(() -> footer.getTranslationY() == 0);
        // A keyboard-open notice from the host moves the footer off its open position again.
        mitanix.notifyKeyboardOpen(true);
        SdkTestSupport.await(() -> footer.getTranslationY() != 0);
    }

    @Test
    public void hostAppearanceAndResourceOverridesAreApplied() throws Exception {
        Mitanix mitanix = sdk(null);
        // The listener edits the appearance fields before the screen applies them.
        mitanix.setOnActivitySetupAppearenceListener(customization -> {
            customization.navigationBarTitleColor = Color.YELLOW;
            customization.inputbarBackgroundColor = Color.CYAN;
        });
        Intent intent = startedBy(mitanix::openRcActivity);
        HostResourcesChatActivity activity = Robolectric.buildActivity(HostResourcesChatActivity.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The input bar color comes from the listener. The toolbar color and the title come from
        // the resource overrides in HostResourcesChatActivity.
        assertEquals(Color.CYAN, ((ColorDrawable) activity.findViewById(R.id.mitanix_chat_inputbar).getBackground()).getColor());
        assertEquals(activity.getColor(R.color.rc_customization_error_color), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(activity.getString(R.string.rc_today), activity.getSupportActionBar().getTitle().toString());
        TextView title = null;
        // The title is the toolbar's TextView child; the loop keeps the last one found.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof TextView) title = (TextView) toolbar.getChildAt(i);
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
    }

    @Test
    public void openWebViewShowsTheDialogOverTheChat() throws Exception {
        Mitanix mitanix = sdk(null);
        ChatActivity activity = open(mitanix).get();
        // The SDK shows the web view dialog over whichever chat screen is open.
        mitanix.openWebView(new URL("http://localhost/help"), Mitanix.RC_WEB_VIEW_SIZE.TALL_MODE);
        SdkTestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") != null);
        RcWebViewDialog dialog = (RcWebViewDialog) activity.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        SdkTestSupport.await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        // The WebView is the first child of the dialog's container.
        WebView web = (WebView) ((ViewGroup) dialog.getDialog().findViewById(R.id.webView_container)).getChildAt(0);
        assertEquals("http://localhost/help", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The chat screen with a host app's resource table: the overrides the SDK looks up by name
     * (J2), answered with resources of this package.
     */
    public static class HostResourcesChatActivity extends ChatActivity {
        /**
         * Built once and reused, so the override map in getIdentifier applies to every lookup.
         */
        private Resources mHostResources;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // super.getResources() can be null before the base context is attached. Until then the
            // base is returned and the wrapper is not built.
            if (mHostResources == null && base != null) {
                // Shares the real table's assets, metrics and configuration; only getIdentifier is
                // changed.
                mHostResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        // The key joins type and name. For example, a lookup of "color" with
                        // "mitanix_toolbar_background_color" gives
                        // "color/mitanix_toolbar_background_color" and answers
                        // rc_customization_error_color. Any other key falls through to the real
                        // lookup.
                        switch (defType + "/" + name) {
                            case "color/mitanix_toolbar_background_color": return R.color.rc_customization_error_color;
                            case "string/mitanix_toolbar_title": return R.string.rc_today;
                            default: return super.getIdentifier(name, defType, defPackage);
                        }
                    }
                };
            }
            return mHostResources != null ? mHostResources : base;
        }
    }
}
