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

public class MitanixPermission extends AppCompatActivity {

    /**
     * Each constant's ordinal indexes the array built by getPermissionsInfo and is also used as
     * the request code, so the enum order and that array's order must stay the same.
     */
    public enum Permission {
        CAMERA, LOCATION, WRITE_EXTERNAL_STORAGE
    }

    private static class PermissionInfo {
        String androidPermission;
        int explanation;

        PermissionInfo(String androidPermission, int explanation) {
            this.androidPermission = androidPermission;
            this.explanation = explanation;
        }
    }

    /**
     * Returns true only if the permission is already granted. False means either a rationale
     * dialog was shown or a request was made; a request's result arrives with the request code
     * equal to the permission's ordinal.
     */
    public static Boolean askPermission(Activity activity, Permission permission) {
        int permissionIntVal = permission.ordinal();
        PermissionInfo permissionInfo = getPermissionsInfo(activity)[permissionIntVal];
        if (ContextCompat.checkSelfPermission(activity, permissionInfo.androidPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // When a rationale is due, no request is made here; the dialog sends the user to the app's
        // system settings instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionInfo.androidPermission)) {
            displayExplanation(activity, permission, permissionInfo);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permissionInfo.androidPermission}, permissionIntVal);
        }
        return false;
    }

    public static Boolean askPermission(Fragment fragment, Permission permission) {
        int permissionIntVal = permission.ordinal();
        PermissionInfo permissionInfo = getPermissionsInfo(fragment.getActivity())[permissionIntVal];
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permissionInfo.androidPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (fragment.shouldShowRequestPermissionRationale(permissionInfo.androidPermission)) {
            displayExplanation(fragment.getActivity(), permission, permissionInfo);
        } else {
            // For a nested fragment, the request is made on the parent fragment, so the parent's
            // result callback receives it.
            if (fragment.getParentFragment() != null) {
                fragment.getParentFragment().requestPermissions(new String[]{permissionInfo.androidPermission}, permissionIntVal);
            } else {
                fragment.requestPermissions(new String[]{permissionInfo.androidPermission}, permissionIntVal);
            }
        }
        return false;
    }

    /**
     * The array is rebuilt on every call. Its entries must follow the Permission enum order.
     */
    private static PermissionInfo[] getPermissionsInfo(Context context) {
        return new PermissionInfo[]{
                new PermissionInfo(Manifest.permission.CAMERA, Mitanix.getInstance().getStringIdentifier(context, "permission_camera_explanation", R.string.rc_permission_camera_explanation)),
                new PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION, Mitanix.getInstance().getStringIdentifier(context, "permission_location_explanation", R.string.rc_permission_location_explanation)),
                new PermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE, Mitanix.getInstance().getStringIdentifier(context, "permission_library_explanation", R.string.rc_permission_library_explanation))
        };
    }

    private static void displayExplanation(final Activity activity, Permission permission, PermissionInfo permissionInfo) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(Mitanix.getInstance().getString(activity, "permission_explanation_title", R.string.rc_permission_explanation_title))
                .setMessage(activity.getResources().getString(permissionInfo.explanation))
                .setPositiveButton(activity.getResources().getString(R.string.rc_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOpenAppSettingsActivity(activity);
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.rc_cancel_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }


    /**
     * Does nothing when there is no activity.
     */
    private static void startOpenAppSettingsActivity(Activity context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        // The settings screen opens in its own task, keeps no history and stays out of recents, so
        // it does not linger once the user returns.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
