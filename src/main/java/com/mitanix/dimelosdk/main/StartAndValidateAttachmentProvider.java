/*
 * Runs a single attachment pick for its caller. The int extra under PARAM_KEY chooses the camera,
 * the image gallery, the image-or-video gallery or the document picker. AttachmentsState gates
 * each choice, and camera and gallery also need a MitanixPermission check. When that check leaves
 * a permission request pending, the flow resumes in onRequestPermissionsResult; otherwise the
 * picker starts at once and replies in onActivityResult. Images land in the static mImageData and
 * the RetainedFragment, while videos and documents put their bytes in mAttachmentData and their
 * path under FILE_URL. A finished pick ends with RESULT_OK; denial, failure or a cancelled picker
 * ends with RESULT_CANCELED.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageCompressor;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class StartAndValidateAttachmentProvider extends AppCompatActivity {
    public static final String PARAM_KEY = "param";
    /**
     * Result extra key holding the file path returned by DMXUtils.getFilePath, set only for video
     * and document picks.
     */
    public static final String FILE_URL = "fileUrl";

    // attachment origin param
    public static final int CAMERA = 0;
    /**
     * These origin values are read from the PARAM_KEY extra and are separate from the request
     * codes below, so GALLERY is 1 while its picker uses request code 3.
     */
    public static final int GALLERY = 1;
    public static final int GALLERY_WITH_VIDEO = 2;
    public static final int DOCUMENT_EXPLORER = 3;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; permission requests
     * use enum ordinals instead and arrive in onRequestPermissionsResult.
     */
    private static final int PHOTO_CAMERA_ACTIVITY_REQUEST = 2;
    private static final int GALLERY_ACTIVITY_REQUEST = 3;
    private static final int GALLERY_WITH_VIDEO_ACTIVITY_REQUEST = 4;
    private static final int SELECT_DOCUMENT_ACTIVITY_REQUEST = 5;
    /**
     * String form of the picked content URI, set only by the gallery and document branches, so a
     * camera result carries no intent data.
     */
    private String mBitmapUriKey;

    //data
    private static ImageData mImageData;
    /**
     * Static, so the bytes outlive this activity; filled only for video and document picks.
     */
    private static AttachmentData mAttachmentData;
    private static com.mitanix.dimelosdk.Models.Location mLocation;

    /**
     * Hands the location over once: the field is cleared on read, so a second call returns null
     * until it is set again.
     */
    public static Location getSelectedLocation() {
        Location tmp = mLocation;
        mLocation = null;
        return tmp;
    }

    /**
     * Unlike the location, the image is not cleared on read, and after a back press its bitmap may
     * already be recycled.
     */
    public static ImageData getSelectedImage()
    {
        return mImageData;
    }

    public static AttachmentData getAttachmentData()
    {
        return mAttachmentData;
    }

    // activity datas
    //----------------------------------------------------------------------------------------------
    int param;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null key is written, under "bitmap_uri_key".
        if (mBitmapUriKey != null) {
            outState.putString("bitmap_uri_key", mBitmapUriKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read first because onRequestPermissionsResult later uses param to choose between the
        // plain gallery and the gallery with video.
        param = getParam();

        // retained fragment --------------------------------------------------------------------------
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag lets a recreated activity reuse the existing instance
        // instead of adding a second one with the same tag.
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");

        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new RetainedFragment();
            // commitAllowingStateLoss avoids an IllegalStateException if the activity state has
            // already been saved when this runs.
            fm.beginTransaction().add(dataFragment, "mitanix_start_and_validate_attachment_retained_fragment").commitAllowingStateLoss();
        }
        //----------------------------------------------------------------------------------------------


        if (savedInstanceState == null) {
            // Runs only on first creation; after recreation, the picker or permission dialog
            // already launched delivers its result to the new instance, so starting it again would
            // open a second one.
            switch (param) {
                case CAMERA:
                    // askPermission returns false both while the system dialog is pending and when
                    // it shows the rationale dialog instead; only the pending case comes back
                    // through onRequestPermissionsResult.
                    if (AttachmentsState.isCameraAttachmentEnabled(this) && MitanixPermission.askPermission(this, MitanixPermission.Permission.CAMERA)) {
                        startCamera();
                    }
                    break;
                case GALLERY:
                    boolean hasAccess;
                    // Below API 33 (TIRAMISU) gallery access needs READ_EXTERNAL_STORAGE; from 33
                    // on it needs READ_MEDIA_IMAGES.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        hasAccess = AttachmentsState.isLibraryAttachmentEnabled() && MitanixPermission.askPermission(this, MitanixPermission.Permission.READ_EXTERNAL_STORAGE);
                    } else {
                        hasAccess = AttachmentsState.isLibraryAttachmentEnabled() && MitanixPermission.askPermission(this, MitanixPermission.Permission.READ_MEDIA_IMAGES);
                    }
                    if (hasAccess) {
                        startGallery();
                    }
                    break;

                case GALLERY_WITH_VIDEO:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        hasAccess = AttachmentsState.isLibraryAttachmentEnabled() && MitanixPermission.askPermission(this, MitanixPermission.Permission.READ_EXTERNAL_STORAGE);
                    } else {
                        hasAccess = AttachmentsState.isLibraryAttachmentEnabled() && MitanixPermission.askPermission(this, MitanixPermission.Permission.READ_MEDIA_IMAGES);
                    }
                    if (hasAccess) {
                        startGalleryWithVideo();
                    }
                    break;

                case DOCUMENT_EXPLORER:
                    // Document picking goes through the system picker and asks for no permission.
                    if (AttachmentsState.isDocumentAttachmentEnabled()) {
                        selectDocument();
                    }
                    break;
                // A param of -1 (no extras) or any unknown value starts nothing, and the activity
                // stays open without a result.
                default:
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Assumes every request code reaching this activity is a MitanixPermission ordinal. Any
        // other value makes values()[requestCode] throw.
        MitanixPermission.Permission permission = MitanixPermission.Permission.values()[requestCode];
        // An empty grantResults array, as when the request interaction is interrupted, counts as a
        // denial.
        Boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // if permission not granted, just quit this
        if (!permissionGranted) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Location, media and storage grants all resume with the gallery the origin asked for.
        switch (permission) {
            case CAMERA:
                // retry the take photo
                startCamera();
                break;
            case LOCATION:
            case READ_MEDIA_IMAGES:
            case READ_EXTERNAL_STORAGE:
                // retry the gallery
                if (param == GALLERY_WITH_VIDEO) {
                    startGalleryWithVideo();
                } else {
                    startGallery();
                }
                break;
            // POST_NOTIFICATIONS and WRITE_EXTERNAL_STORAGE grants resume nothing here, so the
            // activity stays open.
            default:
                break;
        }
    }

    int getParam() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, so extras without PARAM_KEY select
            // CAMERA, while no extras at all give -1.
            return extras.getInt(PARAM_KEY);
        }
        return -1;
    }

    //------------------------------------------------------------------------------------
    //  Methods


    private void sendChosenAttachment() {
        Intent intent = new Intent();
        if (mBitmapUriKey != null) {
            intent.setData(Uri.parse(mBitmapUriKey));
        }

        // The hasData and isRecycled checks keep a recycled or empty bitmap away from the
        // compressor.
        if(mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled())
        {
            try {
                ImageCompressor.compress(mImageData, Bitmap.CompressFormat.JPEG, 100);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the result is still sent with the image as it was.
                DimeLog.d("Failed to compress image (OutOfMemoryError), it will be sent without compression");
            }
        }

        this.setResult(RESULT_OK, intent);
        // The image stays reachable through the static mImageData and getSelectedImage after the
        // retained fragment copy is dropped.
        cleanRetainedFragment();
        finish();
    }

    private void sendFileAttachement(String path) {
        Intent intent = new Intent();
        if (mBitmapUriKey != null) {
            intent.setData(Uri.parse(mBitmapUriKey));
        }

        // Video and document results carry both the content URI as data and the resolved path
        // under FILE_URL.
        intent.putExtra(FILE_URL, path);

        this.setResult(RESULT_OK, intent);
        cleanRetainedFragment();
        finish();
    }

    void cleanRetainedFragment() {
        // get fragment to persist data
        FragmentManager fm = this.getSupportFragmentManager();
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        // Clears only the fragment's data; mImageData and mAttachmentData keep their values.
        dataFragment.setData(null);
    }

    @Override
    public void onBackPressed() {
        // cleaning data
        if(mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
            // Recycling here leaves mImageData set, so a later getSelectedImage returns an object
            // whose bitmap is no longer usable.
            mImageData.bitmap.recycle();
        }
        mLocation = null;
        cleanRetainedFragment();

        // finish current activity
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------
    // Activity result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_ACTIVITY_REQUEST || requestCode == PHOTO_CAMERA_ACTIVITY_REQUEST || requestCode == GALLERY_WITH_VIDEO_ACTIVITY_REQUEST) {
                // clean the existing bitmap if any
                if(mImageData != null && mImageData.hasData() && !mImageData.bitmap.isRecycled()) {
                    mImageData.bitmap.recycle();
                }
                mImageData = null;
                if (requestCode == GALLERY_ACTIVITY_REQUEST || requestCode == GALLERY_WITH_VIDEO_ACTIVITY_REQUEST) {
                    mBitmapUriKey = data.getDataString();
                    String mime = getApplicationContext().getContentResolver().getType(data.getData());
                    // A URI whose type the resolver cannot report is treated as a failed pick.
                    if (mime == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    // Any mime type containing "video", for example "video/mp4", takes the file
                    // path, so mImageData stays null for videos.
                    if (mime.toLowerCase().contains("video")) {
                        try {
                            String filePath = DMXUtils.getFilePath(data.getData(), getApplicationContext());
                            byte[] bytes = BitmapHelper.getBytes(getApplicationContext(), data.getData());
                            mAttachmentData = new AttachmentData(bytes);
                            sendFileAttachement(filePath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                        return;
                    }
                    try {
                        // If loading fails, mImageData stays null, and the check below turns that
                        // into RESULT_CANCELED.
                        mImageData = BitmapHelper.getImageData(this, data.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // CAMERA
                    mImageData = new ImageData(CameraIntentHelper.getCurrentImageBitmap(), null);
                    // add the photo taken to the gallery
                    CameraIntentHelper.galleryAddPic(this);
                }
                // Catches a failed gallery decode as well as a camera bitmap that came back empty.
                if(mImageData == null || !mImageData.hasData()) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // get fragment to persist data
                    RetainedFragment dataFragment = (RetainedFragment) this.getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
                    // The fragment receives the image just before sendChosenAttachment clears it
                    // again.
                    dataFragment.setData(mImageData);
                    sendChosenAttachment();
                }
            }
            else if (requestCode == SELECT_DOCUMENT_ACTIVITY_REQUEST) {
                // IOException here also covers FileNotFoundException, so any read failure cancels.
                try {
                    mBitmapUriKey = data.getDataString();
                    String filePath = DMXUtils.getFilePath(data.getData(), getApplicationContext());
                    byte[] bytes = BitmapHelper.getBytes(getApplicationContext(), data.getData());
                    mAttachmentData = new AttachmentData(bytes);
                    sendFileAttachement(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        } else {
            // A picker the user backed out of, or any non-OK result, cancels this activity too.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    //----------------------------------------------------------------------------------------
    // start method

    void startCamera() {
        // The camera helper keeps the captured image; onActivityResult fetches it with
        // getCurrentImageBitmap and then adds it to the gallery.
        CameraIntentHelper.dispatchTakePictureAndSaveIntent(this, PHOTO_CAMERA_ACTIVITY_REQUEST);
    }

    void startGallery() {
        // ACTION_PICK on external images offers images only; the video-capable variant is below.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GALLERY_ACTIVITY_REQUEST);
    }

    void startGalleryWithVideo() {
        Intent galleryWithVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type is narrowed by EXTRA_MIME_TYPES to video and image, and
        // onActivityResult then branches on the real type from the resolver.
        galleryWithVideoIntent.setType("*/*");
        String[] mimetypes = {"video/*", "image/*"};
        galleryWithVideoIntent.putExtra(Intent.EXTRA_MIME_TYPES,mimetypes);
        startActivityForResult(galleryWithVideoIntent, GALLERY_WITH_VIDEO_ACTIVITY_REQUEST);
    }

    void selectDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as
        // a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Filter to show only the supported document MIME types
        intent.setType("*/*");
        // Covers plain text, PDF and both the legacy binary and the OpenXML forms of Word,
        // PowerPoint and Excel.
        String[] mimetypes = {"text/plain",
                "application/pdf",
                "application/vnd.ms-powerpoint",
                "application/msword",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,mimetypes);

        // The reply is handled by the SELECT_DOCUMENT_ACTIVITY_REQUEST branch of onActivityResult.
        startActivityForResult(intent, SELECT_DOCUMENT_ACTIVITY_REQUEST);
    }

}
