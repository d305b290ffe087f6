/*
 * Shows the chat fragment full screen, with an optional toolbar. onCreate adds one to a static
 * count and gets a Mitanix instance that a retained fragment keeps. It fills that instance from
 * intent extras, then reuses or creates the chat fragment and styles it and the toolbar. Toolbar
 * styling comes from resources looked up by name in the host app's package, and a missing resource
 * falls back to the theme or a default color. onDestroy undoes the count.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.utilities.DMXJWT;

import java.util.concurrent.atomic.AtomicInteger;

public class ChatActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static and atomic, so all instances share one value: the number created minus the number
     * destroyed, for example 1 while one chat screen is open.
     */
    public static final AtomicInteger refCount = new AtomicInteger(0); // increment when created, decrement when destroyed
    private Toolbar toolbar;

    private Chat mitanixChat;
    /**
     * Set only in dealWithRetainedFragment from the retained fragment's data, and used to create
     * the chat fragment.
     */
    Mitanix mApiInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Counted before anything else runs; onDestroy's decrement balances this once per
        // instance.
        registerToMitanix();

        setContentView(R.layout.mitanix_full_screen_chat);

        // Must come before the fragment lookup below, because creating a new chat fragment needs
        // mApiInstance.
        dealWithRetainedFragment();

        // is fragment already here?
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so reusing it keeps a second chat fragment out of the container.
        mitanixChat = (Chat) fm.findFragmentByTag("mitanix_activity_chat_fragment");
        if (mitanixChat == null) {
            mitanixChat = mApiInstance.newChatFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.chat_container, mitanixChat, "mitanix_activity_chat_fragment");
            ft.commit();
        }

        toolbar = findViewById(R.id.toolbar);

        // Reads mitanixChat and sets the toolbar's title color, so it must follow both assignments
        // above.
        initCustomization();

        // The toolbar is hidden only when the "addActionBar" extra exists and is false; with no
        // extras or no such key, it is shown and styled.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addActionBar") && !getIntent().getExtras().getBoolean("addActionBar")) {
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
            customizeToolbar(toolbar);
        }
    }

    private void dealWithRetainedFragment() {
        // Only logs; it fires when a JWT extra is present but DMXJWT reports it expired.
        if (getIntent().getStringExtra("mitanix_jwt") != null && !DMXJWT.isNotExpired(getIntent().getStringExtra("mitanix_jwt"))) {
            DimeLog.d("Error", "Expired signature");
        }
        // Leaves the screen when DMXJWT rejects the JWT extra and the secret extra is present but
        // empty; the method still runs on afterwards.
        if (!DMXJWT.isNotExpired(getIntent().getStringExtra("mitanix_jwt"))
                && getIntent().getStringExtra("mitanix_api_secret") != null && getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
            if (NavUtils.getParentActivityName(this) == null) {
                onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        }

        // find the retained fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        // Found by tag, this fragment and its data survive activity recreation.
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_chat_activity_retained_fragment");

        // create the fragment the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new RetainedFragment();
            fm.beginTransaction().add(dataFragment, "mitanix_chat_activity_retained_fragment").commit();
        }

        // The instance is fetched only when the retained fragment holds none, so a restart reuses
        // the same Mitanix object.
        if (dataFragment.getData() == null) {
            dataFragment.setData(Mitanix.getInstancePrivate(this));
        }

        mApiInstance = (Mitanix) dataFragment.getData();

        // Parameters are pushed only when both keys exist and the JWT is non-null or the secret is
        // non-empty; JWT null with secret "" skips it.
        if (getIntent().hasExtra("mitanix_jwt") && getIntent().hasExtra("mitanix_api_secret") &&
                (getIntent().getStringExtra("mitanix_jwt") != null || !getIntent().getStringExtra("mitanix_api_secret").isEmpty())) {
            mApiInstance.fillMitanixWithParameters(
                    getIntent().getStringExtra("mitanix_device_token"),
                    getIntent().getStringExtra("mitanix_api_key"),
                    getIntent().getBooleanExtra("mitanix_debug", false),
                    getIntent().getStringExtra("mitanix_api_secret"),
                    getIntent().getStringExtra("mitanix_domain_name"),
                    getIntent().getStringExtra("mitanix_host_name"),
                    getIntent().getStringExtra("mitanix_messageContext_info"),
                    getIntent().getStringExtra("mitanix_authentication_info"),
                    getIntent().getStringExtra("mitanix_user_identifier"),
                    getIntent().getStringExtra("mitanix_user_name"),
                    getIntent().getStringExtra("mitanix_jwt"),
                    null,
                    false);
        }
    }

    private void customizeToolbar(Toolbar toolbar) {
        // getIdentifier returns 0 when the host app defines no such resource, and each check below
        // treats 0 as "not customized".
        int backgroundColorId = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        int tintId = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        int toolbarBackgroundDrawableId = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());

        if (toolbarBackgroundDrawableId != 0 && getSupportActionBar() != null) {
            Drawable drawable;
            // Wrapping the drawable lets DrawableCompat apply the tint across API levels.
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
        // Can apply together with the drawable: the color goes on the toolbar itself, and the
        // drawable goes on the image view inside it.
        if (backgroundColorId != 0) {
            final int color = ContextCompat.getColor(this, backgroundColorId);
            toolbar.setBackgroundColor(color);
        }

        // The fallback applies only when neither a color nor a drawable was found: the theme's
        // colorPrimary, or blue_500 if the theme lacks it.
        if (backgroundColorId == 0 && toolbarBackgroundDrawableId == 0) {
            TypedValue outValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true)) {
                toolbar.setBackgroundColor(outValue.data);
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_500));
            }
        }

        // inject navigation icon when in app
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // With no parent activity declared, the up arrow behaves like back, so the fragment
            // still gets first refusal; otherwise it navigates to the parent.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NavUtils.getParentActivityName(ChatActivity.this) == null) {
                        onBackPressed();
                    } else {
                        NavUtils.navigateUpFromSameTask(ChatActivity.this);
                    }
                }
            });
            final int navigationId = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            if (navigationId != 0) {
                toolbar.setNavigationIcon(navigationId);
            }
        }

        // inject title when in app
        final int displayTitleId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        // The title is hidden only when the bool resource exists and is false; without the
        // resource the title is shown.
        if (displayTitleId != 0 && !getResources().getBoolean(displayTitleId)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            final int titleId = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
            if (titleId != 0) {
                getSupportActionBar().setTitle(getString(titleId));
                // The font comes from the fragment's customization, so mitanixChat must already be
                // set when this runs.
                if (mitanixChat.getCustomization() != null && mitanixChat.getCustomization().navigationBarTitleFont != null) {
                    ((TextView) toolbar.getChildAt(1)).setTypeface(mitanixChat.getCustomization().navigationBarTitleFont);
                }
            }
        }
    }

    private void initCustomization() {
        // The title color is read after setupActivityAppearance, so any value that call sets on
        // the customization is used. apply runs last.
        RcFragment.Customization fragmentCustomization = mitanixChat.getCustomization();
        fragmentCustomization.init(getApplicationContext(), getResources());
        Mitanix.getInstance().setupActivityAppearance(fragmentCustomization);
        toolbar.setTitleTextColor(fragmentCustomization.navigationBarTitleColor);
        fragmentCustomization.apply();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back event first. A true result means it handled it, and the
        // activity stays. There is no fragment yet when onCreate closes the screen (expired JWT).
        if (mitanixChat != null && mitanixChat.onBackPressed()) {
            return;
        }
        // Reached only when there is no fragment or the fragment did not consume the event.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Paired with registerToMitanix in onCreate. The fragment reference is then dropped so the
        // destroyed fragment is no longer held.
        unRegisterFromMitanix();
        mitanixChat = null;
        super.onDestroy();
    }

    private void registerToMitanix() {
        // The updated count that is returned is ignored.
        refCount.incrementAndGet();
    }

    private void unRegisterFromMitanix() {
        // The returned count is ignored; each instance calls this once, in onDestroy.
        refCount.decrementAndGet();
    }
}
