package com.mitanix.dimelosdk.helpers.attachments;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide switches for each attachment kind, all on by default. Camera and location also need
 * device or app support.
 */
public class AttachmentsState {
    private static Boolean mLibraryAttachmentEnabled = true;
    private static Boolean mCameraAttachmentEnabled = true;
    private static Boolean mLocationAttachmentEnabled = true;

    /**
     * enabled should not be null, because the Context-taking checks unbox it with && and would
     * throw NullPointerException.
     */
    public static void toggleLibraryAttachmentState(Boolean enabled){
        mLibraryAttachmentEnabled = enabled;
    }

    public static void toggleCameraAttachmentState(Boolean enabled){
        mCameraAttachmentEnabled = enabled;
    }

    public static void toggleLocationAttachmentState(Boolean enabled){
        mLocationAttachmentEnabled = enabled;
    }

    public static void toggleAttachmentsState(Boolean enabled){
        toggleLibraryAttachmentState(enabled);
        toggleCameraAttachmentState(enabled);
        toggleLocationAttachmentState(enabled);
    }

    public static Boolean isLibraryAttachmentEnabled(){
        return mLibraryAttachmentEnabled;
    }

    public static Boolean isCameraAttachmentEnabled(Context context){
        // The user switch is tested first, so a disabled camera never queries the package manager.
        return mCameraAttachmentEnabled && detectCameraAvailable(context);
    }

    private static final String SDK_MAPS_PACKAGE_NAME = "com.ringcentral.edmessagingmapssdk.EngageDigitalMessagingMaps";

    public static Boolean isLocationAttachmentEnabled(Context context) {
        Boolean gmsApiKeyAvailable = detectGmsApiKeyAvailable(context);
        if (mLocationAttachmentEnabled && gmsApiKeyAvailable) {
            // The maps add-on must be on the classpath
            try {
                Class.forName(SDK_MAPS_PACKAGE_NAME);
            } catch (ClassNotFoundException e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isAttachmentsEnabled(Context context) {
        // Short-circuits, so when library attachments are on the location and camera checks never
        // run.
        return isLibraryAttachmentEnabled() || isLocationAttachmentEnabled(context) || isCameraAttachmentEnabled(context);
    }

    private static Boolean mCameraAvailable = null;

    /**
     * Computed once per process and kept in a static field. It needs a camera feature plus both
     * CAMERA and WRITE_EXTERNAL_STORAGE declared in the manifest.
     */
    public static Boolean detectCameraAvailable(Context context) {
        if (mCameraAvailable == null) {
            mCameraAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    && isPermissionInManifest(context, Manifest.permission.CAMERA)
                    && isPermissionInManifest(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return mCameraAvailable;
    }

    private static Boolean isPermissionInManifest(final Context context, final String permission) {
        List<String> requestedPermissionsList = null;

        PackageManager pm = context.getPackageManager();

        String[] requestedPermissions;

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;
            if (requestedPermissions != null && requestedPermissions.length > 0) {
                requestedPermissionsList = Arrays.asList(requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns false when the package is not found or when the manifest requests no
        // permissions.
        return requestedPermissionsList != null && requestedPermissionsList.contains(permission);
    }

    private static Boolean mGmsApiKeyAvailable = null;

    /**
     * Returns null until the Context overload has run at least once.
     */
    public static Boolean detectGmsApiKeyAvailable() {
        return mGmsApiKeyAvailable;
    }

    public static Boolean detectGmsApiKeyAvailable(Context context) {
        if (mGmsApiKeyAvailable == null) {
            // The key must be present and exactly 39 characters long. The result is cached for the
            // life of the process.
            mGmsApiKeyAvailable = getMetadata(context, "com.google.android.geo.API_KEY") != null && getMetadata(context, "com.google.android.geo.API_KEY").length() == 39;
        }
        return mGmsApiKeyAvailable;
    }

    private static String getMetadata(Context context, String key) {
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return null;
            }
            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }
}
