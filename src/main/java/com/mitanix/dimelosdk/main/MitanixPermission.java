package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitanix.dimelosdk.R;

/**
 * Utility class to handle easily the need of a permission for mitanix
 */
public class MitanixPermission extends AppCompatActivity {

    /**
     * Each constant's ordinal indexes the array built in getPermissionsInfo and is also sent as
     * the permission request code. onRequestPermissionsResult maps the code back with
     * values()[requestCode]. Reordering or inserting constants therefore needs the same change in
     * that array.
     */
    public enum Permission {
        POST_NOTIFICATIONS,
        LOCATION,
        CAMERA,
        WRITE_EXTERNAL_STORAGE,
        READ_EXTERNAL_STORAGE,
        READ_MEDIA_IMAGES
    }

    /**
     * Holds a manifest permission and the string id shown in the rationale dialog. The
     * one-argument constructor leaves explanation at 0.
     */
    private static class PermissionInfo {
        // the android permission
        String androidPermission;

        // the explanation id
        int explanation;

        PermissionInfo(String androidPermission, int explanation) {
            this.androidPermission = androidPermission;
            this.explanation = explanation;
        }

        PermissionInfo(String androidPermission) {
            this.androidPermission = androidPermission;
        }
    }



    /**
     * Returns true only when the permission is already granted. Otherwise it either shows the
     * rationale dialog or starts the system request, and returns false. The outcome of the system
     * request reaches the activity's onRequestPermissionsResult with the ordinal as request code.
     */
    public static Boolean askPermission(Activity activity, Permission permission) {
        int permissionIntVal = permission.ordinal();
        // The array is rebuilt on every call, so explanation ids are resolved against this
        // activity each time.
        PermissionInfo permissionInfo = getPermissionsInfo(activity)[permissionIntVal];

        // if permission is allowed => return true
        if (ContextCompat.checkSelfPermission(activity,
                permissionInfo.androidPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // permission is not allowed => request permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permissionInfo.androidPermission)) {
            // This dialog explains why the user should accept the permission
            displayExplanation(activity, permission, permissionInfo);
        } else {
            // display permission native dialog to request permission
            ActivityCompat.requestPermissions(activity, new String[]{permissionInfo.androidPermission}, permissionIntVal);
        }
        // it is false here, maybe we should display a dialog to explain it to the user ?
        return false;
    }

    /**
     * try to request permission for the given permission, if the permission is granted, return true
     * if the permission was already asked and denied, return false here
     */
    public static Boolean askPermissionWithoutRetry(Fragment fragment, Permission permission) {
        return askPermissionCallback(fragment, permission, false);
    }

    /**
     * ask for a permission to the given fragment
     * if it was already asked, explain means to put it in active by settings to the user
     */
    public static Boolean askPermission(Fragment fragment, Permission permission) {
        return askPermissionCallback(fragment, permission, true);
    }



    /**
     * With withRetry false the rationale dialog is never shown and the system request is always
     * made, even after an earlier denial.
     */
    private static Boolean askPermissionCallback(Fragment fragment, Permission permission, boolean withRetry) {
        int permissionIntVal = permission.ordinal();
        PermissionInfo permissionInfo = getPermissionsInfo(fragment.getActivity())[permissionIntVal];

        // if permission is allowed => return true
        if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                permissionInfo.androidPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // permission is not allowed => request permission
        if (withRetry && fragment.shouldShowRequestPermissionRationale(
                permissionInfo.androidPermission)) {
            // This dialog explains why the user should accept the permission
            displayExplanation(fragment.getActivity(), permission, permissionInfo);
        } else if (fragment.getParentFragment() != null) {
            // For a nested fragment the request goes through the parent, so the parent's
            // onRequestPermissionsResult gets the result.
            fragment.getParentFragment().requestPermissions(new String[]{permissionInfo.androidPermission}, permissionIntVal);
        } else {
            fragment.requestPermissions(new String[]{permissionInfo.androidPermission}, permissionIntVal);
        }

        // it is false here, maybe we should display a dialog to explain it to the user ?
        return false;
    }


    /**
     * Entry order must match the Permission enum, because callers index this array by ordinal.
     * WRITE_EXTERNAL_STORAGE uses the camera explanation. READ_EXTERNAL_STORAGE and
     * READ_MEDIA_IMAGES share the library explanation. POST_NOTIFICATIONS has no explanation id.
     */
    private static PermissionInfo[] getPermissionsInfo(Context context) {
        return new PermissionInfo[]{
                new PermissionInfo(Manifest.permission.POST_NOTIFICATIONS),
                new PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION, Mitanix.getInstance().getStringIdentifier(context, "permission_location_explanation", R.string.rc_permission_location_explanation)),
                new PermissionInfo(Manifest.permission.CAMERA, Mitanix.getInstance().getStringIdentifier(context, "permission_camera_explanation", R.string.rc_permission_camera_explanation)),
                new PermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE, Mitanix.getInstance().getStringIdentifier(context, "permission_camera_explanation", R.string.rc_permission_camera_explanation)),
                new PermissionInfo(Manifest.permission.READ_EXTERNAL_STORAGE, Mitanix.getInstance().getStringIdentifier(context, "permission_library_explanation", R.string.rc_permission_library_explanation)),
                new PermissionInfo(Manifest.permission.READ_MEDIA_IMAGES, Mitanix.getInstance().getStringIdentifier(context, "permission_library_explanation", R.string.rc_permission_library_explanation))
        };
    }

    /**
     * Creates an explanation dialog for denied permission
     *
     * @param activity       owner of this dialog
     * @param permission     permission denied
     * @param permissionInfo android permission (cf manifest) and explanation to display in case of previous ask permission denied
     */
    private static void displayExplanation(final Activity activity, Permission permission, PermissionInfo permissionInfo) {

        // This is reached only when the system reports that a rationale should be shown. No
        // request is made from here. The user can open the app settings or dismiss the dialog, and
        // in both cases the caller has already received false. Without an explanation id (0) the
        // dialog has no message.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Mitanix.getInstance().getString(activity, "permission_explanation_title", R.string.rc_permission_explanation_title)).setMessage(permissionInfo.explanation != 0 ? activity.getResources().getString(permissionInfo.explanation) : null).setPositiveButton(activity.getResources().getString(R.string.rc_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // open app settings
                startOpenAppSettingsActivity(activity);
            }
        }).setNegativeButton(activity.getResources().getString(R.string.rc_cancel_button_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * open the given activity to the app settings
     */
    private static void startOpenAppSettingsActivity(Activity context) {
        // A null activity opens nothing.
        if (context == null) return;

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name makes the details screen show this app's
        // settings.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);

        // The settings screen opens in a new task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out
        // of the back stack and the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(uri);
        context.startActivity(intent);
    }

}
