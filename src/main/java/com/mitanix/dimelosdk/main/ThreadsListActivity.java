package com.mitanix.dimelosdk.main;

import android.content.res.Configuration;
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

/**
 * Hosts the threads list fragment in R.id.thread_container and counts live instances in the static
 * refCount.
 */
public class ThreadsListActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /* --- Keeping track of app's initialization (registered or not to Mitanix) --- */
    public static final AtomicInteger refCount = new AtomicInteger(0);
    /* --- UI views --- */
    private Toolbar toolbar;
    /* --- Members --- */
    private ThreadsListFragment threadsListFragment;
    /**
     * Taken from the retained fragment in dealWithRetainedFragment, so it is set before
     * newThreadsListFragment() is called below.
     */
    private Mitanix mApiInstance;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* register to Mitanix */
        this.registerToMitanix();

        // Init XML
        setContentView(R.layout.rc_threads_activity);

        // Must run before the fragment is created, because it sets mApiInstance, which the
        // creation below uses.
        dealWithRetainedFragment();

        // After recreation the FragmentManager restores the fragment under this tag, so it is
        // reused rather than added a second time.
        threadsListFragment = (ThreadsListFragment) this.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");

        // Create fragment if it does not exist yet
        if (threadsListFragment == null) {
            // Create fragment
            threadsListFragment = mApiInstance.newThreadsListFragment();
            threadsListFragment.setToolbarVisibility(false);
            Bundle args = new Bundle();
            // A thread uuid from a notification is given to the fragment twice: as an argument and
            // through setThreadUuid.
            if (getIntent().getExtras() != null && getIntent().hasExtra("threadUuidFromNotif")) {
                args.putString("threadUuidFromNotif", getIntent().getStringExtra("threadUuidFromNotif"));
                threadsListFragment.setThreadUuid(getIntent().getStringExtra("threadUuidFromNotif"));
            }
            args.putBoolean("fromThreadActivity", true);
            threadsListFragment.setArguments(args);

            // Add to layout
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.thread_container, threadsListFragment, "mitanix_activity_thread_fragment");
            fragmentTransaction.commit();
        }

        // The toolbar must be looked up before initCustomization, which sets its title colour.
        toolbar = findViewById(R.id.toolbar);

        /* Customize Toolbar */
        this.initCustomization();

        //Hide actionBar option
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addActionBar") && !getIntent().getExtras().getBoolean("addActionBar")) {
            // Only an explicit addActionBar=false hides the toolbar. A missing extra keeps it
            // shown.
            toolbar.setVisibility(View.GONE);
        } else {
            // setSupportActionBar must come first, because customizeToolbar reads
            // getSupportActionBar().
            setSupportActionBar(toolbar);
            customizeToolbar(toolbar);
        }
    }

    /**
     * Customize displaying of the toolbar. If the "mitanix_toolbar_display_title" boolean was provided, we display it or not, depending on its value.
     * Otherwise, we always display the title.
     **/
    private void customizeToolbar(final Toolbar toolbar) {
        //background color
        int toolBarBackgroundColorId = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        //background drawable color tint
        int backgroundDrawableTintId = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        //background drawable
        int toolBarBackgroundDrawableId = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());


        if (toolBarBackgroundDrawableId != 0 && getSupportActionBar() != null) {

            Drawable backgroundDrawable;
            // The tint is applied only when the host app defines the tint colour.
            // DrawableCompat.setTint is used on the wrapped drawable.
            if (backgroundDrawableTintId != 0) {
                // Apply color on drawable
                backgroundDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, toolBarBackgroundDrawableId));
                DrawableCompat.setTint(backgroundDrawable, ContextCompat.getColor(this, backgroundDrawableTintId));
            } else {
                backgroundDrawable = ContextCompat.getDrawable(this, toolBarBackgroundDrawableId);
            }

            final ImageView toolbarBackgroundView = toolbar.findViewById(R.id.myToolbarBackground);
            toolbarBackgroundView.setImageDrawable(backgroundDrawable);
        }

        // Set toolbar_background_color from XML
        if (toolBarBackgroundColorId != 0) {
            // This colour is set on the toolbar itself, so it can sit alongside a drawable in the
            // background ImageView.
            int bkgColor = ContextCompat.getColor(this, toolBarBackgroundColorId);
            toolbar.setBackgroundColor(bkgColor);
        }

        //Set the usual blue color (use the one provided in the theme of the hosting application)
        if (toolBarBackgroundColorId == 0 && toolBarBackgroundDrawableId == 0) {
            // Used only when the host defines neither a background colour nor a drawable: the
            // theme colorPrimary, else blue_500.
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
                toolbar.setBackgroundColor(typedValue.data);
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_500));
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // getIdentifier returns 0 when the host app defines no drawable named
            // mitanix_navigation_icon, so the default icon stays.
            int drawableId = getResources().getIdentifier("mitanix_navigation_icon", "drawable", this.getPackageName());
            if (drawableId != 0) {
                toolbar.setNavigationIcon(drawableId);
            }
        }

        int displayTitleId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());

        //If the "display title" configuration was not provided or if it was provided and set to true
        if (displayTitleId == 0 || getResources().getBoolean(displayTitleId)) {
            // The action bar is set here, because this method is only called after
            // setSupportActionBar.
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            //Sets a custom title if one was provided in the "strings.xml" file
            int customTitleId = getResources().getIdentifier("rc_threads_title", "string", getPackageName());
            if (customTitleId != 0) {
                getSupportActionBar().setTitle(getString(customTitleId));
                if (threadsListFragment.getCustomization() != null && threadsListFragment.getCustomization().navigationBarTitleFont != null) {
                    // Relies on the title TextView being the toolbar's child at index 1. The font
                    // is applied only together with a custom title.
                    TextView titleTextView = (TextView) toolbar.getChildAt(1);
                    titleTextView.setTypeface(threadsListFragment.getCustomization().navigationBarTitleFont);
                }
            }
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Needs threadsListFragment and toolbar already set. Runs before customizeToolbar, which reads
     * the customization's title font.
     */
    private void initCustomization() {
        // Customize
        RcFragment.Customization customization = threadsListFragment.getCustomization();
        customization.init(getApplicationContext(), getResources());
        // Setup activity appearance
        Mitanix.getInstance().setupActivityAppearance(customization);
        // Toolbar title color
        toolbar.setTitleTextColor(customization.navigationBarTitleColor);
        // Apply customization
        customization.apply();
    }

    @Override
    protected void onDestroy() {
        // Balances the increment in onCreate, so refCount equals the number of instances between
        // onCreate and onDestroy.
        unRegisterFromMitanix();
        threadsListFragment = null;
        super.onDestroy();
    }

    /**
     * Register to Mitanix (thanks to the number of initialized activities of the app)
     **/
    private void registerToMitanix() {
        // refCount is static, so it is shared by every instance of this activity.
        refCount.incrementAndGet();
    }

    /**
     * Unregister from Mitanix (thanks to the number of initialized activities of the app)
     **/
    private void unRegisterFromMitanix() {
        refCount.decrementAndGet();
    }

    @Override
    public void onBackPressed() {
        Chat mitanixChat;
        // Back button has been pressed but there is still a conversation in the fragment(ie. not the ThreadList. The "backPressed" method of Chat takes charge of it)
        if (getSupportFragmentManager().findFragmentById(R.id.thread_container) instanceof Chat) {
            // The Chat is found by container id and then fetched by tag. It gets the first chance
            // to handle back, and true means it consumed it.
            mitanixChat = (Chat) getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
            if (mitanixChat.onBackPressed()) {
                if (mitanixChat.footerIsHidden() && getSupportActionBar() != null) {
                    // When the chat footer is hidden, the up arrow is shown again (there is no
                    // action bar when the activity was started without one).
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                return;
            }
        }

        super.onBackPressed();
    }

    private void dealWithRetainedFragment() {

        // An expired token is only logged here.
        if (getIntent().getStringExtra("mitanix_jwt") != null && !DMXJWT.isNotExpired(getIntent().getStringExtra("mitanix_jwt"))) {
            DimeLog.d("Error", "Expired signature");
        }
        // isNotExpired(null) is false, so a missing JWT plus an empty api secret extra also leaves
        // the screen. Execution then continues below.
        if (!DMXJWT.isNotExpired(getIntent().getStringExtra("mitanix_jwt")) && getIntent().getStringExtra("mitanix_api_secret") != null && getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
            if (NavUtils.getParentActivityName(this) == null) {
                onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        }
        // find the retained fragment on activity restarts
        FragmentManager fm = this.getSupportFragmentManager();
        // This fragment keeps the Mitanix instance across activity recreation, under this tag.
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_chat_activity_retained_fragment");

        // create the fragment and data the first time
        if (dataFragment == null) {

            // add the fragment
            dataFragment = new RetainedFragment();
            // The commit is asynchronous, but the local reference is used directly, so data can be
            // set at once.
            fm.beginTransaction().add(dataFragment, "mitanix_chat_activity_retained_fragment").commit();
        }

        // Only the first creation fetches the instance. Later recreations reuse the stored one.
        if (dataFragment.getData() == null) {
            dataFragment.setData(Mitanix.getInstancePrivate(this));
        }
        mApiInstance = (Mitanix) dataFragment.getData();

        // Both extras must be present. After that, parameters are filled when there is a JWT or a
        // non-empty secret.
        if (getIntent().hasExtra("mitanix_jwt") && getIntent().hasExtra("mitanix_api_secret")) {
            if (getIntent().getStringExtra("mitanix_jwt") != null || !(getIntent().getStringExtra("mitanix_api_secret").isEmpty())) {
                // The thread uuid is passed as null when rc_threadUuid is absent.
                mApiInstance.fillMitanixWithParameters(getIntent().getStringExtra("mitanix_device_token"), getIntent().getStringExtra("mitanix_api_key"), getIntent().getBooleanExtra("mitanix_debug", false),
                        getIntent().getStringExtra("mitanix_api_secret"), getIntent().getStringExtra("mitanix_domain_name"), getIntent().getStringExtra("mitanix_host_name"), getIntent().getStringExtra("mitanix_messageContext_info"),
                        getIntent().getStringExtra("mitanix_authentication_info"), getIntent().getStringExtra("mitanix_user_identifier"), getIntent().getStringExtra("mitanix_user_name"), getIntent().getStringExtra("mitanix_jwt"),
                        getIntent().hasExtra("rc_threadUuid") ? getIntent().getStringExtra("rc_threadUuid") : null, getIntent().getBooleanExtra("rc_threadEnabled", false));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (threadsListFragment != null) {
            threadsListFragment.onRotate(newConfig.orientation);
        }
    }

}
