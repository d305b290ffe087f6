package com.mitanix.dimelosdk.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/**
 * D1-D9, I2: attachments from the chat against the stand-in; system pickers answer as Robolectric results.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /** Gallery ("media", with _data as MediaStore) and document app ("docs"): sFiles, newest first. */
    public static class Media extends ContentProvider {
        static final List<File> sFiles = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_display_name"});
            for (int i = sFiles.size() - 1; i >= 0; i--)
                if (id(uri) < 0 || id(uri) == i)
                    cursor.addRow(new Object[] {i, uri.getAuthority().equals("media") ? sFiles.get(i).getPath() : null,
                            sFiles.get(i).getName()});
            return cursor;
        }

        static int id(Uri uri) {
            return uri.getLastPathSegment().matches("\\d+") ? Integer.parseInt(uri.getLastPathSegment()) : -1;
        }

        @Override
        public String getType(Uri uri) {
            String name = id(uri) < 0 ? "" : sFiles.get(id(uri)).getName();
            return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        }
    }

    private static final String PROVIDER = StartAndValidateAttachmentProvider.class.getName();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private Mitanix mMitanix;
    private Intent mChatIntent;
    private ActivityController<ChatActivity> mController;
    private ChatActivity mActivity;
    private Chat mChat;
    private Intent mRequest;

    @Before
    public void setUp() throws Exception {
        clearProcessState();
        Media.sFiles.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(Media.class, "docs");
        shadowOf(mApp).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        mServer = SdkTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        clearProcessState();
        SdkTestSupport.reset();
    }

    /** Static state outliving a test: attachment switches and caches, FileProvider's data dirs. */
    private static void clearProcessState() throws Exception {
        AttachmentsState.toggleAttachmentsState(true);
        for (String cache : new String[] {"mCameraAvailable", "mGmsApiKeyAvailable"})
            field(AttachmentsState.class, cache).set(null, null);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void openChat(Mitanix.MitanixListener listener) throws Exception {
        mMitanix = SdkTestSupport.connectedSdk(mApp, listener);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mMitanix.openRcActivity(host);
        mChatIntent = shadowOf(host).getNextStartedActivity();
        startChat();
    }

    /** The chat activity from the host's intent, again after an earlier one is gone. */
    private void startChat() {
        mController = Robolectric.buildActivity(ChatActivity.class, mChatIntent).setup();
        mActivity = mController.get();
        mChat = (Chat) mActivity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A file the provider lists; content null: it cannot be opened. */
    private Uri addFile(String authority, String name, byte[] content) throws Exception {
        File file = new File(mApp.getFilesDir(), name);
        Media.sFiles.add(file);
        Uri uri = Uri.parse("content://" + authority + (authority.equals("media") ? "/external/images/media/" : "/")
                + (Media.sFiles.size() - 1));
        if (content != null) {
            Files.write(file.toPath(), content);
            shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        }
        return uri;
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private List<String> sent() {
        return mServer.messagesOf(mMitanix.getUserIdentifier());
    }

    private JSONObject lastAttachment() throws Exception {
        SdkTestSupport.await(() -> !sent().isEmpty());
        return new JSONObject(sent().get(sent().size() - 1)).getJSONArray("attachments").getJSONObject(0);
    }

    private byte[] stored(JSONObject attachment) throws Exception {
        return mServer.fileOf(mMitanix.getUserIdentifier(), attachment.getString("uuid"));
    }

    private void assertNothingSent() {
        idle();
        assertTrue(sent().isEmpty() && mMitanix.mMitanixInternal.dataManager.getMessagesList().isEmpty());
    }

    private View view(int id) {
        return mChat.getView().findViewById(id);
    }

    private View openSheet() {
        view(R.id.mitanix_attachment_image_view).performClick();
        idle();
        return view(R.id.footer);
    }

    /** Taps a sheet button; the chat starts the provider, which starts a system picker. */
    private Activity provider(int buttonId) {
        openSheet();
        view(buttonId).performClick();
        mRequest = started(PROVIDER);
        return Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, mRequest).setup().get();
    }

    /** The picker answers (null data = cancelled); the provider's result goes back to the chat. */
    private Intent answer(Activity provider, Intent data) {
        Intent picker = shadowOf(provider).getNextStartedActivityForResult().intent;
        shadowOf(provider).receiveResult(picker, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        assertTrue(provider.isFinishing());
        shadowOf(mActivity).receiveResult(mRequest, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
        idle();
        return picker;
    }

    private Intent started(String what) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(mActivity).getNextStartedActivityForResult()) != null; )
            if (what.equals(r.intent.getAction()) || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName()))
                return r.intent;
        return null;
    }

    private Intent awaitStarted(String what) {
        Intent[] found = new Intent[1];
        SdkTestSupport.await(() -> (found[0] = started(what)) != null);
        return found[0];
    }

    /** The user answers the permission dialog; the system hands the answer back. */
    private void answerPermission(Activity activity, String permission, boolean grant) {
        String extra = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        Intent request = started("android.content.pm.action.REQUEST_PERMISSIONS");
        assertEquals(permission, request.getStringArrayExtra(extra + "NAMES")[0]);
        if (grant)
            shadowOf(mApp).grantPermissions(permission);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(extra + "NAMES",
                new String[] {permission}).putExtra(extra + "RESULTS", new int[] {grant ? 0 : -1}));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.message_list);
        list.scrollToPosition(position);
        SdkTestSupport.await(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private boolean rowImageShown(int position) {
        return ((ImageView) row(position).findViewById(R.id.image)).getDrawable() != null;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void sheetShowsButtonsAndRecentImagesOneIsSent() throws Exception { // D1, D2
        byte[] gif = SdkTestSupport.hex("47494638396101000100800000000000ffffff2c00000000010001000002024401003b");
        addFile("media", "old.jpg", jpeg(8, 8));
        addFile("media", "new.gif", gif);
        Mitanix.disableDocumentAttachment();
        openChat(null);
        View footer = openSheet();
        assertEquals(0f, footer.getTranslationY(), 0f);
        for (int id : new int[] {R.id.gallery_image_view, R.id.photo_camera_image_view, R.id.open_gallery_fab})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        for (int id : new int[] {R.id.my_document_image_view, R.id.my_location_image_view}) // (no maps key)
            assertEquals(View.GONE, view(id).getVisibility());
        RecyclerView strip = (RecyclerView) view(R.id.gallery_list_view);
        SdkTestSupport.await(() -> strip.getChildCount() == 2);
        assertEquals(1, strip.getAdapter().getItemId(0)); // newest first
        mActivity.onBackPressed();
        idle();
        assertTrue(footer.getTranslationY() > 0 && !mActivity.isFinishing());

        openSheet();
        strip.getChildAt(0).findViewById(R.id.image_clickable_frame).performClick();
        idle();
        view(R.id.mitanix_send_button).performClick();
        assertTrue(rowImageShown(0)); // at once, from the local thumbnail
        JSONObject sent = lastAttachment();
        assertEquals("image/gif [1,1]", sent.getString("contentType") + " " + sent.getJSONArray("imageSize"));
        assertArrayEquals(gif, stored(sent)); // a GIF is sent as it is
        assertTrue(sent.getString("filename").endsWith(".gif"));
    }

    @Test
    public void galleryImageAndVideoReachTheStandIn() throws Exception {
        Uri image = addFile("media", "picked.jpg", jpeg(2000, 1900));
        Uri video = addFile("media", "clip.mp4", "....ftypmp42".getBytes());
        openChat(null);
        Mitanix.disableVideoAttachment();
        assertEquals(Intent.ACTION_PICK, answer(provider(R.id.gallery_image_view), new Intent().setData(image)).getAction());
        assertEquals("[1920,1824]", lastAttachment().getJSONArray("imageSize").toString()); // longer side <= 1920

        AttachmentsState.toggleVideoAttachmentState(true);
        assertEquals(Intent.ACTION_GET_CONTENT, answer(provider(R.id.open_gallery_fab), new Intent().setData(video)).getAction());
        SdkTestSupport.await(() -> sent().size() == 2);
        JSONObject sent = lastAttachment();
        assertEquals("video/mp4", sent.getString("contentType"));
        assertTrue(sent.getString("filename").endsWith(".mp4"));
        assertEquals("....ftypmp42", new String(stored(sent)));

        openSheet();
        view(R.id.open_gallery_fab).performClick();
        mRequest = started(PROVIDER);
        shadowOf(mApp).denyPermissions("android.permission.READ_MEDIA_IMAGES"); // withdrawn meanwhile
        Activity provider = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, mRequest).setup().get();
        answerPermission(provider, "android.permission.READ_MEDIA_IMAGES", true);
        assertEquals(Intent.ACTION_GET_CONTENT, answer(provider, null).getAction()); // videos still offered
    }

    @Test
    public void refusalCancelOrUnreadableFileSendsNothing() throws Exception {
        Uri broken = addFile("media", "broken.jpg", "not an image".getBytes());
        Uri video = addFile("media", "gone.mp4", null);
        Uri doc = addFile("docs", "gone.pdf", null);
        openChat(null);
        answer(provider(R.id.open_gallery_fab), new Intent().setData(video));
        answer(provider(R.id.my_document_image_view), new Intent().setData(doc));
        Mitanix.disableVideoAttachment();
        answer(provider(R.id.gallery_image_view), new Intent().setData(broken));
        answer(provider(R.id.gallery_image_view), null);

        openSheet();
        view(R.id.gallery_image_view).performClick();
        mRequest = started(PROVIDER);
        shadowOf(mApp).denyPermissions("android.permission.READ_MEDIA_IMAGES"); // withdrawn meanwhile
        Activity provider = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, mRequest).setup().get();
        answerPermission(provider, "android.permission.READ_MEDIA_IMAGES", false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(provider).getResultCode());
        assertNothingSent();
    }

    @Test
    public void cameraPhotoIsSent() throws Exception {
        openChat(null);
        answer(provider(R.id.photo_camera_image_view), new Intent()); // the camera app wrote nothing
        assertNothingSent();

        Activity provider = provider(R.id.photo_camera_image_view);
        Files.write(new File(CameraIntentHelper.getCurrentImagePath()).toPath(), jpeg(64, 48)); // the photo taken
        answer(provider, new Intent());
        assertEquals(64, lastAttachment().getJSONArray("imageSize").getInt(0));
    }

    @Test
    public void documentIsSent() throws Exception {
        Uri doc = addFile("docs", "report.pdf", "%PDF-1.4 report".getBytes());
        openChat(null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(provider(R.id.my_document_image_view), new Intent().setData(doc)).getAction());
        JSONObject sent = lastAttachment();
        assertEquals("application/pdf", sent.getString("contentType"));
        assertTrue(sent.getString("filename").matches("[-0-9a-f]{36}\\.pdf"));
        assertEquals("%PDF-1.4 report", new String(stored(sent)));
    }

    @Test
    public void locationButtonCallsTheHostWhichSendsIt() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.google.android.geo.API_KEY", "AIzaSyA-0123456789abcdefghijklmnopqrstu");
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = metaData;
        Chat[] clicked = new Chat[1];
        openChat(new Mitanix.MitanixListener() {
            @Override
            public void onLocationButtonClick(Chat chat) {
                clicked[0] = chat;
            }
        });
        // The button is offered only with the optional maps add-on, which this build lacks.
        assertFalse(Mitanix.isLocationAttachmentEnabled(mApp));
        Field listener = Chat.class.getDeclaredField("openMyLocationListener");
        listener.setAccessible(true);
        ((View.OnClickListener) listener.get(mChat)).onClick(view(R.id.my_location_image_view));
        assertSame(mChat, clicked[0]);

        Intent place = new Intent().putExtra("rc_latitude", 48.85).putExtra("rc_longitude", 2.35);
        mMitanix.sendLocationMessage(place, mChat); // no address
        assertNothingSent();
        mMitanix.sendLocationMessage(place.putExtra("rc_address", "Paris").putExtra("rc_south_west_latitude", 48.8)
                .putExtra("rc_north_east_latitude", 48.9), mChat);
        SdkTestSupport.await(() -> !sent().isEmpty());
        JSONObject location = new JSONObject(sent().get(0)).getJSONObject("location");
        assertEquals("Paris 48.85 11", location.getString("address") + " " + location.getDouble("lat")
                + " " + location.getInt("d") / 1000); // d: metres from 48.8 to 48.9
        // D7: without a static maps key the row is a maps search link
        Spanned link = (Spanned) ((TextView) row(0).findViewById(R.id.text)).getText();
        assertTrue(link.getSpans(0, 5, URLSpan.class)[0].getURL().endsWith("query=Paris"));

        // With a static maps key the row asks for a map image, with dots in its coordinates on a French device
        List<String> maps = Collections.synchronizedList(new ArrayList<>());
        ((RequestQueue) field(MitanixConnection.class, "mRequestQueue").get(mMitanix.mMitanixInternal.connection))
                .addRequestEventListener((request, event) -> {
                    if (request.getUrl().startsWith("https://maps.googleapis.com/")) maps.add(request.getUrl());
                });
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            mMitanix.setStaticMapsApiKey("AIzaSyA-0123456789abcdefghijklmnopqrstu");
            ((RecyclerView) view(R.id.message_list)).getAdapter().notifyItemChanged(0);
            SdkTestSupport.await(() -> !maps.isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(maps.get(0), maps.get(0).matches(".*center=48\\.\\d{6},2\\.\\d{6}&.*\\|48\\.850000,2\\.350000&.*"));
    }

    @Test
    public void staticMapFromTheWaitingQueueLetsTheNextRequestGo() throws Exception {
        mMitanix = SdkTestSupport.connectedSdk(mApp, null); // registered 500 ms later: meanwhile requests wait
        List<String> done = new ArrayList<>();
        MitanixConnection.ImageDownloadCallback<ImageData> row = new MitanixConnection.ImageDownloadCallback<ImageData>() {
            @Override public void onStartWaiting() { }
            @Override public void onPreExecute() { }
            @Override public void onPostExecute(ImageData result, boolean fromCache) { done.add("map"); }
            @Override public void onPostExecuteError(MitanixConnection.MitanixError error) { done.add("no map"); }
        };
        mMitanix.mMitanixInternal.dataManager.getStaticMaps("http://localhost:1/map1", row); // two location rows
        mMitanix.mMitanixInternal.dataManager.getStaticMaps("http://localhost:1/map2", row);
        mMitanix.fetchUnreadCount(new Mitanix.UnreadCountCallback() {
            @Override public void onSuccess(int unreadCount) { done.add("count " + unreadCount); }
            @Override public void onError(MitanixConnection.MitanixError error) { done.add("no count"); }
        });
        SdkTestSupport.await(() -> done.size() == 3);
        assertTrue(done.toString(), done.contains("count 0"));
    }

    /** The agent sends one attachment, as JSON or as (name, type, bytes); returns it as served. */
    private JSONObject agentSends(String json, Object... file) throws Exception {
        if (json == null)
            json = "{\"filename\":\"" + file[0] + "\",\"contentType\":\"" + file[1] + "\",\"data\":\""
                    + Base64.getEncoder().encodeToString((byte[]) file[2]) + "\"}";
        return new JSONObject(mServer.postAgent("{\"userId\":\"" + mMitanix.getUserIdentifier()
                + "\",\"attachments\":[" + json + "]}")).getJSONArray("attachments").getJSONObject(0);
    }

    /** One finger at each x. */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++)
            (at[i] = new MotionEvent.PointerCoords()).x = xs[i];
        return MotionEvent.obtain(0, 10, action, xs.length, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Taps a row once the chat is back (one viewer at a time), with or without an app to open it. */
    private void tapAgain(int position, int id, boolean viewerApp) {
        mController.pause().resume();
        shadowOf(mApp).checkActivities(!viewerApp);
        row(position).findViewById(id).performClick();
    }

    @Test
    public void receivedAttachmentsAreDrawnOpenedAndShared() throws Exception { // D7, D8
        openChat(null);
        JSONObject image = agentSends(null, "cat.jpg", "image/jpeg", jpeg(60, 40));
        byte[] pdf = Arrays.copyOf("%PDF-1.4".getBytes(), 2048);
        agentSends(null, "report.pdf", "application/pdf", pdf);
        agentSends(null, "../escape.pdf", "application/pdf", pdf);
        agentSends("{\"contentType\":\"video/mp4\",\"filename\":\"clip.mp4\",\"length\":3145728,\"uuid\":\"v1\",\"dataURL\":\""
                + image.getString("dataURL") + "\",\"previewURL\":\"" + image.getString("previewURL") + "\"}");
        SdkTestSupport.await(() -> rowImageShown(3)); // the video's preview
        assertEquals("clip.mp4 - 3 MB", text(3, R.id.file_name));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.small_cell_view).getVisibility());
        assertEquals("report.pdf 2 KB", text(1, R.id.second_file_name) + " " + text(1, R.id.size));
        SdkTestSupport.await(() -> rowImageShown(0));

        row(0).findViewById(R.id.image).performClick();
        Activity viewer = Robolectric.buildActivity(AttachmentActivity.class, started(AttachmentActivity.class.getName())).setup().get();
        SdkTestSupport.await(() -> ((ViewFlipper) viewer.findViewById(R.id.attachment_layout)).getDisplayedChild() == 1);
        ImageView zoomed = viewer.findViewById(R.id.image);
        assertEquals(60, zoomed.getDrawable().getIntrinsicWidth());
        float fitted = zoomed.getImageMatrix().mapRadius(1);
        zoomed.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
        zoomed.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 300));
        zoomed.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 400));
        zoomed.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 500)); // pinch out
        assertTrue(zoomed.getImageMatrix().mapRadius(1) > fitted);

        shadowOf(viewer).clickMenuItem(R.id.share_button);
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("content://com.mitanix.dimelosdk.mitanix.fileprovider/mitanix_shared_images/shared_image.jpeg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        File report = new File(mApp.getExternalFilesDir(null), "report.pdf");
        Uri local = FileProvider.getUriForFile(mApp, mApp.getPackageName() + ".mitanix.fileprovider", report);
        tapAgain(1, R.id.small_cell_view, true); // downloaded with ShareDocTask, then opened
        Intent open = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf " + local, open.getType() + " " + open.getData()); // no JWT for the viewer app
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(pdf, Files.readAllBytes(report.toPath()));

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = sharer.activityInfo.name = "org.example.share";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setData(local), sharer);
        tapAgain(1, R.id.small_cell_view, false); // no viewer app: shared
        assertEquals(local, awaitStarted(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));

        tapAgain(2, R.id.small_cell_view, false); // a file name leaving the folder is refused
        for (int i = 0; i < 20; i++, Thread.sleep(25))
            idle();
        assertNull(started(Intent.ACTION_SEND));
        assertFalse(new File(mApp.getExternalFilesDir(null).getParentFile(), "escape.pdf").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the download dialog does not stay

        mController.pause().stop().destroy(); // the user leaves, then opens the chat again
        startChat();
        tapAgain(1, R.id.small_cell_view, false);
        assertSame(mActivity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        awaitStarted(Intent.ACTION_SEND); // the download ends within this test
    }

    @Test
    public void switchesAndPermissionRequests() throws Exception { // D9, I2
        String camera = "android.permission.CAMERA";
        shadowOf(mApp).denyPermissions("android.permission.POST_NOTIFICATIONS", camera);
        Mitanix.disableLibraryAttachment();
        Mitanix.disableDocumentAttachment();
        assertTrue(Mitanix.isAttachmentsEnabled(mApp) && !Mitanix.isLibraryAttachmentEnabled()); // camera on
        openChat(null);
        answerPermission(mActivity, "android.permission.POST_NOTIFICATIONS", false); // asked on start
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS", true);
        assertFalse(MitanixPermission.askPermission(mChat, MitanixPermission.Permission.POST_NOTIFICATIONS)); // explained
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        openSheet();
        assertEquals(View.GONE, view(R.id.gallery_image_view).getVisibility());
        view(R.id.photo_camera_image_view).performClick();
        answerPermission(mActivity, camera, true);
        assertEquals(0, started(PROVIDER).getIntExtra(StartAndValidateAttachmentProvider.PARAM_KEY, -1));

        shadowOf(mApp).denyPermissions(camera);
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        view(R.id.photo_camera_image_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Settings
        idle();
        assertEquals("package:" + mApp.getPackageName(), started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());

        // AttachmentsState's manifest checks: camera decided once per process, video needs READ_MEDIA_VIDEO
        AttachmentsState.toggleLibraryAttachmentState(true);
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).requestedPermissions = new String[0];
        assertTrue(Mitanix.isCameraAttachmentEnabled(mApp) && !AttachmentsState.isVideoAttachmentEnabled(mApp));
        field(AttachmentsState.class, "mCameraAvailable").set(null, null);
        assertFalse(Mitanix.isCameraAttachmentEnabled(mApp));
        Mitanix.disableAttachments();
        openChat(null);
        assertEquals(View.GONE, view(R.id.mitanix_attachment_image_view).getVisibility());
    }
}
