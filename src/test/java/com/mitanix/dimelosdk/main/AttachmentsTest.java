package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * D1-D9, I2: attachments from the chat screen against the stand-in server. MediaStore and the
 * document app are played by one small provider over files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {

    /** Rows (id = index) of files: "media" answers _data like MediaStore, "docs" only a display name. */
    public static class Files extends ContentProvider {
        static final List<File> sFiles = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean one = uri.getLastPathSegment().matches("\\d+");
            for (int i = sFiles.size() - 1; i >= 0; i--) {
                if (one && i != Integer.parseInt(uri.getLastPathSegment())) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++)
                    row[c] = projection[c].equals("_id") ? i : projection[c].equals("_data")
                            ? (uri.getAuthority().equals("media") ? sFiles.get(i).getPath() : null) : sFiles.get(i).getName();
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("unreadable " + uri); // readable ones: addFile
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment().matches("\\d+") ? sFiles.get(Integer.parseInt(uri.getLastPathSegment())).getName() : "";
            return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".jpg") ? "image/jpeg" : null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private Mitanix mMitanix;
    private ActivityController<ChatActivity> mController;
    private ChatActivity mActivity;
    private Chat mChat;
    private Intent mRequest;

    @Before
    public void setUp() throws Exception {
        Files.sFiles.clear();
        Robolectric.setupContentProvider(Files.class, "media");
        Robolectric.setupContentProvider(Files.class, "docs");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        mServer = SdkTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        AttachmentsState.toggleAttachmentsState(true);
        for (String cache : new String[] {"mCameraAvailable", "mGmsApiKeyAvailable"}) {
            Field field = AttachmentsState.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field paths = FileProvider.class.getDeclaredField("sCache"); // holds this test's data dirs
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        SdkTestSupport.reset();
    }

    private void openChat(Mitanix.MitanixListener listener) throws Exception {
        mMitanix = SdkTestSupport.connectedSdk(mApp, listener);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mMitanix.openRcActivity(host);
        mController = Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        mActivity = mController.get();
        mChat = (Chat) mActivity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        idle();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** A file in the app's files dir, listed by the provider and readable through its Uri. */
    private Uri addFile(String authority, String name, byte[] content) throws Exception {
        File file = new File(mApp.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        Files.sFiles.add(file);
        Uri uri = Uri.parse("content://" + authority + (authority.equals("media") ? "/external/images/media/" : "/")
                + (Files.sFiles.size() - 1));
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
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

    /** The attachment of the last message the stand-in stored. */
    private JSONObject lastAttachment() throws Exception {
        SdkTestSupport.await(() -> !sent().isEmpty());
        return new JSONObject(sent().get(sent().size() - 1)).getJSONArray("attachments").getJSONObject(0);
    }

    private void assertNothingSent() {
        idle();
        assertTrue(sent().isEmpty());
        assertTrue(mMitanix.mMitanixInternal.dataManager.getMessagesList().isEmpty());
    }

    private View view(int id) {
        return mChat.getView().findViewById(id);
    }

    private View openSheet() {
        view(R.id.mitanix_attachment_image_view).performClick();
        idle();
        return view(R.id.footer);
    }

    /** Taps a sheet button and starts the provider activity the chat asked for. */
    private StartAndValidateAttachmentProvider provider(int buttonId) {
        openSheet();
        view(buttonId).performClick();
        mRequest = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, mRequest).setup().get();
    }

    /** The system picker the provider started answers; the provider's own result goes back to the chat. */
    private Intent answer(StartAndValidateAttachmentProvider provider, Intent data) {
        Intent picker = shadowOf(provider).getNextStartedActivityForResult().intent;
        shadowOf(provider).receiveResult(picker, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        backToChat(provider);
        return picker;
    }

    private void backToChat(Activity provider) {
        assertTrue(provider.isFinishing());
        shadowOf(mActivity).receiveResult(mRequest, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
        idle();
    }

    private ImageView rowImage(int position) {
        RecyclerView list = (RecyclerView) view(R.id.message_list);
        SdkTestSupport.await(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position).findViewById(R.id.image);
    }

    @Test
    public void attachmentSheetShowsEnabledButtonsAndRecentImages() throws Exception {
        addFile("media", "old.jpg", jpeg(8, 8));
        addFile("media", "new.jpg", jpeg(8, 8));
        Mitanix.disableDocumentAttachment();
        openChat(null);
        View footer = view(R.id.footer);
        assertTrue(footer.getTranslationY() != 0);

        openSheet();
        assertEquals(0f, footer.getTranslationY(), 0f);
        assertEquals(View.VISIBLE, view(R.id.gallery_image_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.photo_camera_image_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.open_gallery_fab).getVisibility());
        assertEquals(View.GONE, view(R.id.my_document_image_view).getVisibility());
        assertEquals(View.GONE, view(R.id.my_location_image_view).getVisibility());
        RecyclerView strip = (RecyclerView) view(R.id.gallery_list_view);
        SdkTestSupport.await(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 2);
        assertEquals(1, strip.getAdapter().getItemId(0)); // newest first

        mActivity.onBackPressed();
        idle();
        assertTrue(footer.getTranslationY() != 0);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void stripPictureIsSentAndShownWithItsLocalThumbnail() throws Exception {
        addFile("media", "photo.jpg", jpeg(40, 30));
        openChat(null);
        openSheet();
        RecyclerView strip = (RecyclerView) view(R.id.gallery_list_view);
        SdkTestSupport.await(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).findViewById(R.id.image_clickable_frame).performClick();
        idle();
        view(R.id.mitanix_send_button).performClick();
        assertNotNull(rowImage(0).getDrawable());

        JSONObject sent = lastAttachment();
        assertEquals("image/jpeg", sent.getString("contentType"));
        assertEquals(40, sent.getJSONArray("imageSize").getInt(0));
        assertTrue(sent.getString("filename").endsWith(".jpeg"));
        assertNotNull(mServer.fileOf(mMitanix.getUserIdentifier(), sent.getString("uuid")));
    }

    @Test
    public void galleryImageAndVideoReachTheStandIn() throws Exception {
        Uri image = addFile("media", "picked.jpg", jpeg(30, 20));
        Uri video = addFile("media", "clip.mp4", "....ftypmp42 video".getBytes());
        openChat(null);

        Mitanix.disableVideoAttachment();
        Intent picker = answer(provider(R.id.gallery_image_view), new Intent().setData(image));
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/jpeg", lastAttachment().getString("contentType"));
        assertEquals(30, lastAttachment().getJSONArray("imageSize").getInt(0));

        AttachmentsState.toggleVideoAttachmentState(true);
        picker = answer(provider(R.id.open_gallery_fab), new Intent().setData(video));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        SdkTestSupport.await(() -> sent().size() == 2);
        JSONObject sent = lastAttachment();
        assertEquals("video/mp4", sent.getString("contentType"));
        assertTrue(sent.getString("filename").endsWith(".mp4"));
        assertEquals("....ftypmp42 video", new String(mServer.fileOf(mMitanix.getUserIdentifier(), sent.getString("uuid"))));
    }

    @Test
    public void refusedPermissionCancelledPickOrUnreadableImageSendNothing() throws Exception {
        Uri broken = addFile("media", "broken.jpg", "not an image".getBytes());
        openChat(null);
        Mitanix.disableVideoAttachment();

        answer(provider(R.id.gallery_image_view), new Intent().setData(broken));
        answer(provider(R.id.gallery_image_view), null);
        Files.sFiles.add(new File(mApp.getFilesDir(), "gone.mp4")); // listed, but cannot be opened
        Uri gone = Uri.parse("content://media/external/images/media/" + (Files.sFiles.size() - 1));
        AttachmentsState.toggleVideoAttachmentState(true);
        answer(provider(R.id.open_gallery_fab), new Intent().setData(gone));
        Files.sFiles.add(new File(mApp.getFilesDir(), "gone.pdf"));
        answer(provider(R.id.my_document_image_view), new Intent().setData(Uri.parse("content://docs/" + (Files.sFiles.size() - 1))));
        Mitanix.disableVideoAttachment();

        openSheet();
        view(R.id.gallery_image_view).performClick();
        mRequest = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES); // withdrawn meanwhile
        StartAndValidateAttachmentProvider provider = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, mRequest).setup().get();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(provider).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(provider, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(provider).getResultCode());
        backToChat(provider);
        assertNothingSent();
    }

    @Test
    public void cameraPhotoIsSent() throws Exception {
        openChat(null);
        answer(provider(R.id.photo_camera_image_view), new Intent()); // the camera app wrote nothing
        assertNothingSent();
        StartAndValidateAttachmentProvider provider = provider(R.id.photo_camera_image_view);
        Intent capture = shadowOf(provider).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(mApp.getPackageName() + ".mitanix.fileprovider", output.getAuthority());
        try (FileOutputStream out = new FileOutputStream(CameraIntentHelper.getCurrentImagePath())) {
            out.write(jpeg(64, 48)); // what the camera app writes
        }
        answer(provider, new Intent());

        JSONObject sent = lastAttachment();
        assertEquals("image/jpeg", sent.getString("contentType"));
        assertEquals(64, sent.getJSONArray("imageSize").getInt(0));
    }

    @Test
    public void documentIsSentWithItsTypeAndExtension() throws Exception {
        Uri doc = addFile("docs", "report.pdf", "%PDF-1.4 report".getBytes());
        openChat(null);
        Intent picker = answer(provider(R.id.my_document_image_view), new Intent().setData(doc));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        JSONObject sent = lastAttachment();
        assertEquals("application/pdf", sent.getString("contentType"));
        assertTrue(sent.getString("filename").endsWith(".pdf"));
        assertEquals("%PDF-1.4 report", new String(mServer.fileOf(mMitanix.getUserIdentifier(), sent.getString("uuid"))));
    }

    /** A 39-character maps key in the app's meta-data; the maps add-on class is on the test class path. */
    private void mapsKey(String key) throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.google.android.geo.API_KEY", key);
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void locationButtonCallsTheHostWhichSendsTheLocation() throws Exception {
        mapsKey("AIzaSyA-0123456789abcdefghijklmnopqrstu");
        Chat[] clicked = new Chat[1];
        openChat(new Mitanix.MitanixListener() {
            @Override
            public void onLocationButtonClick(Chat chat) {
                clicked[0] = chat;
            }
        });
        openSheet();
        view(R.id.my_location_image_view).performClick();
        assertSame(mChat, clicked[0]);

        Intent place = new Intent().putExtra("rc_latitude", 48.85).putExtra("rc_longitude", 2.35);
        mMitanix.sendLocationMessage(place, mChat); // no address
        assertNothingSent();
        mMitanix.sendLocationMessage(place.putExtra("rc_address", "Paris").putExtra("rc_south_west_latitude", 48.8)
                .putExtra("rc_north_east_latitude", 48.9), mChat);
        SdkTestSupport.await(() -> !sent().isEmpty());
        JSONObject location = new JSONObject(sent().get(0)).getJSONObject("location");
        assertEquals("Paris", location.getString("address"));
        assertEquals(48.85, location.getDouble("lat"), 1e-9);
        assertEquals(11100, location.getDouble("d"), 100); // metres from 48.8 to 48.9
        // D7: without a static maps key the row is a maps search link
        TextView link = row(0).findViewById(R.id.text);
        assertEquals("Paris", link.getText().toString());
        assertTrue(((Spanned) link.getText()).getSpans(0, 5, URLSpan.class)[0].getURL().endsWith("query=Paris"));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.message_list);
        SdkTestSupport.await(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The agent sends one attachment; returns it as the stand-in serves it. */
    private JSONObject agentSends(String attachment) throws Exception {
        return new JSONObject(mServer.postAgent("{\"userId\":\"" + mMitanix.getUserIdentifier()
                + "\",\"attachments\":[" + attachment + "]}")).getJSONArray("attachments").getJSONObject(0);
    }

    private static String data(String filename, String type, byte[] bytes) {
        return "{\"filename\":\"" + filename + "\",\"contentType\":\"" + type + "\",\"data\":\""
                + Base64.getEncoder().encodeToString(bytes) + "\"}";
    }

    @Test
    public void receivedImageDocumentAndVideoAreDrawn() throws Exception {
        openChat(null);
        JSONObject image = agentSends(data("cat.jpg", "image/jpeg", jpeg(60, 40)));
        agentSends(data("report.pdf", "application/pdf", ("%PDF" + new String(new char[2044])).getBytes()));
        agentSends("{\"contentType\":\"video/mp4\",\"filename\":\"clip.mp4\",\"length\":3145728,\"uuid\":\"v1\",\"dataURL\":\""
                + image.getString("dataURL") + "\",\"previewURL\":\"" + image.getString("previewURL") + "\"}");

        SdkTestSupport.await(() -> ((ImageView) row(0).findViewById(R.id.image)).getDrawable() != null);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.big_cell_view).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.small_cell_view).getVisibility());
        assertEquals("report.pdf", ((TextView) row(1).findViewById(R.id.second_file_name)).getText().toString());
        assertEquals("2 KB", ((TextView) row(1).findViewById(R.id.size)).getText().toString());
        SdkTestSupport.await(() -> ((ImageView) row(2).findViewById(R.id.image)).getDrawable() != null);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.big_cell_view).getVisibility());
        assertEquals("clip.mp4 - 3 MB", ((TextView) row(2).findViewById(R.id.file_name)).getText().toString());
    }

    /** The next activity started whose action or class is what; the others are skipped. */
    private Intent started(String what) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(mActivity).getNextStartedActivityForResult()) != null; )
            if (what.equals(r.intent.getAction())
                    || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName()))
                return r.intent;
        return null;
    }

    /** The user answers the permission dialog; the answer comes back as the system hands it. */
    private void answerPermission(Activity activity, boolean grant) {
        Intent request = started("android.content.pm.action.REQUEST_PERMISSIONS");
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant)
            shadowOf(mApp).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 300;
        }
        return MotionEvent.obtain(0, 10, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void imageOpensZoomsAndSharesDocumentOpensOrIsDownloadedAndShared() throws Exception {
        openChat(null);
        agentSends(data("cat.jpg", "image/jpeg", jpeg(60, 40)));
        agentSends(data("report.pdf", "application/pdf", "%PDF-1.4 report".getBytes()));
        agentSends(data("../escape.pdf", "application/pdf", "%PDF-1.4 escape".getBytes()));
        SdkTestSupport.await(() -> ((ImageView) row(0).findViewById(R.id.image)).getDrawable() != null);

        row(0).findViewById(R.id.image).performClick();
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        AttachmentActivity attachment = Robolectric.buildActivity(AttachmentActivity.class, viewer).setup().get();
        ViewFlipper flipper = attachment.findViewById(R.id.attachment_layout);
        SdkTestSupport.await(() -> flipper.getDisplayedChild() == 1);
        ImageView image = attachment.findViewById(R.id.image);
        assertEquals(60, image.getDrawable().getIntrinsicWidth());
        float[] before = new float[9];
        float[] after = new float[9];
        image.getImageMatrix().getValues(before);
        image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
        image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 300));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 400));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 500));
        image.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);

        shadowOf(attachment).clickMenuItem(R.id.share_button);
        Intent share = shadowOf(attachment).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", share.getType());
        assertEquals(mApp.getPackageName() + ".mitanix.fileprovider", stream.getAuthority());
        assertTrue(new File(mApp.getFilesDir(), "mitanix_shared_images/shared_image.jpeg").length() > 0);

        mController.pause().resume();
        row(1).findViewById(R.id.small_cell_view).performClick();
        Intent open = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getData().toString().contains("?jwt="));

        shadowOf(mApp).checkActivities(true); // no app opens PDFs: download and share instead
        mController.pause().resume();
        row(1).findViewById(R.id.small_cell_view).performClick();
        shadowOf(mApp).checkActivities(false);
        SdkTestSupport.await(() -> started(Intent.ACTION_SEND) != null);
        assertEquals("%PDF-1.4 report", new String(java.nio.file.Files.readAllBytes(
                new File(mApp.getExternalFilesDir(null), "report.pdf").toPath())));

        shadowOf(mApp).checkActivities(true); // a file name leaving the folder is refused
        mController.pause().resume();
        row(2).findViewById(R.id.small_cell_view).performClick();
        shadowOf(mApp).checkActivities(false);
        SdkTestSupport.await(() -> mServer.unreadCount(mMitanix.getUserIdentifier()) == 0);
        idle();
        assertNull(started(Intent.ACTION_SEND));
        assertFalse(new File(mApp.getExternalFilesDir(null).getParentFile(), "escape.pdf").exists());
    }

    @Test
    public void switchesRuleTheSheetAndPermissionsAreAskedWithRationale() throws Exception {
        shadowOf(mApp).denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        Mitanix.disableLibraryAttachment();
        Mitanix.disableDocumentAttachment();
        assertTrue(Mitanix.isAttachmentsEnabled(mApp)); // the camera still is
        assertFalse(Mitanix.isLibraryAttachmentEnabled());
        assertFalse(Mitanix.isLocationAttachmentEnabled(mApp)); // no maps key
        openChat(null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(mActivity, false);

        View footer = openSheet();
        assertEquals(View.GONE, view(R.id.gallery_image_view).getVisibility());
        assertEquals(View.GONE, view(R.id.open_gallery_fab).getVisibility());
        view(R.id.photo_camera_image_view).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(mActivity, true);
        Intent provider = started(StartAndValidateAttachmentProvider.class.getName());
        assertEquals(0, provider.getIntExtra(StartAndValidateAttachmentProvider.PARAM_KEY, -1));

        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        view(R.id.photo_camera_image_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.rc_permission_camera_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = started(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
        assertNull(started(StartAndValidateAttachmentProvider.class.getName()));
        assertFalse(dialog.isShowing());

        Mitanix.disableAttachments();
        assertFalse(Mitanix.isCameraAttachmentEnabled(mApp));
        openChat(null);
        assertEquals(View.GONE, view(R.id.mitanix_attachment_image_view).getVisibility());
    }
}

