package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageCompressor;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;

import java.io.IOException;

public class StartAndValidateAttachmentProvider extends AppCompatActivity {

    //REQUEST CODE TO PROCESS DATA
    private static final int PHOTO_CAMERA_ACTIVITY_REQUEST = 2;
    private static final int GALLERY_ACTIVITY_REQUEST = 3;
    private static ImageData mImageData;
    private static Location mLocation;
    public static final String PARAM_KEY = "param";

    public static final int CAMERA = 0, GALLERY = 1;
    int param;
    private String mBitmapUriKey;

    public static Location getSelectedLocation() {
        Location tmp = mLocation;
        mLocation = null;
        return tmp;
    }
    public static ImageData getSelectedImage() {
        return mImageData;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mBitmapUriKey != null) {
            outState.putString("bitmap_uri_key", mBitmapUriKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        param = getParam();
        FragmentManager fm = getSupportFragmentManager();
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            fm.beginTransaction().add(dataFragment, "mitanix_start_and_validate_attachment_retained_fragment").commitAllowingStateLoss();
        }

        if(savedInstanceState == null) {
            switch (param) {
                case CAMERA:
                    if(AttachmentsState.isCameraAttachmentEnabled(this) && MitanixPermission.askPermission(this, MitanixPermission.Permission.CAMERA))
                        startCamera();
                    break;
                case GALLERY:
                    if(AttachmentsState.isLibraryAttachmentEnabled() && MitanixPermission.askPermission(this, MitanixPermission.Permission.WRITE_EXTERNAL_STORAGE))
                        startGallery();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        MitanixPermission.Permission permission = MitanixPermission.Permission.values()[requestCode];
        Boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if(!permissionGranted) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        switch (permission) {
            case CAMERA:
                startCamera();
                break;
            case WRITE_EXTERNAL_STORAGE:
            case LOCATION:
                startGallery();
                break;
        }
    }

    int getParam() {
        int param;

        Bundle myData = getIntent().getExtras();
        if (myData != null) {
            param = myData.getInt(PARAM_KEY);
        } else {
            param = -1;
        }
        return param;
    }

    private void sendChosenAttachment() {

        Intent data = new Intent();
        if(mBitmapUriKey != null) {
            data.setData(Uri.parse(mBitmapUriKey));
        }
        if(mImageData != null && mImageData.hasImage() && !mImageData.bitmap.isRecycled()) {
            try {
                ImageCompressor.compress(mImageData, Bitmap.CompressFormat.JPEG, 100);
            } catch (OutOfMemoryError outOfMemoryError) {
                DimeLog.d("Failed to compress image (OutOfMemoryError), it will be sent without compression");
            }
        }

        setResult(Activity.RESULT_OK, data);
        cleanRetainedFragment();
        finish();
    }
    void cleanRetainedFragment() {
        RetainedFragment dataFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        dataFragment.setData(null);
    }

    @Override
    public void onBackPressed() {
        /**
         * CANCEL PROCESS, FREE MEMORY
         */
        if(mImageData != null && mImageData.hasImage() && !mImageData.bitmap.isRecycled()) {
            mImageData.bitmap.recycle();
        }
        mLocation = null;
        cleanRetainedFragment();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case GALLERY_ACTIVITY_REQUEST:
                case PHOTO_CAMERA_ACTIVITY_REQUEST:
                    if(mImageData != null && mImageData.hasImage() && !mImageData.bitmap.isRecycled()) {
                        mImageData.bitmap.recycle();
                    }
                    mImageData = null;
                    if (requestCode == GALLERY_ACTIVITY_REQUEST){
                        try {
                            mImageData = BitmapHelper.getImageData(this, data.getData());
                            mBitmapUriKey = data.getDataString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mImageData = new ImageData(CameraIntentHelper.getCurrentImageBitmap(), null);
                        CameraIntentHelper.galleryAddPic(this);
                    }
                    if(mImageData == null) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else {
                        RetainedFragment dataFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
                        dataFragment.setData(mImageData);
                        sendChosenAttachment();
                    }
                    break;
            }
        }else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    void startCamera() {
        CameraIntentHelper.dispatchTakePictureAndSaveIntent(this, PHOTO_CAMERA_ACTIVITY_REQUEST);
    }

    void startGallery(){
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, GALLERY_ACTIVITY_REQUEST);
    }
}
