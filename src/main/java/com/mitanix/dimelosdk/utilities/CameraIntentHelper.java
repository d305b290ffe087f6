/*
 * Launches the system camera so that it writes a photo into a fresh JPEG file owned by this app,
 * and lets the result handler read that photo back. dispatchTakePictureAndSaveIntent must run
 * first: it creates the file and stores its path in one static field, which getCurrentImagePath,
 * getCurrentImageBitmap and galleryAddPic all read. Each successful dispatch replaces that path,
 * so these methods refer to the latest capture.
 */
package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.mitanix.dimelosdk.helpers.DimeLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app into a file of this app, and remembers that file for the
 * result.
 */
public class CameraIntentHelper {

    /**
     * Shared by all callers and activities. It stays null until a file is created, and it keeps
     * the old path if a later file creation fails.
     */
    private static String mCurrentImagePath;

    /**
     * Creates the output file in the app's external files dir Pictures/ (in the internal files dir
     * when shared storage is unavailable) and starts the camera for requestCode. The file is handed
     * to the camera through the FileProvider "<package>.mitanix.fileprovider", whose paths must
     * cover that folder.
     */
    public static void dispatchTakePictureAndSaveIntent(Activity activity, int requestCode) {
        File imageFile;
        try {
            imageFile = createImageFile(activity);
        } catch (IOException e) {
            DimeLog.d("Cannot create the camera image file: " + e.getLocalizedMessage());
            // The camera is not started, so no result arrives for requestCode, and the previous
            // path stays in place.
            return;
        }
        // Set before the camera starts because the result handler finds the photo only through
        // this path.
        mCurrentImagePath = imageFile.getAbsolutePath();

        Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".mitanix.fileprovider", imageFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Without this grant, the camera app could not write through the content URI.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(takePictureIntent, requestCode);
    }

    @Nullable
    public static String getCurrentImagePath() {
        return mCurrentImagePath;
    }

    /**
     * The photo taken, or null when there is none or it cannot be decoded.
     */
    @Nullable
    public static Bitmap getCurrentImageBitmap() {
        if (mCurrentImagePath == null) {
            return null;
        }
        return BitmapFactory.decodeFile(mCurrentImagePath);
    }

    /**
     * Has the media scanner index the photo so that it shows in the gallery.
     */
    public static void galleryAddPic(Context context) {
        if (mCurrentImagePath == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{mCurrentImagePath}, new String[]{"image/jpeg"}, null);
    }

    private static File createImageFile(Context context) throws IOException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = context.getFilesDir();
        }
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("Cannot create " + storageDir);
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device locale. createTempFile
        // appends a unique part after the prefix, so two photos taken in the same second still get
        // different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
