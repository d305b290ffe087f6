/*
 * Decides which attachment options may be offered. The per-kind enable flags are static,
 * process-wide state, all true until a toggle method changes them. Each flag is combined with
 * checks of the app's manifest, the platform version, device features or loadable classes. The
 * camera and maps-key checks cache their first result in static fields that nothing here resets,
 * so later calls ignore a different Context.
 */
package com.mitanix.dimelosdk.helpers.attachments;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mitanix.dimelosdk.utilities.DMXUtils;

public class AttachmentsState {

    /**
     * A null passed to a toggle is stored as is. Getters that combine flags with && or ! unbox
     * them and would then throw NullPointerException.
     */
    private static Boolean mLibraryAttachmentEnabled = true;
    private static Boolean mCameraAttachmentEnabled = true;
    private static Boolean mLocationAttachmentEnabled = true;
    private static Boolean mVideoAttachmentEnabled = true;
    private static Boolean mDocumentAttachmentEnabled = true;
    /**
     * null means not computed yet; detectCameraAvailable fills it on first use.
     */
    private static Boolean mCameraAvailable = null;

    public static void toggleLibraryAttachmentState(Boolean state){
        mLibraryAttachmentEnabled = state;
    }

    public static void toggleCameraAttachmentState(Boolean state){
        mCameraAttachmentEnabled = state;
    }

    public static void toggleLocationAttachmentState(Boolean state){
        mLocationAttachmentEnabled = state;
    }

    public static void toggleVideoAttachmentState(Boolean state){
        mVideoAttachmentEnabled = state;
    }

    public static void toggleDocumentAttachmentState(Boolean state){
        mDocumentAttachmentEnabled = state;
    }

    /**
     * Sets all five kinds but leaves the cached camera and maps-key results unchanged.
     */
    public static void toggleAttachmentsState(Boolean state){
        AttachmentsState.toggleLibraryAttachmentState(state);
        AttachmentsState.toggleCameraAttachmentState(state);
        AttachmentsState.toggleLocationAttachmentState(state);
        AttachmentsState.toggleVideoAttachmentState(state);
        AttachmentsState.toggleDocumentAttachmentState(state);
    }

    public static Boolean isLibraryAttachmentEnabled(){
        return mLibraryAttachmentEnabled;
    }

    public static Boolean isGalleryWithVideoAttachmentEnabled(){
        // Needs both the library and video flags, with no permission check, unlike
        // isVideoAttachmentEnabled.
        return isLibraryAttachmentEnabled() && mVideoAttachmentEnabled;
    }

    public static Boolean isDocumentAttachmentEnabled(){
        return mDocumentAttachmentEnabled;
    }

    /**
     * Check all required permissions and device capability
     * @return if camera photo attachment option can be offered.
     */
    public static Boolean isCameraAttachmentEnabled(Context context){
        return mCameraAttachmentEnabled && detectCameraAvailable(context);
    }

    /**
     * Check all required permissions
     * @return if video attachment option can be offered.
     */
    public static Boolean isVideoAttachmentEnabled(Context context){
        // Video depends on the library flag as well as on its own flag.
        if(!mVideoAttachmentEnabled || !mLibraryAttachmentEnabled) {
            return false;
        }

        // API 33 and later check READ_MEDIA_VIDEO, while older versions check
        // READ_EXTERNAL_STORAGE, each through DMXUtils.isPermissionInManifest.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return DMXUtils.isPermissionInManifest(context, Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            return DMXUtils.isPermissionInManifest(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Check the maps API key and the presence of the maps SDK
     * @return if location attachment option can be offered.
     */
    public static Boolean isLocationAttachmentEnabled(Context context){
        boolean result = false;
        if(!mLocationAttachmentEnabled) {
            return false;
        }
        // The result is true only when the API-key check passes and the maps class loads;
        // Class.forName also initialises that class when it succeeds.
        if(detectGmsApiKeyAvailable(context)) {
            result = true;
            try {
                Class.forName(SDK_MAPS_CLASS_NAME);
            } catch (ClassNotFoundException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks whether some attachment option can be offered.
     * @return if there is a attachment options that can be offered to the user or not
     */
    public static Boolean isAttachmentsEnabled(Context context){
        // Short-circuits: if the library flag is on, the context checks never run and their caches
        // stay unfilled. Video is not listed because isVideoAttachmentEnabled also needs the
        // library flag.
        return isLibraryAttachmentEnabled() ||
                isLocationAttachmentEnabled(context) ||
                isCameraAttachmentEnabled(context) ||
                isDocumentAttachmentEnabled();
    }

    public static Boolean detectCameraAvailable(Context context){
        // Computed once per process from the first Context given. From API 30 only the camera
        // permission check counts. Below it, the device must also report FEATURE_CAMERA_ANY and
        // the WRITE_EXTERNAL_STORAGE check must pass.
        if(mCameraAvailable == null) {

            mCameraAvailable = DMXUtils.isPermissionInManifest(context, Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                mCameraAvailable = mCameraAvailable
                        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                        && DMXUtils.isPermissionInManifest(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
        }

        return mCameraAvailable;
    }

    /**
     * Cached maps-key result: null until detectGmsApiKeyAvailable(Context) runs, then fixed for
     * the process.
     */
    private static Boolean mGmsApiKeyAvailable = null;

    /**
     * Returns the cached result of detectGmsApiKeyAvailable(Context context), or null if it has not run yet.
     */
    public static Boolean detectGmsApiKeyAvailable(){
        return mGmsApiKeyAvailable;
    }
    public static Boolean detectGmsApiKeyAvailable(Context context){
        if(mGmsApiKeyAvailable == null) {
            // The metadata value must be non-null and exactly 39 characters long; any other length
            // counts as no key. Example: a 38-character value caches false.
            mGmsApiKeyAvailable = getMetadata(context, "com.google.android.geo.API_KEY")  != null
                    && getMetadata(context, "com.google.android.geo.API_KEY").length() == 39;
        }
        return mGmsApiKeyAvailable;
    }

    private static final String SDK_MAPS_CLASS_NAME =
        "com.ringcentral.edmessagingmapssdk.EngageDigitalMessagingMaps";

    /**
     * Reads a string entry from the app's manifest meta-data. It returns null when the package is
     * not found, when there is no meta-data bundle, or when Bundle.getString has no string for the
     * key.
     */
    private static String getMetadata(Context context, String key) {
        try {
            PackageManager packageManager  = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return (appInfo.metaData == null) ? null : appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
