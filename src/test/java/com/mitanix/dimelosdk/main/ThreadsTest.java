/*
 * Tests the SDK's threads mode end to end under Robolectric. Each test seeds mServer with threads
 * and agent messages for one user and starts ThreadsListActivity the way openRcActivity does. It
 * then waits for, and checks, the list rows, the chat fragment the screen opens and what the
 * server stored. The helpers lay the RecyclerViews out at fixed sizes so their rows are bound and
 * readable, and they read server messages back as thread:text strings. Every test sets mServer
 * first, because tearDown uses it; tearDown then closes the screen, drops pending answers and
 * resets the state that tests share.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitanix.dimelosdk.R;
import com.mitanix.standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A9, F1-F5: threads mode against the stand-in: the list, opening a thread, starting one, going
 * back, closed threads.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {

    /**
     * Set at the start of every test from SdkTestSupport.server(). Its data outlives a test, which
     * is why thread uuids pass through t().
     */
    private StandInServer mServer;
    /**
     * Set by openList. agent, say, t and stored all build on it, so openList must run before any
     * of them.
     */
    private String mUser;
    /**
     * The screen that tearDown closes. A test that closes it itself either starts a new one
     * through startList, which overwrites this field, or sets it to null so tearDown skips it.
     */
    private ActivityController<? extends ThreadsListActivity> mScreen;

    @After
    public void tearDown() throws Exception {
        // Null only when the test closed the screen and cleared the field itself.
        if (mScreen != null)
            mScreen.pause().stop().destroy();
        // Answers still on their way would reach the next test's main looper.
        Mitanix.getInstance().mMitanixInternal.connection.invalidateData();
        // Threads mode, the source info and the open-thread limit all outlive a single test. They
        // are reset here so that a test which changes them does not hand those values to the next
        // one.
        Mitanix.getInstance().setThreadsEnabled(false);
        mServer.setSourceInfo("{}");
        mServer.setMaxParallelOpenThreads(1);
        SdkTestSupport.reset();
    }

    /** Host set-up with threads on (A9). */
    private void openList() throws Exception {
        // The second argument is passed as null. The returned instance is the one
        // Mitanix.getInstance() gives later in the test.
        Mitanix mitanix = SdkTestSupport.connectedSdk(RuntimeEnvironment.getApplication(), null);
        mitanix.setThreadsEnabled(true);
        // Read after threads mode is enabled; every thread uuid in the test is prefixed with this
        // identifier.
        mUser = mitanix.getUserIdentifier();
    }

    /**
     * The list screen as openRcActivity starts it. Its window is attached before onResume: on a
     * device both happen before the main looper runs again, while setup() idles the looper (and so
     * may deliver the first /threads answer to a list not yet visible) in between.
     */
    private ThreadsListActivity startList() {
        // Uses the default screen class and the openRcActivity entry point.
        return startList(ThreadsListActivity.class, true);
    }

    /** The same with openRcActivityNoActionBar when actionBar is false, in the given screen class. */
    private ThreadsListActivity startList(Class<? extends ThreadsListActivity> screen, boolean actionBar) {
        // The plain host activity only serves as the caller. getNextStartedActivity then takes the
        // intent that openRcActivity started from it, and that intent builds the real screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (actionBar)
            Mitanix.getInstance().openRcActivity(host);
        else
            Mitanix.getInstance().openRcActivityNoActionBar(host);
        // visible() comes before resume(), so the window is attached first. The controller is kept
        // in mScreen so tearDown can close it.
        mScreen = Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity())
                .create().start().postCreate(null).visible().resume();
        return mScreen.get();
    }

    /** The stand-in keeps threads of all tests: their uuids are made unique per user. */
    private String t(String name) {
        // For example, user "u7" and name "t1" give "u7-t1", so two tests can both use "t1"
        // without sharing a thread on the server.
        return mUser + "-" + name;
    }

    private void agent(String thread, String json) {
        // json is spliced in as raw fields without braces or escaping. For example, agent("t1",
        // "\"agentName\":\"Bob\"") posts
        // {"userId":"<user>","threadUuid":"<user>-t1","agentName":"Bob"}, so values must not hold
        // quotes.
        mServer.postAgent("{\"userId\":\"" + mUser + "\",\"threadUuid\":\"" + t(thread) + "\"," + json + "}");
    }

    private void say(String thread, String text) {
        // Posts a plain text message from the agent. The last argument is null here, where other
        // tests pass a template or carousel JSON.
        mServer.postAgentMessage(mUser, t(thread), text, null);
    }

    private static View row(ThreadsListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.threads_list);
        // A RecyclerView binds no rows until it is measured and laid out. A fixed 1080 by 4000
        // pass makes the rows on screen available to findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Null when the position has no bound holder, for example before the first load or past
        // the laid-out height. Tests wait on that null before they click a row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row, int id) {
        Typeface typeface = ((TextView) row.findViewById(id)).getTypeface();
        // True only for exactly Typeface.BOLD. A null typeface or BOLD_ITALIC gives false.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static Typeface typeface(View row, int id) {
        return ((TextView) row.findViewById(id)).getTypeface();
    }

    private static int count(ThreadsListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.threads_list);
        // Zero while the adapter is not yet set, so a wait on a count can start before the first
        // load arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static Chat chat(ThreadsListActivity activity) {
        // Null whenever no chat is open, which is how the tests tell the list apart from an open
        // thread.
        return (Chat) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    /** Texts of the chat's message rows, oldest first. */
    private static List<String> shownTexts(ThreadsListActivity activity) {
        List<String> texts = new ArrayList<>();
        // With no chat or no chat view the list is empty. A wait such as size() == 2 simply keeps
        // failing until the chat appears.
        if (chat(activity) == null || chat(activity).getView() == null)
            return texts;
        RecyclerView list = chat(activity).getView().findViewById(R.id.message_list);
        // 8000 pixels tall so that every message of these short threads is laid out as a child.
        // Only children are read, not the whole adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            // Rows without a visible text view are left out, so the list holds only text bubbles.
            if (text != null && text.getVisibility() == View.VISIBLE)
                texts.add(text.getText().toString());
        }
        return texts;
    }

    private static void send(ThreadsListActivity activity, String text) {
        // Expects an open chat with its view; with none, the chat(activity) call throws.
        View view = chat(activity).getView();
        ((EditText) view.findViewById(R.id.mitanix_message_field)).setText(text);
        // Goes through the chat's own send button, so the message takes the same route as a user's
        // tap.
        view.findViewById(R.id.mitanix_send_button).performClick();
    }

    /** Threads and texts of what identity's messages the stand-in stored, as "thread:text". */
    private List<String> stored() {
        List<String> out = new ArrayList<>();
        // Holds every message the server keeps for this user, the agent's as well as the user's
        // own, in the order the server returns them.
        for (String m : mServer.messagesOf(mUser)) {
            try {
                JSONObject o = new JSONObject(m);
                // optString gives "" for a message without text, which then reads as "uuid:".
                out.add(o.getString("threadUuid") + ":" + o.optString("text"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    private static TextView findText(View view, String text) {
        // Depth-first search that returns the first view whose whole text equals the given one. A
        // partial match does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** What a released pull does: the layout's refresh listener is called. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reads the layout's private listener by reflection and throws if the field is not there.
        // Calling onRefresh directly leaves the layout's own refreshing state untouched, so the
        // isRefreshing checks that follow see only what the listener did.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void listShowsThreadsAndCompanyMessageAndReloadsOnPull() throws Exception {
        mServer = SdkTestSupport.server();
        // Source info with both company message fields. It is read at registration, so it has to
        // be set before openList.
        mServer.setSourceInfo("{\"companyMessageTitle\":\"Acme\",\"companyMessageSubtitle\":\"We answer fast\"}");
        openList();
        agent("t1", "\"agentName\":\"Bob\"");
        agent("t2", "\"agentName\":\"\"");
        // Three threads, the last of them closed. The list below also has a company message row at
        // the top, so four rows are expected.
        agent("t3", "\"agentName\":\"Ann\",\"closeThread\":true");
        ThreadsListActivity activity = startList();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment")
                instanceof ThreadsListFragment);
        // Four rows: the company message, then t3, t2 and t1 with the most recently posted first.
        // In this test t3 is row 1 and t2 is row 2.
        SdkTestSupport.await(() -> count(activity) == 4);
        View company = row(activity, 0);
        assertEquals("Acme", text(company, R.id.company_message_title));
        assertEquals("We answer fast", text(company, R.id.company_message_subtitle));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.close).getVisibility());
        assertEquals("Ann", text(row(activity, 1), R.id.user_name));
        // t2 has an empty agentName, so its row shows the waiting-for-agent string instead of a
        // name.
        assertEquals(activity.getString(R.string.rc_waiting_for_agent), text(row(activity, 2), R.id.user_name));
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.badge).getVisibility());

        // The agent writes in t1; a pull on the list brings it up with its unread badge, in bold.
        say("t1", "Hello from Bob");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        // True straight after the call, so the screen's listener started the refresh itself.
        assertTrue(swipe.isRefreshing());
        SdkTestSupport.await(() -> !swipe.isRefreshing());
        // Bob's new message moves t1 above t3 and t2, into row 1 just under the company row.
        View bob = row(activity, 1);
        assertEquals("Bob", text(bob, R.id.user_name));
        assertEquals("Hello from Bob", text(bob, R.id.text));
        // Exactly one unread message, "Hello from Bob", gives badge "1". Bold name and text mark
        // the row as unread.
        assertEquals("1", text(bob, R.id.badge));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.badge).getVisibility());
        assertTrue(bold(bob, R.id.user_name) && bold(bob, R.id.text));
        assertTrue(text(bob, R.id.date).length() > 0);
    }

    @Test
    public void firstLoadOpensTheUnreadThreadThenATapOpensAnother() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        agent("t1", "\"agentName\":\"Bob\"");
        // t1 gets one message and t2 gets two; all three are unread when the list opens.
        say("t1", "B1");
        agent("t2", "\"agentName\":\"Ann\"");
        say("t2", "A1");
        say("t2", "A2");
        ThreadsListActivity activity = startList();
        // Both have unread messages: the first row (t2, the latest) opens by itself.
        SdkTestSupport.await(() -> shownTexts(activity).size() == 2);
        // Only t2's two messages show, so only the latest thread opened and t1's B1 is not mixed
        // in.
        assertEquals(Arrays.asList("A1", "A2"), shownTexts(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rc_custom_toolbar).getVisibility());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        TextView badge = activity.findViewById(R.id.backBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // t1 still holds its one unread message, B1, while t2 is open.
        assertEquals("1", badge.getText().toString());
        send(activity, "to Ann");
        SdkTestSupport.await(() -> stored().contains(t("t2") + ":to Ann"));

        // Back to the list, then a tap on t1 opens its chat alone.
        activity.onBackPressed();
        // Waits for the chat to close and for the list rows to be bound again before the click.
        SdkTestSupport.await(() -> chat(activity) == null && row(activity, 1) != null);
        row(activity, 1).performClick();
        SdkTestSupport.await(() -> shownTexts(activity).contains("B1"));
        assertEquals(Arrays.asList("B1"), shownTexts(activity));
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        // The SDK's current thread switches to the tapped one, which is why the message below is
        // stored under t1.
        assertEquals(t("t1"), Mitanix.getInstance().getThreadUuid());
        send(activity, "to Bob");
        SdkTestSupport.await(() -> stored().contains(t("t1") + ":to Bob"));
        // 5 = B1 + A1 + A2 from the agent, plus "to Ann" and "to Bob". Nothing else was sent.
        assertEquals(5, stored().size());
    }

    @Test
    public void createButtonStartsAThreadOnFirstMessageAndHidesAtTheLimit() throws Exception {
        mServer = SdkTestSupport.server();
        // Allows three open threads, so two seeded threads plus one new thread reach the limit.
        mServer.setMaxParallelOpenThreads(3);
        openList();
        agent("t1", "\"agentName\":\"Bob\"");
        agent("t2", "\"agentName\":\"Ann\"");
        ThreadsListActivity activity = startList();
        View create = activity.findViewById(R.id.create_thread_button);
        SdkTestSupport.await(() -> count(activity) == 2 && create.getVisibility() == View.VISIBLE);

        create.performClick();
        SdkTestSupport.await(() -> chat(activity) != null && chat(activity).getView() != null);
        String uuid = Mitanix.getInstance().getThreadUuid();
        assertTrue(!uuid.equals(t("t1")) && !uuid.equals(t("t2")));
        // Still two rows: the new thread has no message on the server yet, so it does not show in
        // the list.
        assertEquals(2, count(activity));
        send(activity, "new topic");
        SdkTestSupport.await(() -> stored().contains(uuid + ":new topic"));

        // Back on the list the new thread is the third open one: the limit hides the button.
        activity.onBackPressed();
        SdkTestSupport.await(() -> chat(activity) == null && count(activity) == 3);
        // The row text is the sent text with a prefix in front of it; the back-bar test checks
        // that prefix as rc_you.
        assertTrue(text(row(activity, 0), R.id.text).endsWith(" new topic"));
        SdkTestSupport.await(() -> create.getVisibility() == View.GONE);
    }

    @Test
    public void backBarReturnsToTheListWithTheRowUpdated() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        agent("t2", "\"agentName\":\"Ann\"");
        // t1 is posted after t2 and gets a message, so t1 is the one that opens by itself.
        agent("t1", "\"agentName\":\"Bob\"");
        say("t1", "Hi");
        ThreadsListActivity activity = startList();
        SdkTestSupport.await(() -> shownTexts(activity).contains("Hi"));
        send(activity, "thanks");
        // The server must also have no unread messages left, otherwise the row's badge checked
        // below could still show.
        SdkTestSupport.await(() -> stored().contains(t("t1") + ":thanks") && shownTexts(activity).size() == 2
                && mServer.unreadCount(mUser) == 0);

        activity.findViewById(R.id.back_view).performClick();
        SdkTestSupport.await(() -> chat(activity) == null);
        assertEquals(View.GONE, activity.findViewById(R.id.rc_custom_toolbar).getVisibility());
        View bob = row(activity, 0);
        assertEquals("Bob", text(bob, R.id.user_name));
        // The row's last message is the user's own reply, prefixed with the rc_you string and a
        // space.
        assertEquals(activity.getString(R.string.rc_you) + " thanks", text(bob, R.id.text));
        assertEquals(View.GONE, bob.findViewById(R.id.badge).getVisibility());
        assertEquals(2, count(activity));
    }

    @Test
    public void closedThreadHidesTheTextBarAndBlocksReplies() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        agent("t2", "\"agentName\":\"Ann\",\"closeThread\":true");
        agent("t1", "\"agentName\":\"Bob\"");
        // t1 is the latest thread and the only open one. It carries a template with one reply
        // button, "Yes".
        mServer.postAgentMessage(mUser, t("t1"), "Happy?", "{\"type\":\"template\",\"title\":\"Survey\","
                + "\"items\":[{\"title\":\"Yes\",\"type\":\"reply\",\"uuid\":\"i1\"}]}");
        ThreadsListActivity activity = startList();
        SdkTestSupport.await(() -> chat(activity) != null && chat(activity).getView() != null
                && findText(chat(activity).getView(), "Yes") != null);
        View bar = chat(activity).getView().findViewById(R.id.mitanix_chat_inputbar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The agent closes the thread: the next fetch hides the bar, the reply button sends nothing.
        agent("t1", "\"closeThread\":true");
        // The bar hides only once the chat fetches the thread again and sees it closed.
        SdkTestSupport.await(() -> bar.getVisibility() == View.GONE);
        findText(chat(activity).getView(), "Yes").performClick();
        // The looper is idled, then the test sleeps, then idles again. This gives any send started
        // by the tap time to reach the server and its answer time to come back before stored() is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the agent's own message is stored, so the reply tap sent nothing.
        assertEquals(Arrays.asList(t("t1") + ":Happy?"), stored());

        // A closed row opens without the bar.
        activity.onBackPressed();
        SdkTestSupport.await(() -> chat(activity) == null && count(activity) == 2);
        // Row 1 is t2, closed since it was seeded; t1 sits above it.
        row(activity, 1).performClick();
        SdkTestSupport.await(() -> chat(activity) != null && chat(activity).getView() != null);
        assertEquals(View.GONE, chat(activity).getView().findViewById(R.id.mitanix_chat_inputbar).getVisibility());
    }

    @Test
    public void firstLoadWithoutThreadsOpensANewOneElseTheOnlyOpenOne() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        ThreadsListActivity first = startList();
        // With no threads at all, a chat opens on a fresh uuid while the list stays empty.
        SdkTestSupport.await(() -> chat(first) != null && chat(first).getView() != null);
        String uuid = Mitanix.getInstance().getThreadUuid();
        assertEquals(0, count(first));
        send(first, "first");
        SdkTestSupport.await(() -> stored().contains(uuid + ":first"));

        // A closed thread beside it: the only open one opens by itself on a new screen.
        agent("t2", "\"agentName\":\"Ann\",\"closeThread\":true");
        // Closes the first screen before a second startList replaces mScreen.
        mScreen.pause().stop().destroy();
        ThreadsListActivity second = startList();
        SdkTestSupport.await(() -> shownTexts(second).contains("first"));
        assertEquals(uuid, Mitanix.getInstance().getThreadUuid());
        // The thread has no agent yet, so the toolbar title shows the waiting-for-agent string.
        assertEquals(second.getString(R.string.rc_waiting_for_agent),
                ((TextView) second.findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void rowRulesAndOfflinePull() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        agent("t1", "\"agentName\":\"Bob\",\"closeThread\":true");
        // The literal string "null" as agent name is shown like a missing name, on row 1 below.
        agent("t2", "\"agentName\":\"null\"");
        agent("t3", "\"agentName\":\"Ann\"");
        // The host's fonts, and a lock image id that did not resolve (0): the built-in lock shows.
        Mitanix.getInstance().setOnActivitySetupAppearenceListener(c -> {
            c.threadsListAgentNameFont = Typeface.MONOSPACE;
            c.threadsListMessageFont = Typeface.SERIF;
            c.lockedThreadImage = 0;
        });
        ThreadsListActivity activity = startList();
        SdkTestSupport.await(() -> count(activity) == 3);
        // Rows read t3, t2, t1 with the latest posted first: Ann, waiting, and the closed Bob.
        assertEquals(activity.getString(R.string.rc_waiting_for_agent), text(row(activity, 1), R.id.user_name));
        assertFalse(bold(row(activity, 0), R.id.user_name));
        assertSame(Typeface.MONOSPACE, typeface(row(activity, 0), R.id.user_name));
        assertEquals("Bob", text(row(activity, 2), R.id.user_name));
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.close).getVisibility());
        assertNotNull(((ImageView) row(activity, 2).findViewById(R.id.close)).getDrawable());

        // 150 unread in the closed thread: badge capped at 99+, no lock while unread.
        for (int i = 0; i < 150; i++)
            say("t1", "m" + i);
        // 150 unread messages are more than 99, so the badge reads "99+". The new messages also
        // move t1 to row 0.
        SdkTestSupport.await(() -> text(row(activity, 0), R.id.user_name).equals("Bob")
                && text(row(activity, 0), R.id.badge).equals("99+"));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.close).getVisibility());
        assertEquals("m149", text(row(activity, 0), R.id.text));
        // assertSame holds only if Typeface.create returns the very same object for the same
        // family and style. The host's fonts are kept and only made bold.
        assertSame(Typeface.create(Typeface.SERIF, Typeface.BOLD), typeface(row(activity, 0), R.id.text));
        assertSame(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD), typeface(row(activity, 0), R.id.user_name));
        // No chat opened, either at the first load (no open thread had unread messages) or when
        // the unread messages arrived later.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof Chat).count());

        // Offline, a pull stops at once.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Set to true first, so the assertFalse below shows the listener stopped the refresh
        // rather than that one never began.
        swipe.setRefreshing(true);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void companyMessageKeepsItsBoldTitleAndShowsASubtitleThatComesLater() throws Exception {
        mServer = SdkTestSupport.server();
        mServer.setSourceInfo("{\"companyMessageTitle\":\"Acme\"}");
        openList();
        agent("t1", "\"agentName\":\"Bob\"");
        agent("t2", "\"agentName\":\"Ann\"");
        ThreadsListActivity activity = startList();
        SdkTestSupport.await(() -> count(activity) == 3);
        assertEquals("Acme", text(row(activity, 0), R.id.company_message_title));
        assertTrue(bold(row(activity, 0), R.id.company_message_title));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.company_message_subtitle).getVisibility());

        // The next registration brings a new company message with a subtitle; a pull shows it.
        mServer.setSourceInfo("{\"companyMessageTitle\":\"Acme Inc\",\"companyMessageSubtitle\":\"We answer fast\"}");
        // Changing the user name leads to the next registration, which picks up the new source
        // info.
        Mitanix.getInstance().setUserName("Jane");
        // The pull must come after the SDK holds the new subtitle, or it would rebuild the row
        // from the old data.
        SdkTestSupport.await(() -> Mitanix.getInstance().mMitanixInternal.dataManager.getSourceInfo()
                .getCompanyMessage().companyMessageSubtitle != null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        SdkTestSupport.await(() -> !swipe.isRefreshing());
        View company = row(activity, 0);
        assertEquals("Acme Inc", text(company, R.id.company_message_title));
        assertEquals(View.VISIBLE, company.findViewById(R.id.company_message_subtitle).getVisibility());
        assertEquals("We answer fast", text(company, R.id.company_message_subtitle));
    }

    @Test
    public void aLoadFailingAfterTheListClosedIsDropped() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        agent("t1", "\"agentName\":\"Bob\"");
        agent("t2", "\"agentName\":\"Ann\"");
        ThreadsListActivity activity = startList();
        SdkTestSupport.await(() -> count(activity) == 2);

        // The server can no longer be reached: the pull's error comes back after the screen closed.
        Mitanix.RC_DEFAULT_PROTOCOL = "https";
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        // The screen is destroyed while the pull's request is still in flight, and mScreen is
        // cleared so tearDown does not close it again.
        mScreen.pause().stop().destroy();
        mScreen = null;
        // The test makes no check beyond this wait. The late failure must stop the refresh without
        // being shown on the closed screen.
        SdkTestSupport.await(() -> !swipe.isRefreshing());
    }

    @Test
    public void withoutActionBarANewThreadOpensAndBackReturnsToTheList() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        // No thread yet: a new one opens, in a host app that hides the action bar title.
        ThreadsListActivity first = startList(NoTitleThreadsListActivity.class, false);
        SdkTestSupport.await(() -> chat(first) != null && chat(first).getView() != null);
        // Opened through openRcActivityNoActionBar, the screen has no support action bar.
        assertNull(first.getSupportActionBar());
        mScreen.pause().stop().destroy();

        agent("t1", "\"agentName\":\"Bob\"");
        say("t1", "Hi");
        // A new screen opened without the action bar, this time with one thread that holds an
        // unread message.
        ThreadsListActivity second = startList(ThreadsListActivity.class, false);
        SdkTestSupport.await(() -> shownTexts(second).contains("Hi"));
        second.onBackPressed();
        // Back leaves the chat for the list. The list shows only t1, because the thread opened on
        // the first screen never got a message.
        SdkTestSupport.await(() -> chat(second) == null && count(second) == 1);
    }

    @Test
    public void carouselInAThreadTakesTheWidthItIsGiven() throws Exception {
        mServer = SdkTestSupport.server();
        openList();
        agent("t1", "\"agentName\":\"Bob\"");
        mServer.postAgentMessage(mUser, t("t1"), null, "{\"type\":\"carousel\",\"items\":[" + card("A") + ","
                + card("B") + "," + card("C") + "]}");
        ThreadsListActivity activity = startList();
        SdkTestSupport.await(() -> chat(activity) != null && chat(activity).getView() != null
                && findText(chat(activity).getView(), "Card A") != null);
        RecyclerView cards = chat(activity).getView().findViewById(R.id.horizontal_recycler_view);
        // Measured with an exact width of 1000 and no limit on height.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Comparing the width with its state bits to 1000 also proves that no too-small flag was
        // set.
        assertEquals(1000, cards.getMeasuredWidthAndState());
    }

    private static String card(String name) {
        // For example, card("A") gives a card titled "Card A" with one reply button "Pick A" whose
        // uuid is "pA".
        return "{\"title\":\"Card " + name + "\",\"items\":[{\"title\":\"Pick " + name
                + "\",\"type\":\"reply\",\"uuid\":\"p" + name + "\"}]}";
    }

    /** The threads screen of a host app whose bool mitanix_toolbar_display_title is false. */
    public static class NoTitleThreadsListActivity extends ThreadsListActivity {
        /**
         * Built on the first getResources call that has a base to wrap. While super.getResources()
         * returns null, null is returned and the next call tries again.
         */
        private Resources mHostResources;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (mHostResources == null && base != null) {
                // Shares the screen's resource tables and class loader; only the host's bool is added.
                mHostResources = new Resources(base.getClassLoader()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        // A lookup of the bool mitanix_toolbar_display_title by name resolves to
                        // the library's abc_action_bar_embed_tabs id, which the screen's resources
                        // already contain.
                        return (defType + "/" + name).equals("bool/mitanix_toolbar_display_title") ? R.bool.abc_action_bar_embed_tabs
                                : super.getIdentifier(name, defType, defPackage);
                    }

                    @Override
                    public boolean getBoolean(int id) {
                        // Reads false for that id and passes every other id on. Any read of
                        // abc_action_bar_embed_tabs through these resources also gives false.
                        return id != R.bool.abc_action_bar_embed_tabs && super.getBoolean(id);
                    }
                };
                // Shares the base's implementation, so all values except the one bool come from
                // the screen's own resources.
                mHostResources.setImpl(base.getImpl());
            }
            return mHostResources != null ? mHostResources : base;
        }
    }
}
