package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXZoomageView.DMXZoomageView;
import com.mitanix.dimelosdk.utilities.MitanixBinder;
import com.mitanix.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Full-screen viewer for one attachment, loaded from the URL passed under DATA_URL_ARG. A toolbar
 * share action is available once the image has loaded.
 */
public class AttachmentActivity extends AppCompatActivity {
    public static final String DATA_URL_ARG = "dataURL";

    private DMXZoomageView image;
    private ImageData mImageData;

    private int navigationBarItemTintColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitanix_attachment_activity);

        Bundle extras = getIntent().getExtras();
        // -2 is the fallback when the launcher set no tint. The value is kept for
        // onCreateOptionsMenu, which runs after onCreate.
        navigationBarItemTintColor = extras.getInt("navigationBarItemTintColor", -2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(extras.getInt("navigationBarTitleColor", -2));
        setSupportActionBar(toolbar);
        customizeToolbar(toolbar);

        // An absent extra becomes an empty string, so getAttachmentData always receives a non-null
        // URL.
        final String data_url = extras.getString(DATA_URL_ARG, "");

        // The callbacks below switch children by index: 0 while loading, 1 once the image is
        // shown, 2 on error.
        final ViewFlipper attachment_layout = (ViewFlipper) findViewById(R.id.attachment_layout);

        image = (DMXZoomageView) findViewById(R.id.image);

        ImageView reload_image = findViewById(R.id.reload_image);
        image.setContentDescription(Mitanix.getInstance().getString(this, "attachment_img", R.string.rc_attachment_img));
        reload_image.setContentDescription(Mitanix.getInstance().getString(this, "reload_img", R.string.rc_reload_img));
        // Without an instantiated SDK there is no data manager to load from, so the screen closes
        // at once.
        if (!Mitanix.isInstantiated()) {
            finish();
            return;
        }

        Mitanix.getInstancePrivate(this).mMitanixInternal.dataManager.getAttachmentData(data_url, new DataManager.AttachmentViewUpdaterCallback() {
            @Override
            public void onTaskStartWaiting() {
            }

            @Override
            public void onPreExecute() {
                attachment_layout.setDisplayedChild(0);
            }

            @Override
            public void onSuccess(ImageData imageData, boolean takenFromCache) {
                // Kept so the share action can write the same image. Until this runs, the share
                // item is ignored.
                mImageData = imageData;
                // GIFs are loaded from their raw bytes through Glide so all frames play. Other
                // images are shown from the decoded bitmap.
                if (imageData.isGif()) {
                    Mitanix.disableGlideModules();
                    Glide.with(getApplicationContext())
                            .load(imageData.raw)
                            .into(image);
                } else {
                    image.setImageBitmap(imageData.bitmap);
                }
                attachment_layout.setDisplayedChild(1);
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                attachment_layout.setDisplayedChild(2);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mitanix_share_button, menu);
        menu.getItem(0).setTitle(Mitanix.getInstance().getString(this, "share", R.string.rc_share));
        Drawable shareIcon = menu.getItem(0).getIcon();
        // mutate() gives this icon its own state, so the color filter does not tint other uses of
        // the same drawable resource.
        shareIcon.mutate();
        shareIcon.setColorFilter(navigationBarItemTintColor, PorterDuff.Mode.SRC_IN);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Sharing runs only after an image of a known type has loaded. Any other case falls
        // through to the default handling.
        if (itemId == R.id.share_button && mImageData != null && mImageData.hasImage() && !mImageData.isUnknown()) {
            File imagesFolder = new File(getFilesDir(), "mitanix_shared_images");
            // One fixed name per type, so each share overwrites the previous file of that type
            // instead of adding new ones.
            File newFile = new File(imagesFolder, "shared_image." + mImageData.type.toString());
            FileOutputStream out = null;
            try {
                // If the folder or the file cannot be created, the share is cancelled with false.
                if (!imagesFolder.exists() && !imagesFolder.mkdir()) {
                    return false;
                } else if (!newFile.exists() && !newFile.createNewFile()) {
                    return false;
                }
                out = new FileOutputStream(newFile);
                if (!mImageData.isGif()) {
                    try {
                        // Static images are re-encoded from the bitmap at quality 100. GIFs are
                        // written as their raw bytes to keep every frame.
                        mImageData.bitmap.compress(mImageData.type.toCompressFormat(), 100, out);
                    }
                    catch(OutOfMemoryError oome) {
                        // An OutOfMemoryError while encoding is only logged. The file is shared as
                        // it stands.
                        DimeLog.d("Failed to compress image (OutOfMemoryError), it will be shared without compression");
                    }
                } else {
                    out.write(mImageData.raw, 0, mImageData.raw.length);
                }
            } catch (Exception e) {
                // Write errors are only logged, and the share intent below is still sent.
                e.printStackTrace();
            } finally {
                // The stream is closed in finally so the file descriptor is released even when
                // writing fails.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The authority must match a FileProvider declared in the host app's manifest. A
            // mismatch makes getUriForFile throw IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".mitanix.fileprovider", newFile);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mImageData.contentType());
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Without this read grant the chosen app cannot open the content URI.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, Mitanix.getInstance().getString(this, "share", R.string.rc_share)));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Styling comes from resources the host app may define by name. getIdentifier returns 0 for
     * any that are absent, so each block applies only what exists.
     */
    private void customizeToolbar(Toolbar toolbar) {
        int backgroundColorId = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        int tintId = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        int toolbarBackgroundDrawableId = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());

        // A tint resource, when present, is applied through a DrawableCompat wrapper before the
        // drawable is placed behind the toolbar.
        if (toolbarBackgroundDrawableId != 0 && getSupportActionBar() != null) {
            Drawable drawable;
            if (tintId != 0) {
                Drawable newDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, toolbarBackgroundDrawableId));
                DrawableCompat.setTint(newDrawable, ContextCompat.getColor(this, tintId));
                drawable = newDrawable;
            } else {
                drawable = ContextCompat.getDrawable(this, toolbarBackgroundDrawableId);
            }
            ImageView toolbarBackground = toolbar.findViewById(R.id.myToolbarBackground);
            toolbarBackground.setImageDrawable(drawable);
        }
        if (backgroundColorId != 0) {
            final int color = ContextCompat.getColor(this, backgroundColorId);
            toolbar.setBackgroundColor(color);
        }

        // With neither override, the theme's colorPrimary is used. If the theme does not resolve
        // it, the layout's background stays.
        if (backgroundColorId == 0 && toolbarBackgroundDrawableId == 0) {
            TypedValue outValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true)) {
                toolbar.setBackgroundColor(outValue.data);
            }
        }

        // inject navigation icon when in app
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            final int navigationId = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            // 0 means the host defines no custom icon, so the default up indicator stays.
            if (navigationId != 0) {
                toolbar.setNavigationIcon(navigationId);
            }
        }

        // inject title when in app
        final int displayTitleId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        // The title is hidden only when the host defines this bool as false. An absent resource
        // leaves the title shown.
        if (displayTitleId != 0 && !getResources().getBoolean(displayTitleId)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            final int titleId = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
            if (titleId != 0) {
                getSupportActionBar().setTitle(getString(titleId));
                // The font arrives as a binder extra and is applied only when a title string
                // resource exists. The toolbar's child at index 1 must be the title TextView.
                if (Build.VERSION.SDK_INT >= 18 && getIntent().getExtras() != null && getIntent().getExtras().getBinder("navigationBarTitleFont") != null) {
                    MitanixBinder binder = (MitanixBinder) getIntent().getExtras().getBinder("navigationBarTitleFont");
                    Typeface tf = binder.getNavigationBarTitleFont();
                    if (tf != null) {
                        ((TextView) toolbar.getChildAt(1)).setTypeface(tf);
                    }
                }
            }
        }
    }
}
