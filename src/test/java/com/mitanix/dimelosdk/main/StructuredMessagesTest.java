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
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXItem;
import com.mitanix.dimelosdk.utilities.DMXSnappyRecyclerView.DMXGravitySnapHelper;
import com.mitanix.dimelosdk.utilities.DeepLinksTextView;
import com.mitanix.standin.StandInServer;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * E1-E6: structured messages posted by the agent through the stand-in, shown and used in the chat screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StructuredMessagesTest {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private static final String SELECT = "{\"type\":\"select\",\"disable_text_input\":true,\"items\":["
            + "{\"title\":\"Yes\",\"uuid\":\"i1\",\"type\":\"reply\"},{\"title\":\"No\",\"uuid\":\"i2\",\"type\":\"reply\"}]}";

    private StandInServer mServer;
    private String mUser;

    @After
    public void tearDown() throws Exception {
        if (Mitanix.isInstantiated()) {
            Mitanix.getInstance().setThreadsEnabled(false);
        }
        SdkTestSupport.server().setSourceInfo("{}");
        SdkTestSupport.reset();
    }

    @Test
    public void quickRepliesAreChipsUntilOneIsTapped() throws Exception {
        connect(null);
        String agentUuid = new JSONObject(mServer.postAgentMessage(mUser, null, "Pick one", SELECT)).getString("uuid");
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> find(root, DMXCollectionPicker.class) != null && withText(root, "Yes") != null);
        assertEquals(View.GONE, root.findViewById(R.id.mitanix_chat_inputbar).getVisibility());

        click(withText(root, "Yes"));
        SdkTestSupport.await(() -> mServer.messagesOf(mUser).size() == 2);
        JSONObject reply = new JSONObject(mServer.messagesOf(mUser).get(1));
        assertEquals("Yes", reply.getString("text"));
        assertEquals("i1", reply.getString("structured_reply_uuid"));
        assertEquals(agentUuid, reply.getString("in_reply_to_uuid"));
        SdkTestSupport.await(() -> withText(root, "No") == null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mitanix_chat_inputbar).getVisibility());
    }

    @Test
    public void templateCardShowsItsPartsAndOpensOrReplies() throws Exception {
        List<String> delegated = new ArrayList<>();
        connect(new Mitanix.MitanixListener() {
            @Override
            public boolean rcShouldDelegateUrlOpening(URI url) {
                delegated.add(url.toString());
                return url.getPath().startsWith("/host");
            }
        });
        String agentUuid = new JSONObject(mServer.postAgent("{\"userId\":\"" + mUser + "\",\"structured_content\":"
                + "{\"type\":\"template\",\"title\":\"Shoes\",\"subtitle\":\"Red ones\",\"url\":\"https://shop.example.org/shoes\","
                + "\"target\":\"browser\",\"attachment_uuid\":\"img1\",\"items\":[{\"title\":\"Buy\",\"type\":\"reply\",\"uuid\":\"b1\"},"
                + "{\"title\":\"More\",\"type\":\"url\",\"url\":\"https://shop.example.org/host/more\",\"target\":\"browser\"}]},"
                + "\"structured_attachments\":[{\"uuid\":\"img1\",\"contentType\":\"image/png\",\"data\":\"" + PNG + "\"}]}")).getString("uuid");
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> withText(root, "Shoes") != null);
        assertNotNull(withText(root, "Red ones"));
        assertNotNull(withText(root, "shop.example.org"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_view_container).getVisibility());

        click(withText(root, "Buy"));
        SdkTestSupport.await(() -> mServer.messagesOf(mUser).size() == 2);
        JSONObject reply = new JSONObject(mServer.messagesOf(mUser).get(1));
        assertEquals("Buy", reply.getString("text"));
        assertEquals("b1", reply.getString("structured_reply_uuid"));
        assertEquals(agentUuid, reply.getString("in_reply_to_uuid"));

        ShadowActivity activity = shadowOf(chat.getActivity());
        while (activity.getNextStartedActivity() != null) ;
        click(withText(root, "More"));
        assertTrue(delegated.contains("https://shop.example.org/host/more"));
        assertNull(activity.getNextStartedActivity());

        click(root.findViewById(R.id.header_container));
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example.org/shoes", view.getDataString());
    }

    @Test
    public void carouselCardsSnapAndReply() throws Exception {
        connect(null);
        mServer.postAgent("{\"userId\":\"" + mUser + "\",\"structured_content\":{\"type\":\"carousel\",\"items\":["
                + card("A") + "," + card("B") + "," + card("C") + "]},\"structured_attachments\":["
                + image("A") + "," + image("B") + "," + image("C") + "]}");
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> withText(root, "Card A") != null);
        RecyclerView cards = root.findViewById(R.id.horizontal_recycler_view);
        assertEquals(3, cards.getAdapter().getItemCount());
        assertTrue(cards.getOnFlingListener() instanceof DMXGravitySnapHelper);

        View second = cards.getLayoutManager().findViewByPosition(1);
        cards.smoothScrollBy(second.getLeft() - cards.getPaddingLeft() - 20, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(cards.getPaddingLeft(), cards.getLayoutManager().getDecoratedLeft(second)
                - ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).leftMargin);

        click(withText(root, "Pick B"));
        SdkTestSupport.await(() -> mServer.messagesOf(mUser).size() == 2);
        assertEquals("pB", new JSONObject(mServer.messagesOf(mUser).get(1)).getString("structured_reply_uuid"));
    }

    @Test
    public void carouselWhoseFirstCardHasNoImageShowsTheLaterCardsImage() throws Exception {
        connect(null);
        mServer.postAgent("{\"userId\":\"" + mUser + "\",\"structured_content\":{\"type\":\"carousel\",\"items\":["
                + card("A") + "," + card("B") + "]},\"structured_attachments\":[" + image("B") + "]}");
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> withText(root, "Card B") != null);
        RecyclerView cards = root.findViewById(R.id.horizontal_recycler_view);
        assertEquals(View.GONE, cards.getLayoutManager().findViewByPosition(0).findViewById(R.id.image_view_container).getVisibility());
        assertEquals(View.VISIBLE, cards.getLayoutManager().findViewByPosition(1).findViewById(R.id.image_view_container).getVisibility());
    }

    @Test
    public void quickRepliesPickerWithoutSettersDrawsTheDefaultStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DMXCollectionPicker picker = new DMXCollectionPicker(activity);
        activity.setContentView(picker);
        List<DMXItem> items = new ArrayList<>();
        items.add(new DMXItem("i1", "Yes"));
        picker.setItems(items);
        shadowOf(Looper.getMainLooper()).idle();
        TextView chip = withText(picker, "Yes");
        Resources res = activity.getResources();
        assertEquals(res.getColor(R.color.rc_quick_replies_text_color, null), chip.getCurrentTextColor());
        assertEquals(res.getDimensionPixelSize(R.dimen.rc_quick_replies_text_size), (int) chip.getTextSize());
        assertEquals(res.getDimensionPixelSize(R.dimen.rc_quick_replies_item_left_padding), chip.getPaddingLeft());
        View chipLayout = (View) chip.getParent();
        assertEquals(res.getDimensionPixelSize(R.dimen.rc_quick_replies_vertical_spacing) / 2,
                ((ViewGroup.MarginLayoutParams) chipLayout.getLayoutParams()).topMargin);
        assertEquals(res.getColor(R.color.rc_quick_Replies_background_color, null),
                ((GradientDrawable) chipLayout.getBackground().getCurrent()).getColor().getDefaultColor());
    }

    @Test
    public void deepLinksOfEarlierTextAreNotAppliedToLaterText() {
        DeepLinksTextView links = new DeepLinksTextView();
        TextView first = new TextView(RuntimeEnvironment.getApplication());
        first.setText("open myapp://orders/42 now");
        links.gatherLinksForTextViewAsync(first);
        SdkTestSupport.await(() -> first.getText() instanceof Spanned);
        TextView second = new TextView(RuntimeEnvironment.getApplication());
        second.setText("ab://cd");
        links.gatherLinksForTextViewAsync(second);
        SdkTestSupport.await(() -> second.getText() instanceof Spanned);
        Spanned text = (Spanned) second.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
    }

    @Test
    public void webViewDialogStaysOpenOnRotationAndComesBackAfterProcessDeath() {
        Mitanix.setup(RuntimeEnvironment.getApplication()); // a host's chat views may still be laid out
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        RcFragment.Customization customization = new RcFragment.Customization(null);
        customization.init(controller.get(), controller.get().getResources());
        int[] cancels = {0};
        RcWebViewDialog dialog = new RcWebViewDialog();
        Bundle arguments = new Bundle();
        arguments.putString("url", "https://example.org/page");
        arguments.putInt("contentViewHeight", 300);
        dialog.setArguments(arguments);
        dialog.showDialog(customization, controller.get().getSupportFragmentManager(), false, "tall",
                "https://example.org/page", () -> cancels[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = webView(dialog);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cancels[0]);
        assertTrue(dialog.getDialog().isShowing());
        Context context = webView(dialog).getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(controller.get(), context);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        AppCompatActivity restored = Robolectric.buildActivity(AppCompatActivity.class).setup(saved).get();
        RcWebViewDialog again = (RcWebViewDialog) restored.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        assertEquals("https://example.org/page", shadowOf(webView(again)).getLastLoadedUrl());
        click(again.getDialog().findViewById(R.id.close_view));
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog"));

        controller.pause().stop().destroy();
        assertEquals(1, cancels[0]);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void webViewDialogSizesTitleHistoryBridgeAndReload() throws Exception {
        connect(new Mitanix.MitanixListener() {
        });
        mServer.postAgentMessage(mUser, null, null, "{\"type\":\"template\",\"title\":\"Links\",\"items\":["
                + urlButton("Full", "webview", "full") + "," + urlButton("Tall", "current", "tall") + ","
                + urlButton("Compact", "webview", "compact") + "]}");
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> withText(root, "Links") != null);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(withText(root, "Tall"));
        RcWebViewDialog tall = dialog(chat);
        WebView web = webView(tall);
        assertTrue(tall.isCancelable());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, tall.getDialog().findViewById(R.id.progress_spinner).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/Tall", shadowOf(web).getLastLoadedUrl());
        int tallHeight = tall.getDialog().getWindow().getAttributes().height;
        click(tall.getDialog().findViewById(R.id.close_view));
        assertNull(dialog(chat));

        click(withText(root, "Compact"));
        RcWebViewDialog compact = dialog(chat);
        int compactHeight = compact.getDialog().getWindow().getAttributes().height;
        invokeBridge(webView(compact), "close");
        assertNull(dialog(chat));

        click(withText(root, "Full"));
        RcWebViewDialog full = dialog(chat);
        int fullHeight = full.getDialog().getWindow().getAttributes().height;
        assertEquals((int) (fullHeight * 0.75), tallHeight);
        assertEquals((int) (fullHeight * 0.5), compactHeight);
        assertFalse(full.isCancelable());
        web = webView(full);
        TextView title = full.getDialog().findViewById(R.id.title_text_view);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page one");
        assertEquals("Page one", title.getText().toString());
        invokeBridge(web, "setTitle", "Survey");
        assertEquals("Survey", title.getText().toString());

        View back = full.getDialog().findViewById(R.id.back);
        View forward = full.getDialog().findViewById(R.id.forward);
        assertFalse(back.isEnabled());
        shadowOf(web).pushEntryToHistory("https://example.org/Full");
        shadowOf(web).pushEntryToHistory("https://example.org/next");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(back.isEnabled());
        click(back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(forward.isEnabled());
        click(forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void richLinkArrivingWithAutoOpenOpensTheWebView() throws Exception {
        connect(null);
        mServer.postAgentMessage(mUser, null, null, richLink("Survey one"));
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> withText(root, "Survey one") != null);
        assertNull(dialog(chat));

        mServer.postAgentMessage(mUser, null, null, richLink("Survey two"));
        SdkTestSupport.await(() -> dialog(chat) != null);
        RcWebViewDialog dialog = dialog(chat);
        assertEquals("https://example.org/Survey%20two", shadowOf(webView(dialog)).getLastLoadedUrl());
        click(dialog.getDialog().findViewById(R.id.close_view));
        chat.openSurveyRichLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(chat));
    }

    @Test
    public void videoCallRequestIsSentAndShownAsStatus() throws Exception {
        SdkTestSupport.server().setSourceInfo("{\"enableEmbeddedVideo\":true}");
        connect(null);
        Chat chat = openChat();
        View root = chat.getView();
        View button = root.findViewById(R.id.send_video_call_request_button);
        SdkTestSupport.await(() -> button.getVisibility() == View.VISIBLE);

        click(button);
        SdkTestSupport.await(() -> mServer.messagesOf(mUser).size() == 1);
        JSONObject sent = new JSONObject(mServer.messagesOf(mUser).get(0));
        assertEquals("embedded_video.customer_content.body", sent.getString("text"));
        assertTrue(sent.getBoolean("text_as_i18n_key"));
        assertEquals("video_call_select", sent.getJSONObject("structured_content").getString("type"));
        String status = RuntimeEnvironment.getApplication().getString(R.string.rc_video_call_requested_status_message);
        SdkTestSupport.await(() -> withText(root, status) != null);

        ((TextView) root.findViewById(R.id.mitanix_message_field)).setText("typing");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(button.isEnabled());
    }

    @Test
    public void closedThreadHidesInputAndChipsAndBlocksReplies() throws Exception {
        connect(null);
        mServer.postAgentMessage(mUser, "t-" + mUser, "Pick one", SELECT.replace("true", "false"));
        mServer.postAgent("{\"userId\":\"" + mUser + "\",\"threadUuid\":\"t-" + mUser + "\",\"closeThread\":true}");
        Mitanix.getInstance().setThreadsEnabled(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Mitanix.getInstance().openRcActivity(host);
        ThreadsListActivity threads = Robolectric.buildActivity(ThreadsListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView list = threads.findViewById(R.id.threads_list);
        SdkTestSupport.await(() -> chatIn(threads) != null || list.getChildCount() > 0);
        if (chatIn(threads) == null) {
            click(list.getChildAt(0));
        }
        SdkTestSupport.await(() -> chatIn(threads) != null);
        View root = chatIn(threads).getView();
        SdkTestSupport.await(() -> withText(root, "Pick one") != null && withText(root, "Yes") == null);
        assertEquals(View.GONE, root.findViewById(R.id.mitanix_chat_inputbar).getVisibility());

        mServer.postAgentMessage(mUser, "t-" + mUser, null, "{\"type\":\"template\",\"title\":\"Shoes\",\"items\":["
                + "{\"title\":\"Buy\",\"type\":\"reply\",\"uuid\":\"b1\"}]}");
        SdkTestSupport.await(() -> withText(root, "Buy") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        click(withText(root, "Buy"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, mServer.messagesOf(mUser).size());
    }

    @Test
    public void oneClickAtATime() throws Exception {
        connect(new Mitanix.MitanixListener() {
        });
        mServer.postAgentMessage(mUser, null, null, "{\"type\":\"template\",\"title\":\"Shoes\",\"url\":\"https://example.org/shoes\","
                + "\"target\":\"webview\",\"items\":[{\"title\":\"Buy\",\"type\":\"reply\",\"uuid\":\"b1\"}]}");
        mServer.postAgentMessage(mUser, null, "Pick one", SELECT);
        Chat chat = openChat();
        View root = chat.getView();
        SdkTestSupport.await(() -> withText(root, "Yes") != null && withText(root, "Shoes") != null);

        click(withText(root, "Buy"));
        assertEquals(2, mServer.messagesOf(mUser).size());

        click(root.findViewById(R.id.header_container));
        RcWebViewDialog dialog = dialog(chat);
        assertNotNull(dialog);
        click(root.findViewById(R.id.header_container));
        assertEquals(1, chat.getActivity().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RcWebViewDialog).count());
        click(dialog.getDialog().findViewById(R.id.close_view));

        View yes = withText(root, "Yes");
        View no = withText(root, "No");
        ((View) yes.getParent()).performClick();
        ((View) no.getParent()).performClick();
        SdkTestSupport.await(() -> mServer.messagesOf(mUser).size() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, mServer.messagesOf(mUser).size());
        assertEquals("Yes", new JSONObject(mServer.messagesOf(mUser).get(2)).getString("text"));

        click(withText(root, "Buy"));
        SdkTestSupport.await(() -> mServer.messagesOf(mUser).size() == 4);
        assertEquals("b1", new JSONObject(mServer.messagesOf(mUser).get(3)).getString("structured_reply_uuid"));
    }

    // ---- helpers

    private static String card(String name) {
        return "{\"title\":\"Card " + name + "\",\"attachment_uuid\":\"img" + name + "\",\"items\":[{\"title\":\"Pick " + name
                + "\",\"type\":\"reply\",\"uuid\":\"p" + name + "\"}]}";
    }

    private static String image(String name) {
        return "{\"uuid\":\"img" + name + "\",\"contentType\":\"image/png\",\"data\":\"" + PNG + "\"}";
    }

    private static String urlButton(String title, String target, String height) {
        return "{\"title\":\"" + title + "\",\"type\":\"url\",\"url\":\"https://example.org/" + title + "\",\"target\":\""
                + target + "\",\"webview_height\":\"" + height + "\"}";
    }

    private static String richLink(String title) {
        return "{\"type\":\"rich_link\",\"title\":\"" + title + "\",\"url\":\"https://example.org/" + title.replace(" ", "%20")
                + "\",\"target\":\"webview\",\"auto_open_webview\":true}";
    }

    private static Fragment chatIn(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    private static RcWebViewDialog dialog(Chat chat) {
        return (RcWebViewDialog) chat.getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
    }

    private static WebView webView(RcWebViewDialog dialog) {
        return (WebView) ((ViewGroup) dialog.getDialog().findViewById(R.id.webView_container)).getChildAt(0);
    }

    /** What a page's script does through window.EMWebviewMessageHandler. */
    private static void invokeBridge(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("EMWebviewMessageHandler");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(Mitanix.MitanixListener listener) throws Exception {
        mServer = SdkTestSupport.server();
        Mitanix mitanix = SdkTestSupport.connectedSdk(RuntimeEnvironment.getApplication(), listener);
        mUser = mitanix.getUserIdentifier();
        SdkTestSupport.await(() -> mServer.registrationOf(mUser) != null);
    }

    private static Chat openChat() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Mitanix.getInstance().openRcActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        return (Chat) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    private static void click(View view) {
        assertNotNull(view);
        assertTrue(view.performClick() || ((View) view.getParent()).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
