/*
 * Stateless static helpers grouped by topic. The metric helpers read display metrics or framework
 * dimensions by name, and return 0 when a dimension is missing. The Uri helpers form a chain:
 * getFilePath delegates to getPathFromUri. That method uses the path of file Uris and the _data
 * column of content Uris through queryString. Failing both, copyToCacheDir names the content and
 * copies its stream into the cache dir. getContentType and getExtension work from file names only,
 * never from file contents.
 */
package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.helpers.DimeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: screen metrics, files and Uris, permissions, connectivity and small view
 * adjustments.
 */
public class DMXUtils {

    /**
     * Returned whenever no type can be derived from the name.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    //==============================================================================================
    // Metrics
    //==============================================================================================

    /**
     * Converts dp to px with the system display density, so no Context is needed. For example
     * 4 dp on a 2.625 density screen gives 11 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Full height of the display in px, system bars included.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, unlike getMetrics, which gives the size left to
        // the app.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Height in px of the status bar, from the framework dimension; 0 when it has none.
     */
    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity.getResources(), "status_bar_height");
    }

    /**
     * Height in px of the navigation bar, from the framework dimension. When onlyIfShown is true,
     * 0 is returned unless the bar takes room at the bottom of the display: the display height
     * left to apps is then smaller than the real one (not so with hardware keys, or with the bar
     * on the side in landscape).
     */
    public static int getNavigationBarHeight(Activity activity, boolean onlyIfShown) {
        if (onlyIfShown) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics appMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            activity.getWindowManager().getDefaultDisplay().getMetrics(appMetrics);
            // Real 2400 px against app 2274 px means the bar takes 126 px at the bottom, so the
            // dimension is returned.
            if (realMetrics.heightPixels <= appMetrics.heightPixels) {
                return 0;
            }
        }
        return getSystemDimension(activity.getResources(), "navigation_bar_height");
    }

    /**
     * Height in px of the soft keyboard over the window of view, 0 when it is closed. The part of
     * the window hidden at the bottom counts as keyboard only above 15% of the window height;
     * below that it is the navigation bar.
     */
    public static int getKeyboardHeight(View view) {
        Rect visibleFrame = new Rect();
        view.getWindowVisibleDisplayFrame(visibleFrame);
        int windowHeight = view.getRootView().getHeight();
        int hiddenHeight = windowHeight - visibleFrame.bottom;
        // Window 2000 px with a visible bottom at 1300 hides 700 px, above 300, so 700 is
        // returned; 126 hidden px give 0.
        return hiddenHeight > windowHeight * 0.15 ? hiddenHeight : 0;
    }

    private static int getSystemDimension(Resources resources, String name) {
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the framework has no dimension by that name.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    //==============================================================================================
    // Views
    //==============================================================================================

    /**
     * Row background: selectedColor while pressed or selected, normalColor otherwise.
     */
    public static StateListDrawable getStateListDrawable(int normalColor, int selectedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        // StateListDrawable uses the first state set that matches, so the empty catch-all set must
        // come last or it would shadow the others.
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }

    /**
     * Sizes the round unread badge for the text it shows ("99+" above 99): a circle for one digit,
     * widened to a pill for longer texts. The height is kept, or fixed from the measured or text
     * height when it wraps its content.
     */
    public static void resizeBadgeViewSize(TextView badgeView, int unreadCount) {
        ViewGroup.LayoutParams params = badgeView.getLayoutParams();
        if (params == null) {
            return;
        }
        String text = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
        int height = params.height > 0 ? params.height : badgeView.getMeasuredHeight();
        if (height <= 0) {
            // Used before the first measure: 30 px text gives a 48 px height.
            height = Math.round(badgeView.getTextSize() * 1.6f);
        }
        int textWidth = Math.round(badgeView.getPaint().measureText(text)) + badgeView.getPaddingLeft() + badgeView.getPaddingRight();
        // Height 48 with "5" measuring 16 px including padding gives max(48, 16 + 24) = 48, a
        // circle. "99+" at 40 px gives 64, a pill.
        params.width = Math.max(height, textWidth + height / 2);
        params.height = height;
        badgeView.setLayoutParams(params);
    }

    //==============================================================================================
    // Dates
    //==============================================================================================

    public static boolean isSameYear(Date date) {
        // Both calendars use the device's default time zone, and "now" is read on every call.
        Calendar now = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return now.get(Calendar.YEAR) == other.get(Calendar.YEAR);
    }

    //==============================================================================================
    // System
    //==============================================================================================

    /**
     * True when there is an active, connected network.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing default network gives null, so the result is false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the app's manifest requests the permission. False when the package is not found
     * or when the manifest requests no permissions.
     */
    public static boolean isPermissionInManifest(Context context, String permission) {
        List<String> requestedPermissionsList = null;

        PackageManager pm = context.getPackageManager();

        String[] requestedPermissions;

        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS is what fills requestedPermissions.
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;
            if (requestedPermissions != null && requestedPermissions.length > 0) {
                requestedPermissionsList = Arrays.asList(requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return requestedPermissionsList != null && requestedPermissionsList.contains(permission);
    }

    //==============================================================================================
    // Files
    //==============================================================================================

    /**
     * Deletes the file, or the folder and all its content. Returns false if anything is left.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        boolean deleted = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // The compound assignment still calls deleteDir after a failure, so as much as
                // possible gets removed.
                deleted &= deleteDir(child);
            }
        }
        // delete() runs after the children, because a folder that still has content cannot be
        // deleted; it is called even when a child failed.
        return dir.delete() && deleted;
    }

    /**
     * Lower-case extension of the file name of path, without the dot; "" when it has none. For
     * example "/sdcard/Doc.PDF" gives "pdf".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last segment is examined, so a dot in a folder name is ignored: "/a.b/file"
        // gives "". "x.tar.gz" gives "gz", and "a." gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * MIME type of a local file from its extension, "application/octet-stream" when unknown. For
     * example "/sdcard/a.pdf" gives "application/pdf".
     */
    public static String getContentType(String path) {
        if (path == null) {
            return DEFAULT_CONTENT_TYPE;
        }
        String extension = getExtension(path);
        // MimeTypeMap is tried first; URLConnection's name table serves as the fallback.
        String contentType = extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(path);
        }
        return contentType != null ? contentType : DEFAULT_CONTENT_TYPE;
    }

    /**
     * Same as getPathFromUri(context, uri).
     */
    @Nullable
    public static String getFilePath(Uri uri, Context context) {
        return getPathFromUri(context, uri);
    }

    /**
     * Local file path for a file:// or content:// Uri. A content Uri gives the path of its _data
     * column (MediaStore rows); one without it (documents from other apps) is copied into the
     * cache dir under its display name, and the copy's path is returned. Null when the Uri cannot
     * be resolved.
     */
    @Nullable
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path, such as one parsed from
        // "/sdcard/x.jpg".
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as http, cannot be resolved locally.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String path = queryString(context, uri, MediaStore.MediaColumns.DATA);
        if (path != null) {
            return path;
        }
        return copyToCacheDir(context, uri);
    }

    /**
     * Value of column in the first row for uri, or null. Providers that do not know the column
     * may throw; that also gives null.
     */
    @Nullable
    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex gives -1 when the provider left the column out of the result.
                if (index != -1) {
                    return cursor.getString(index);
                }
            }
        } catch (IllegalArgumentException | SecurityException e) {
            DimeLog.d("No " + column + " for " + uri + ": " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Nullable
    private static String copyToCacheDir(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            // The name falls back to the extension of the provider's MIME type: "image/png" gives
            // "attachment.png", and an unknown type gives "attachment".
            name = "attachment" + (extension != null ? "." + extension : "");
        }
        // Only the last segment is kept, so a name from another app cannot leave the cache dir.
        File file = new File(context.getCacheDir(), new File(name).getName());
        // Try-with-resources closes both streams, including on failure.
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }
            // A previous copy under the same name is overwritten.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // The stream is copied 8 KB at a time until read returns -1.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            DimeLog.d("Cannot copy " + uri + ": " + e.getLocalizedMessage());
            return null;
        }
    }
}
