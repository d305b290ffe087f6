/*
 * Shows one attachment image full screen and lets the user share it. onCreate reads the colours
 * and the data URL from the launch extras, styles the toolbar, then asks the SDK's data manager
 * for the attachment. The load callbacks switch a ViewFlipper between its pages and keep the
 * loaded ImageData in a field. The share menu item writes that ImageData to a file under the app's
 * files directory and passes a FileProvider content URI to a system chooser, so sharing only goes
 * ahead once a load has succeeded.
 */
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
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AttachmentActivity extends AppCompatActivity {
    /**
     * Launch-extra key for the attachment URL; when the extra is absent, onCreate passes an empty
     * string to the data manager.
     */
    public static final String DATA_URL_ARG = "dataURL";

    private DMXZoomageView image;
    /**
     * Set only in onSuccess; while it is null, the share item falls through to the superclass
     * handler.
     */
    private ImageData mImageData;
    /**
     * Read from the extras with -2 as the fallback, and applied later as the colour filter on the
     * share icon.
     */
    private int navigationBarItemTintColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitanix_attachment_activity);
        final Bundle extras = getIntent().getExtras();
        this.navigationBarItemTintColor = extras.getInt("navigationBarItemTintColor", -2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(extras.getInt("navigationBarTitleColor", -2));
        setSupportActionBar(toolbar);
        customizeToolbar(toolbar);

        String dataUrl = extras.getString(DATA_URL_ARG, "");
        final ViewFlipper attachmentLayout = findViewById(R.id.attachment_layout);
        image = findViewById(R.id.image);
        ImageView reloadImage = findViewById(R.id.reload_image);
        image.setContentDescription(Mitanix.getInstance().getString(this, "attachment_img", R.string.rc_attachment_img));
        reloadImage.setContentDescription(Mitanix.getInstance().getString(this, "reload_img", R.string.rc_reload_img));

        // The data manager is reached through the SDK singleton, so without an instance the
        // activity closes before any load starts.
        if (!com.mitanix.dimelosdk.main.Mitanix.isInstantiated()) {
            finish();
            return;
        }

        Mitanix.MitanixInternal mitanixInternal = com.mitanix.dimelosdk.main.Mitanix.getInstancePrivate(this).mMitanixInternal;
        // Flipper child 0 is shown before the load runs, child 1 holds the image after success,
        // and child 2 is shown on error.
        mitanixInternal.dataManager.getAttachmentData(dataUrl, new DataManager.AttachmentViewUpdaterCallback() {
            @Override
            public void onTaskStartWaiting() {

            }

            @Override
            public void onPreExecute() {
                attachmentLayout.setDisplayedChild(0);
            }

            @Override
            public void onSuccess(ImageData imageData, boolean takenFromCache) {
                mImageData = imageData;

                // GIFs are handed to Glide as raw bytes; other types use the bitmap that the data
                // manager has already decoded.
                if (imageData.isGif()) {
                    com.mitanix.dimelosdk.main.Mitanix.disableGlideModules();
                    Glide.with(getApplicationContext())
                            .load(imageData.raw)
                            .into(image);
                } else {
                    image.setImageBitmap(imageData.bitmap);
                }
                attachmentLayout.setDisplayedChild(1);
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                attachmentLayout.setDisplayedChild(2);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mitanix_share_button, menu);
        menu.getItem(0).setTitle(Mitanix.getInstance().getString(this, "share", R.string.rc_share));
        Drawable shareIcon = menu.getItem(0).getIcon();
        // mutate() gives this icon its own drawable state, so the colour filter does not also tint
        // other users of the same drawable resource.
        shareIcon.mutate();
        shareIcon.setColorFilter(this.navigationBarItemTintColor , PorterDuff.Mode.SRC_IN);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Sharing needs the share item, loaded data and a known type, because the type supplies
        // both the file extension and the MIME type.
        if (id == R.id.share_button && mImageData != null && mImageData.hasData() && !mImageData.isUnknown()) {

            File imagePath = new File(getFilesDir(), "mitanix_shared_images");
            // The name is fixed apart from its extension, so each share reuses the same file, and
            // FileOutputStream truncates it before writing.
            File newFile = new File(imagePath, "shared_image." + mImageData.type.toString());

            FileOutputStream out = null;
            try {
                // If directory or file does not exists, create it
                if (imagePath.exists() || imagePath.mkdir()) {
                    if (newFile.exists() || newFile.createNewFile()) {
                        out = new FileOutputStream(newFile);
                        if (!mImageData.isGif()) {
                            try {
                                // Quality 100 requests the least lossy output; lossless formats
                                // ignore the value.
                                mImageData.bitmap.compress(mImageData.type.toCompressFormat(), 100, out);
                            } catch (OutOfMemoryError oome) {
                                DimeLog.d("Failed to compress image (OutOfMemoryError), it will be shared without compression");
                            }
                        } else {
                            // GIF bytes are copied unchanged, since Bitmap.compress has no GIF
                            // format and a single bitmap would keep only one frame.
                            out.write(mImageData.raw, 0, mImageData.raw.length);
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Nothing is shared from a file that could not be written.
                e.printStackTrace();
                return false;
            }
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The authority is the package name plus this suffix and must match a FileProvider
            // declared in the manifest; otherwise getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".mitanix.fileprovider", newFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mImageData.contentType());
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // The read grant lets the receiving app open the content URI without access to this
            // app's private files directory.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, Mitanix.getInstance().getString(this, "share", R.string.rc_share)));

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Looks up optional resources by name in the host app's package, where getIdentifier returns 0
     * for any that are not defined. A background drawable, optionally tinted, goes into a child
     * ImageView, and a background colour goes on the toolbar itself. When neither is defined, the
     * theme's colorPrimary is used instead.
     */
    private void customizeToolbar(Toolbar toolbar) {
        int toolbarBackgroundColorMID = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        int toolbarBackgroundDrawableTintMID = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        int toolbarBackgroundDrawableMID = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());

        if (toolbarBackgroundDrawableMID != 0 && getSupportActionBar() != null) {
            Drawable backgroundImage;
            if (toolbarBackgroundDrawableTintMID != 0) {
                Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, toolbarBackgroundDrawableMID));
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, toolbarBackgroundDrawableTintMID));
                backgroundImage = wrappedDrawable;
            } else {
                backgroundImage = ContextCompat.getDrawable(this, toolbarBackgroundDrawableMID);
            }
            ImageView toolbarBackgroundView = toolbar.findViewById(R.id.myToolbarBackground);
            toolbarBackgroundView.setImageDrawable(backgroundImage);
        }
        // This can apply together with the drawable above; the colour is set on the toolbar, and
        // the drawable sits in its child view.
        if (toolbarBackgroundColorMID != 0) {
            int colorValue = ContextCompat.getColor(this, toolbarBackgroundColorMID);
            toolbar.setBackgroundColor(colorValue);
        }

        // The theme colour is the fallback only when the host defines neither the colour nor the
        // drawable; a tint resource alone does not count.
        if (toolbarBackgroundColorMID == 0 && toolbarBackgroundDrawableMID == 0) {
            TypedValue outValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true)) {
                int colorValue = outValue.data;
                toolbar.setBackgroundColor(colorValue);
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // The host's navigation icon replaces the default up arrow only when it is defined.
            int navigationMID = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            if (navigationMID != 0) {
                toolbar.setNavigationIcon(navigationMID);
            }
        }

        int displayTitleID = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        // The title stays visible unless the host defines this bool as false, so a missing
        // resource counts as true.
        if (displayTitleID != 0 && !getResources().getBoolean(displayTitleID)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            int titleMID = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
            // A custom title string and font apply only when the host defines this title resource;
            // otherwise the toolbar keeps its default title.
            if (titleMID != 0) {
                getSupportActionBar().setTitle(getString(titleMID));
                // Bundle.getBinder is available from API 18 (JELLY_BEAN_MR2), so older devices
                // keep the default title font.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("navigationBarTitleFont") != null) {
                        Typeface font =
                                ((MitanixBinder) getIntent().getExtras().getBinder("navigationBarTitleFont")).getNavigationBarTitleFont();
                        // The title TextView is taken to be the toolbar's second child view.
                        if (font != null) {
                            ((TextView) toolbar.getChildAt(1)).setTypeface(font);
                        }
                    }
                }
            }

        }
    }
}
