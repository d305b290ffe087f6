/*
 * Holds the chat SDK's single shared instance and the settings it registers with, and handles its
 * push notifications and chat screens. setup creates the instance once, and its init builds the
 * connection and data manager before handing itself to the connection. Each identity setter (API
 * key or secret, host or domain, user, JWT, device token) stores and persists its value, sets
 * mNeedsRegistration, and usually posts a delayed registerIfNeeded, which registers the app once a
 * JWT can be produced. Push payloads enter through consumeReceivedRemoteNotification, which
 * filters by version and identity, updates unread counts and stored messages, then shows a
 * notification or updates the registered chat fragments. Static fields such as mThreadsEnabled and
 * the notification thread data are read by the nested displayer and by putExtras, so setup must
 * run before any of them.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.TwoParamCallable;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.DMXData;
import com.mitanix.dimelosdk.utilities.DMXJWT;
import com.mitanix.dimelosdk.utilities.MitanixTaskDelayer;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Mitanix {

    /**
     * Lowercase letters and digits with hyphens only inside, and no dots; \A and \z anchor the
     * whole input, so find() works as a full match. For example "acme-1" passes, while "Acme",
     * "a.b" and "-a" fail.
     */
    private final Pattern domainNamePattern = Pattern.compile("\\A[a-z\\d]([a-z\\d\\-]*[a-z\\d])?\\z");
    /**
     * One or more dot-separated labels of letters, digits and inner hyphens, anchored at both
     * ends. "chat.example.org" passes; "a..b" and "host-" fail.
     */
    private final Pattern hostNamePattern = Pattern.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");


    /**
     * Global switch for the inline reply action. displayNotification adds the action only when
     * this and the per-payload internalInteractiveNotification are both true.
     */
    public static boolean interactiveNotification = true;



    /**
     * Overwritten for every consumed payload: it is true only when the payload's "category" is
     * "interactive".
     */
    private boolean internalInteractiveNotification = true;
    public static final boolean isCacheEnabled = false;

    /**
     * Replaced by every addMessageViewUpdaterCallback call. The callbacks read this field, not a
     * captured local, so an older callback acts on whichever delayer was created last.
     */
    private MitanixTaskDelayer polling;

    /**
     * Static, so the threads-or-single-chat choice applies to activities, fragments, intents and
     * notification handling all at once.
     */
    private static Boolean mThreadsEnabled = false;

    private static String mPushNotificationService = MitanixInternal.PushNotificationServiceName.FCM;

    protected static final String MITANIX_DEFAULT_HOSTNAME = ".messaging.chatservice.example";

    protected static String RC_DEFAULT_PROTOCOL = "https";

    /**
     * Chat fragments registered through registerChat. consumeNotification checks their visibility
     * and updates the first one's unread label; openWebView uses the last one.
     */
    private ArrayList<Chat> mChats;
    /**
     * Threads list fragments registered through registerThread. The first one is reloaded when a
     * notification is not displayed in threads mode.
     */
    private ArrayList<ThreadsListFragment> mThreadsListFragment;
    private MitanixListener mMitanixListener;

    private String mApiKey;
    private String mDomainName;
    private String mHostName;
    private String mInstallationIdentifier;
    private String mDeviceToken;


    private String mUserIdentifier;
    /**
     * Sent as the "extra" claim of a JWT signed locally, and replaced by the "extra" claim of a
     * JWT passed to setJwt.
     */
    private JSONObject mAuthenticationInfo;
    private String mUserName;
    private String mJwt;
    private JSONObject mMessageContextInfo;

    /**
     * The notification fields below are static, so putExtras, which is static, can copy them into
     * intents built by the displayer.
     */
    private static String threadUuidFromNotif;
    private static String userNameFromNotif;
    private static String avatarUrlFromNotif;
    private static int currentThreadUnreadCount;
    /**
     * Thread currently open in threads mode. consumeNotification compares it with incoming message
     * threads, and new threads list fragments and sent messages carry it.
     */
    private String threadUuid;

    private String mStaticMapsApiKey;

    MitanixInternal mMitanixInternal;

    /**
     * Set by each setter that affects identity or endpoint. Only registerIfNeeded clears it, and
     * only at the moment it calls registerApp.
     */
    private boolean mNeedsRegistration;
    /**
     * Raw bytes decoded from the hex secret; getJwt signs with them and getApiSecret re-encodes
     * them as hex.
     */
    private byte[] mApiSecret;

    /**
     * Main-looper handler shared by all instances, created on the first registerIfNeeded call.
     */
    private static Handler handler;
    /**
     * Counts the registrations actually started; it is never reset.
     */
    private int mRegisterIfNeededCycle;
    private boolean mDebug;

    private static Mitanix mInstance;
    /**
     * Serves as both the SharedPreferences file name and the key inside it.
     */
    private static final String PREF_UNIQUE_ID_KEY = "Mitanix_installationIdentifier";

    private boolean isDeviceConnected;
    /**
     * In-memory guard so the receiver component is enabled or disabled only on a state change. The
     * package manager persists the component state itself, while this flag starts false in every
     * new process.
     */
    private boolean isConnectionStateReceiverStarted;

    /**
     * Internal SDK components and app data.
     */
    static class MitanixInternal {
        /**
         * The only two values setPushNotificationService accepts, both lowercase.
         */
        private static class PushNotificationServiceName {
            private static final String FCM = "fcm";
            private static final String HMS = "hms";
        }

        /**
         * versionName of the host app; it stays null if the package lookup in init fails.
         */
        public String appVersion;
        public String packageName;

        public MitanixConnection connection;
        public DataManager dataManager;

        private MitanixInternal() {
        }
    }

    /**
     * Every callback has a default, so subclasses override only the events they care about.
     */
    public static abstract class MitanixListener {
        public MitanixListener() {
        }

        /**
         * consumeNotification calls this only when a subclass overrides it. The default true
         * therefore never decides display; the visibility checks do.
         */
        public boolean mitanixShouldDisplayNotificationWithText(Mitanix mitanix, String message) {
            return true;
        }

        /**
         * getMethod returns the public method as resolved on the runtime class. Its declaring
         * class is MitanixListener exactly when no subclass overrides it.
         */
        private boolean isMitanixShouldDisplayNotificationWithTextOverridden() {
            // A failed lookup counts as not overridden, which sends consumeNotification to its
            // visibility checks.
            try {
                return !getClass().getMethod("mitanixShouldDisplayNotificationWithText", new Class[]{Mitanix.class, String.class}).getDeclaringClass().equals(MitanixListener.class);
            } catch (NoSuchMethodException e) {
                return false;
            }
        }

        public void mitanixDidBeginNetworkActivity(Mitanix mitanix) {
        }

        public void mitanixDidEndNetworkActivity(Mitanix mitanix) {
        }

        public void mitanixChatDidSendMessage() {
        }

        public void mitanixChatDidReceiveNewMessages() {
        }

        @Deprecated
        public void mitanixChatMessageSendFail(MitanixConnection.MitanixError error) {
        }

        public void onOpen(Mitanix mitanix) {
        }

        public void onClose(Mitanix mitanix) {
        }

        public void onLocationButtonClick(Chat chat) {
        }

        /**
         * Default false: the SDK handles the URL itself unless a subclass returns true.
         */
        public boolean rcShouldDelegateUrlOpening(URI url) {
            return false;
        }
    }

    /**
     * Idempotent: only the first call creates and initializes the instance; later calls ignore the
     * context and return the same object.
     */
    public static Mitanix setup(Context context) {
        if (mInstance == null) {
            mInstance = new Mitanix();
            mInstance.init(context);
        }
        return Mitanix.getInstance();
    }

    /**
     * Throws IllegalStateException until setup has run, so public code paths fail fast instead of
     * using a half-built SDK.
     */
    public static Mitanix getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("\"Mitanix.getInstance()\" cannot be called before \"Mitanix.setup()\" (Mitanix must be initialized)");
        } else {
            return mInstance;
        }
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    /**
     * Package-private variant that runs setup on demand, for internal entry points that can fire
     * before the app called setup.
     */
    static Mitanix getInstancePrivate(Context context) {
        if (mInstance == null) {
            setup(context);
        }

        return mInstance;
    }

    /**
     * Sets Glide up with a default GlideBuilder on the connection's context, but only when Glide
     * is not set up yet and the instance exists; otherwise it does nothing.
     */
    static void disableGlideModules() {
        if (!Glide.isSetup()) {
            if (mInstance != null) Glide.setup(new com.bumptech.glide.GlideBuilder(mInstance.mMitanixInternal.connection.mContext));
        }
    }

    // getters and setters
    public String getThreadUuid() {
        return threadUuid;
    }

    void setThreadUuid(String threadUuid) {
        this.threadUuid = threadUuid;
    }

    /**
     * Fill Mitanix with params
     */
    public void fillMitanixWithParameters(String mitanix_device_token, String mitanix_api_key, boolean mitanix_debug, String mitanix_api_secret, String mitanix_domain_name, String mitanix_host_name,
                                         String mitanix_messageContext_info, String mitanix_authentication_info, String mitanix_user_identifier, String mitanix_user_name, String mitanix_jwt,
                                         String threadUuid, boolean threadsEnabled) {

        // A non-empty host name takes precedence over the domain name, so mitanix_host_name must
        // be non-null here. Either setter throws IllegalArgumentException on an invalid value,
        // which aborts the rest of this method.
        if (mitanix_host_name.isEmpty()) {
            setDomainName(mitanix_domain_name);
        } else {
            setHostName(mitanix_host_name);
        }

        // Each setter below persists its value and may post its own delayed registration. The 500
        // ms delay lets these calls finish before a registration attempt reads the flag.
        setDeviceToken(mitanix_device_token);

        setInternalApiKey(mitanix_api_key);

        // An empty secret is only logged here, so it never reaches setInternalApiSecret's
        // exception. A non-empty secret of odd length still throws.
        if (mitanix_api_secret != null && mitanix_api_secret.length() > 0) {
            setInternalApiSecret(mitanix_api_secret);
        } else {
            DimeLog.d("Error", "Invalid apiSecret");
        }

        // Both parses share one try block, so malformed messageContext JSON also skips the
        // authentication info. The error is printed and the method carries on.
        try {
            if (mitanix_messageContext_info != null && !mitanix_messageContext_info.equals("")) {
                setMessageContextInfo(new JSONObject(mitanix_messageContext_info));
            }

            if (mitanix_authentication_info != null && !mitanix_authentication_info.equals("")) {
                setAuthenticationInfo(new JSONObject(mitanix_authentication_info));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These two setters clear mJwt. setJwt then sees any non-null token as new and overwrites
        // identifier, name and authentication info from its payload, whereas a null token leaves
        // the explicit values in place.
        setUserIdentifier(mitanix_user_identifier);
        setUserName(mitanix_user_name);
        setDebug(mitanix_debug);
        setJwt(mitanix_jwt);

        // A null thread UUID keeps whatever thread was already set.
        if (threadUuid != null) {
            setThreadUuid(threadUuid);
        }

        setThreadsEnabled(threadsEnabled);
    }

    public Boolean isThreadsEnabled() {
        return mThreadsEnabled;
    }

    /**
     * Affects only later decisions; an existing BasicNotificationDisplayer keeps the activity it
     * chose when it was built.
     */
    public void setThreadsEnabled(Boolean threadsEnabled) {
        mThreadsEnabled = threadsEnabled;
    }

    public String getPushNotificationService() {
        return mPushNotificationService;
    }

    /**
     * Null resets to "fcm". Other values are lowercased, so "HMS" becomes "hms", and anything
     * besides the two names throws without changing the current value.
     */
    public void setPushNotificationService(String pushNotificationService) {
        if (pushNotificationService == null) {
            pushNotificationService = MitanixInternal.PushNotificationServiceName.FCM;
        } else {
            pushNotificationService = pushNotificationService.toLowerCase();
            if (!pushNotificationService.equals(MitanixInternal.PushNotificationServiceName.FCM) && !pushNotificationService.equals(MitanixInternal.PushNotificationServiceName.HMS)) {
                throw new IllegalArgumentException("Rc: Invalid push notification service name (must be fcm or hms).");
            }
        }

        mPushNotificationService = pushNotificationService;
    }


    /**
     * The keys match the parameter names of fillMitanixWithParameters. Null values become "",
     * except the JWT, which stays null. This needs mInstance to be set, since it reads every value
     * from the singleton.
     */
    private static Intent putExtras(Intent intent) {
         // Thread extras are added only in threads mode. "rc_threadUuid" carries the raw value,
         // possibly null, while "threadUuidFromNotif" turns null into "".
         if(mThreadsEnabled){
              intent.putExtra("threadUuidFromNotif", threadUuidFromNotif != null ? threadUuidFromNotif : "")
                    .putExtra("mitanix_user_name_from_notif", userNameFromNotif != null ? userNameFromNotif : "")
                    .putExtra("mitanix_avatar_url_from_notif", avatarUrlFromNotif != null ? avatarUrlFromNotif : "")
                    .putExtra("rc_threadUuid", threadUuidFromNotif)
                    .putExtra("rc_threadEnabled", mThreadsEnabled)
                    .putExtra("mitanix_current_thread_unread_count", currentThreadUnreadCount);
        }

        // Some getters have side effects: getDeviceToken may load and cache the stored token, and
        // getJwt may sign and cache a new token. The secret travels as the hex string from
        // getApiSecret.
        return intent.putExtra("mitanix_device_token", mInstance.getDeviceToken()!=null?mInstance.getDeviceToken():"")
                .putExtra("mitanix_api_key", mInstance.getApiKey()!= null?mInstance.getApiKey():"")
                .putExtra("mitanix_api_secret", mInstance.getApiSecret()!= null?mInstance.getApiSecret():"")
                .putExtra("mitanix_debug", mInstance.getDebug())
                .putExtra("mitanix_domain_name", mInstance.getDomainName()!= null?mInstance.getDomainName():"")
                .putExtra("mitanix_host_name", mInstance.getHostName()!= null?mInstance.getHostName():"")
                .putExtra("mitanix_messageContext_info", mInstance.getMessageContextInfo() != null ? mInstance.getMessageContextInfo().toString() : "")
                .putExtra("mitanix_authentication_info", mInstance.getAuthenticationInfo() != null ? mInstance.getAuthenticationInfo().toString() : "")
                .putExtra("mitanix_user_identifier", mInstance.getUserIdentifier() != null ? mInstance.getUserIdentifier().toString() : "")
                .putExtra("mitanix_user_name", mInstance.getUserName() != null ? mInstance.getUserName().toString() : "")
                .putExtra("mitanix_jwt", mInstance.getJwt() != null ? mInstance.getJwt().toString() : null);

    }


    /**
     * Private so the instance can only be created through setup, which also runs init.
     */
    private Mitanix() {
    }

    public boolean isInternalInteractiveNotification() {
        return internalInteractiveNotification;
    }

    public void setInternalInteractiveNotification(boolean internalInteractiveNotification) {
        this.internalInteractiveNotification = internalInteractiveNotification;
    }

    /**
     * Reads the persisted identifier, or on first launch generates a random UUID and saves it with
     * apply (an asynchronous write). The value then stays the same across launches for as long as
     * the app's preferences survive.
     */
    private synchronized String createInstallationIdentifier(Context context) {
        if (mInstallationIdentifier == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID_KEY, Context.MODE_PRIVATE);
            mInstallationIdentifier = sharedPrefs.getString(PREF_UNIQUE_ID_KEY, null);

            if (mInstallationIdentifier == null) {
                mInstallationIdentifier = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID_KEY, mInstallationIdentifier);
                editor.apply();
            }
        }

        return mInstallationIdentifier;
    }

    /**
     * Synchronized with createInstallationIdentifier, so readers see the assigned value; it is
     * non-null after init.
     */
    public synchronized String getInstallationIdentifier() {
        return mInstallationIdentifier;
    }

    /**
     * The order matters: the collections and internal holder come first, then the installation
     * identifier, connection and data manager. postInit runs last because initWithAPI receives the
     * connection's shared holder, and mNeedsRegistration starts true so the first registration
     * attempt proceeds.
     */
    private Mitanix init(Context context) {
        mChats = new ArrayList<>();
        mThreadsListFragment = new ArrayList<>();
        mMitanixInternal = new MitanixInternal();

        mMitanixInternal.packageName = context.getPackageName();

        // Detect which attachment features are available on this device and app
        AttachmentsState.detectGmsApiKeyAvailable(context);
        AttachmentsState.detectCameraAvailable(context);


        try {
            // Flag 0 asks only for basic package info; only versionName is used.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(mMitanixInternal.packageName, 0);
            mMitanixInternal.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        createInstallationIdentifier(context);
        mMitanixInternal.connection = new MitanixConnection(context);

        mMitanixInternal.dataManager = new DataManager(context, mMitanixInternal);
        mNeedsRegistration = true;

        postInit();
        return this;
    }

    boolean isDeviceConnected() {
        return this.isDeviceConnected;
    }

    /**
     * Stores the state and immediately forwards it to the connection.
     */
    void setIsDeviceConnected(boolean connected) {
        this.isDeviceConnected = connected;
        mMitanixInternal.connection.connectionStateChanged(this.isDeviceConnected());
    }

    /**
     * Enables the ConnectionChangeReceiver component; DONT_KILL_APP prevents the package manager
     * from killing the app when the state changes.
     */
    void startConnectionStateReceiver(Context context) {
        if (!isConnectionStateReceiverStarted) {

            ComponentName receiver = new ComponentName(context, ConnectionChangeReceiver.class);

            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            isConnectionStateReceiverStarted = true;

        }
    }

    void stopConnectionStateReceiver(Context context) {
        if (isConnectionStateReceiverStarted) {
            ComponentName receiver = new ComponentName(context, ConnectionChangeReceiver.class);

            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);


            isConnectionStateReceiverStarted = false;
        }
    }

    /**
     * The API key is assigned directly, without persisting it or posting a registration.
     * setDomainName persists the domain and sets the flag, and the listener may be null.
     */
    public Mitanix initWithApiKey(String apiKey, String domainName, @Nullable MitanixListener mitanixListener) {
        mApiKey = apiKey;
        setDomainName(domainName);
        mMitanixListener = mitanixListener;
        return this;
    }

    /**
     * Same as initWithApiKey, but setHostName also posts a delayed registration when the host
     * changes.
     */
    public Mitanix initializeWithApiKeyAndHostName(String apiKey, String hostName, @Nullable MitanixListener mitanixListener) {
        mApiKey = apiKey;
        setHostName(hostName);
        mMitanixListener = mitanixListener;
        return this;
    }

    /**
     * The domain is validated first, so an invalid domain throws before the secret is touched. The
     * secret then derives and stores the API key.
     */
    public Mitanix initWithApiSecret(String apiSecret, String domainName, @Nullable MitanixListener mitanixListener) {
        setDomainName(domainName);
        mMitanixListener = mitanixListener;
        setInternalApiSecret(apiSecret);
        return this;
    }

    public Mitanix initializeWithApiSecretAndHostName(String apiSecret, String hostName, @Nullable MitanixListener mitanixListener) {
        setHostName(hostName);
        mMitanixListener = mitanixListener;
        setInternalApiSecret(apiSecret);
        return this;
    }

    /**
     * Disable KP library feature
     */
    public static void disableLibraryAttachment() {
        // Only disabling is exposed here; each method passes false to the matching
        // AttachmentsState toggle.
        AttachmentsState.toggleLibraryAttachmentState(false);
    }

    /**
     * Disable KP picture feature
     */
    public static void disableCameraAttachment() {
        AttachmentsState.toggleCameraAttachmentState(false);
    }

    /**
     * Disable KP video feature
     */
    public static void disableVideoAttachment() {
        AttachmentsState.toggleVideoAttachmentState(false);
    }

    /**
     * Disable KP document feature
     */
    public static void disableDocumentAttachment() {
        AttachmentsState.toggleDocumentAttachmentState(false);
    }

    /**
     * Disable KP location feature
     */
    public static void disableLocationAttachment() {
        AttachmentsState.toggleLocationAttachmentState(false);
    }

    /**
     * Disable attachments feature
     */
    public static void disableAttachments() {
        AttachmentsState.toggleAttachmentsState(false);
    }


    /**
     * @return true if KP library feature is enable
     */
    public static Boolean isLibraryAttachmentEnabled() {
        // Unlike the camera and location checks, this one needs no context.
        return AttachmentsState.isLibraryAttachmentEnabled();
    }


    /**
     * @return true if KP camera feature is enable
     */
    public static Boolean isCameraAttachmentEnabled(Context context) {
        return AttachmentsState.isCameraAttachmentEnabled(context);
    }


    /**
     * @return true if KP location feature is enable
     */
    public static Boolean isLocationAttachmentEnabled(Context context) {
        return AttachmentsState.isLocationAttachmentEnabled(context);
    }

    /**
     * @return true if KP attachments feature is enable
     */
    public static Boolean isAttachmentsEnabled(Context context) {
        return AttachmentsState.isAttachmentsEnabled(context);
    }

    public void setMitanixListener(@Nullable MitanixListener listener) {
        mMitanixListener = listener;
    }

    @Nullable
    MitanixListener getMitanixListener() {
        return mMitanixListener;
    }

    public String getDomainName() {
        return this.mDomainName;
    }

    public String getHostName() {
        return this.mHostName;
    }

    /**
     * Needs a non-null, non-empty hex string of even length; odd lengths throw. For example, 64
     * hex characters decode to 32 bytes, and the API key becomes the 64-character hex form of
     * their SHA-256. The secret is persisted before the derived key is set, and setting the key
     * posts registration.
     */
    public void setInternalApiSecret(String apiSecret) {
        if (apiSecret != null && !apiSecret.isEmpty() && apiSecret.length() % 2 != 1) {
            byte[] apiSecretBinary = DMXData.MitanixDataWithHexString(apiSecret);
            mApiSecret = apiSecretBinary;
            mMitanixInternal.dataManager.getUserDatas().saveApiSecret(this);
            setInternalApiKey(DMXData.MitanixHexStringFromData(DMXData.MitanixSHA256(apiSecretBinary)));
        } else {
            throw new IllegalArgumentException("Mitanix: Invalid apiSecret");
        }
    }

    /**
     * @deprecated use initWithApiSecret(apiSecret, domainName, listener).
     */
    @Deprecated
    public void setApiSecret(String apiSecret) {
        // Always throws, so existing callers fail loudly rather than silently skipping the key
        // derivation.
        throw new IllegalArgumentException("setApiSecret(apiSecret) is deprecated, please use initWithApiSecret(apiSecret, domainName, listener).");
    }

    /**
     * Returns the hex form of the stored bytes, or null when no secret has been set.
     */
    public String getApiSecret() {
        if (this.mApiSecret == null) {
            return null;
        } else {
            return DMXData.MitanixHexStringFromData(this.mApiSecret);
        }
    }

    /**
     * An unchanged token changes nothing. A new or first token, null included, sets the flag, is
     * persisted and posts a registration.
     */
    public void setDeviceToken(String deviceToken) {
        if (this.mDeviceToken != null && this.mDeviceToken.equals(deviceToken)) {
            this.mDeviceToken = deviceToken;
        } else {
            this.mDeviceToken = deviceToken;
            this.mNeedsRegistration = true;
            mMitanixInternal.dataManager.getUserDatas().saveDeviceToken(this);
            this.registerIfNeeded();
        }
    }

    /**
     * Falls back to the data manager's stored token when the field is null or empty, and caches
     * that result in the field.
     */
    public String getDeviceToken() {
        if (this.mDeviceToken == null || this.mDeviceToken.equals("")) {
            this.mDeviceToken = mMitanixInternal.dataManager.getDeviceToken();
        }
        return this.mDeviceToken;
    }

    /**
     * Clears mJwt so getJwt signs a fresh token with the new name when a secret is known.
     */
    public void setUserName(String userName) {
        this.mUserName = userName;
        this.mJwt = null;
        this.mNeedsRegistration = true;
        mMitanixInternal.dataManager.getUserDatas().saveUserName(this);
        this.registerIfNeeded();
    }

    /**
     * Turns null into "" and stores it, so any later getJwtDictionary includes "userName": "".
     */
    public String getUserName() {
        if (this.mUserName == null) {
            this.mUserName = "";
        }

        return this.mUserName;
    }

    /**
     * Local count held by the user data, with no network request; fetchUnreadCount asks through
     * the data manager instead.
     */
    public int getUnreadCount() {
        return mMitanixInternal.dataManager.getUserDatas().getNumberMessageUnread();
    }

    public static interface UnreadCountCallback {
        public void onSuccess(int unreadCount);

        public void onError(MitanixConnection.MitanixError error);
    }

    public static interface UnreadCountChangedCallback {
        public void onChanged(int unreadCount);
    }

    /**
     * Adapts the data manager's callback to the public one and ignores the waiting and pre-execute
     * events. The callback must be non-null, because success and error both call it directly.
     */
    public void fetchUnreadCount(UnreadCountCallback unreadCountCallback) {

        final UnreadCountCallback listenerCallback = unreadCountCallback;

        DataManager.ViewUpdaterCallback<Integer> viewUpdaterCallback = new DataManager.ViewUpdaterCallback<Integer>() {
            @Override
            public void onStartWaiting() {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(Integer data) {
                listenerCallback.onSuccess(data);
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                listenerCallback.onError(error);
            }
        };

        mMitanixInternal.dataManager.requestStatus(viewUpdaterCallback);
    }

    /**
     * Handed to updateNumberMessageUnread on every consumed notification; null means no one is
     * told.
     */
    private UnreadCountChangedCallback mUnreadCountChangedCallback = null;

    UnreadCountChangedCallback getUnreadCountChangeCallback(){
        return mUnreadCountChangedCallback;
    }

    public void setUnreadCountChangedListener(UnreadCountChangedCallback unreadCountChangedCallback) {
        mUnreadCountChangedCallback = unreadCountChangedCallback;
    }

    /**
     * Clears the JWT, sets the flag and invalidates the cache file, then persists the identifier
     * and posts registration.
     */
    public void setUserIdentifier(String userIdentifier) {
        this.mUserIdentifier = userIdentifier;
        this.mJwt = null;
        this.mNeedsRegistration = true;
        mMitanixInternal.dataManager.invalidateCacheFile();
        mMitanixInternal.dataManager.getUserDatas().saveUserIdentifier(this);
        this.registerIfNeeded();
    }


    @Nullable
    public String getUserIdentifier() {
        return this.mUserIdentifier;
    }

    public String getStaticMapsApiKey(){
        return this.mStaticMapsApiKey;
    }

    public void setStaticMapsApiKey(String staticMapsApiKey){
        this.mStaticMapsApiKey = staticMapsApiKey;
    }

    public JSONObject getAuthenticationInfo() {
        return this.mAuthenticationInfo;
    }

    /**
     * Keys that are blank or contain "." or "$" are only logged, never removed.
     */
    public void setAuthenticationInfo(JSONObject authenticationInfo) {
        this.mAuthenticationInfo = authenticationInfo;
        this.logInvalidKeys("authenticationInfo", this.mAuthenticationInfo);
        this.mJwt = null;
        this.mNeedsRegistration = true;
        mMitanixInternal.dataManager.getUserDatas().saveAuthenticationInfo(this);
        this.registerIfNeeded();
    }


    /**
     * Null or non-matching input throws. An unchanged host does nothing; a new one is stored,
     * invalidates the cache, is persisted and posts a registration.
     */
    private void setHostName(String hostName) {
        if(hostName != null) {
            Matcher matcher = hostNamePattern.matcher(hostName);
            if (matcher.find()) {

                if (this.mHostName != null && this.mHostName.equals(hostName)) {
                } else {
                    this.mHostName = hostName;
                    this.mNeedsRegistration = true;
                    mMitanixInternal.dataManager.invalidateCacheFile();
                    mMitanixInternal.dataManager.getUserDatas().saveHostName(this);
                    this.registerIfNeeded();
                }

            } else {
                throw new IllegalArgumentException("Mitanix: Invalid hostName");
            }
        }
        else {
            throw new IllegalArgumentException("Mitanix: Invalid hostName");
        }
    }

    /**
     * Same validation as setHostName, but it never posts a registration itself; that waits for
     * some later setter to post one.
     */
    private void setDomainName(String domainName) {
        if (domainName != null) {

            Matcher matcher = domainNamePattern.matcher(domainName);
            if (matcher.find()) {

                if (this.mDomainName != null && this.mDomainName.equals(domainName)) {
                } else {
                    this.mDomainName = domainName;
                    this.mNeedsRegistration = true;
                    mMitanixInternal.dataManager.invalidateCacheFile();
                    mMitanixInternal.dataManager.getUserDatas().saveDomainName(this);
                }

            } else {
                throw new IllegalArgumentException("Mitanix: Invalid domainName");
            }
        }
        else {
            throw new IllegalArgumentException("Mitanix: Invalid domainName");
        }
    }

    public String getApiKey() {
        return mApiKey;
    }


    /**
     * Private because the key is otherwise set only through initWithApiKey or derived from a
     * secret.
     */
    private void setInternalApiKey(String apiKey) {
        this.mApiKey = apiKey;
        this.mNeedsRegistration = true;
        mMitanixInternal.dataManager.getUserDatas().saveApiKey(this);
        this.registerIfNeeded();
    }

    /**
     * @deprecated use initWithApiKey(apikey, domainName, listener)
     */
    @Deprecated
    public void setApiKey(String apiKey) {
        throw new IllegalArgumentException("setApiKey(apiKey) is deprecated, please use initWithApiKey(apikey, domainName, listener).");
    }

    /**
     * Persisted only; debug mode does not affect registration.
     */
    public void setDebug(boolean debug) {
        this.mDebug = debug;
        mMitanixInternal.dataManager.getUserDatas().saveDebug(this);
    }

    public boolean getDebug() {
        return this.mDebug;
    }

    /**
     * Optional claims are left out when null. org.json's put with a null value removes the key, so
     * "apiKey" is also absent when no key is set. A typical result is
     * {"extra":{...},"userId":"u1","userName":"x","apiKey":"...","installationId":"..."}.
     */
    public JSONObject getJwtDictionary() {
        JSONObject dict = new JSONObject();

        try {
            if (this.mAuthenticationInfo != null) {
                dict.put("extra", this.mAuthenticationInfo);
            }

            if (this.mUserIdentifier != null) {
                dict.put("userId", this.mUserIdentifier);
            }

            if (this.mUserName != null) {
                dict.put("userName", this.mUserName);
            }

            dict.put("apiKey", this.mApiKey);
            dict.put("installationId", this.getInstallationIdentifier());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dict;
    }

    /**
     * An unchanged JWT, null included, is a no-op. A new one is decoded, and its payload
     * overwrites the identity fields directly rather than through the setters. The setters would
     * clear mJwt again and schedule extra registrations.
     */
    public void setJwt(String jwt) {
        if (this.mJwt == null ? jwt == null : this.mJwt.equals(jwt)) {
        } else {
            this.mJwt = jwt;
            this.mNeedsRegistration = true;
            // A claim missing from the payload sets its field to null. The casts expect "userId"
            // and "userName" to be strings and "extra" to be a JSONObject.
            HashMap<String, Object> jwtPayload = DMXJWT.getJWTPayloadHash(jwt);
            this.mUserIdentifier = (String) jwtPayload.get("userId");
            this.mUserName = (String) jwtPayload.get("userName");
            this.mAuthenticationInfo = (JSONObject) jwtPayload.get("extra");
            mMitanixInternal.dataManager.getUserDatas().saveUserIdentifier(this);
            mMitanixInternal.dataManager.getUserDatas().saveUserName(this);
            mMitanixInternal.dataManager.getUserDatas().saveAuthenticationInfo(this);
            mMitanixInternal.dataManager.invalidateCacheFile();
            this.registerIfNeeded();
        }

    }

    @Nullable
    public String getJwt() {
        // Signs lazily only when no JWT is set and a secret exists, then caches the token until a
        // setter clears mJwt. With neither, it returns null and registerIfNeeded keeps waiting.
        if (this.mJwt == null && this.mApiSecret != null) {
            DMXJWT jwt = (new DMXJWT()).initWithPayload(this.getJwtDictionary());
            this.mJwt = jwt.signedTokenWithSecret(this.mApiSecret, null);
        }

        return this.mJwt;
    }

    /**
     * Stored and persisted only; it neither clears the JWT nor posts registration.
     */
    public void setMessageContextInfo(JSONObject messageContextInfo) {
        this.mMessageContextInfo = messageContextInfo;
        this.logInvalidKeys("messageContextInfo", this.mMessageContextInfo);
        mMitanixInternal.dataManager.getUserDatas().saveMessageContextInfo(this);
    }

    @Nullable
    public JSONObject getMessageContextInfo() {
        return this.mMessageContextInfo;
    }

    /**
     * Every call posts its own runnable 500 ms later. For example, setUserIdentifier followed by
     * setUserName posts two: the first registers and clears the flag, and the second finds the
     * flag clear and does nothing.
     */
    private void registerIfNeeded() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerIfNeeded(null);
            }
        }, 500);
    }

    /**
     * Three outcomes: nothing pending means success; pending without a JWT means failure and the
     * flag stays set for a later attempt; otherwise the flag is cleared before registerApp starts.
     */
    private void registerIfNeeded(TwoParamCallable<Void, Boolean, Error> callable) {
        if (!this.mNeedsRegistration) {
            if (callable != null) {
                callable.call(true, null);
            }

        } else if (this.getJwt() == null) {
            if (callable != null) {
                callable.call(false, new Error());
            }

        } else {
            this.mNeedsRegistration = false;
            ++this.mRegisterIfNeededCycle;
            this.mMitanixInternal.connection.registerApp(null);
        }
    }

    /**
     * Apps can pass their own displayer to consumeReceivedRemoteNotification; passing null selects
     * BasicNotificationDisplayer.
     */
    public interface NotificationDisplayer {
        void displayNotification(Context context, String message);
    }


    /**
     * The icon, color, title and pending intent can be changed by overriding their getters, while
     * displayNotification itself is final.
     */
    public static class BasicNotificationDisplayer implements NotificationDisplayer {
        public static final int NOTIFICATION_ID = 5347;
        public static final String NOTIFICATION_CHANNEL_ID = "5350";
        public static final String KEY_INLINE_REPLY = "KEY_INLINE_REPLY";

        private Class<?> mActivity;

        public BasicNotificationDisplayer() {
            // The target screen is fixed from mThreadsEnabled at construction; setActivity or the
            // activity argument of consumeReceivedRemoteNotification replaces it.
            mActivity = mThreadsEnabled ? ThreadsListActivity.class : ChatActivity.class;
        }

        public void setActivity(Class<?> activity) {
            mActivity = activity;
        }

        /**
         * If the target activity declares a parent activity, this builds a back stack with
         * TaskStackBuilder and the SDK extras; otherwise it reopens the app's launch intent
         * without them. The two branches use request codes 1 and 0 and cancel-current versus
         * update-current flags, and both add FLAG_IMMUTABLE from M on.
         */
        @NonNull
        public PendingIntent createPendingIntent(Context context, String message) {
            boolean isChatParentActivitySpecified = false;

            try {
                // NavUtils throws NameNotFoundException for an activity missing from the manifest;
                // that case is treated as having no parent.
                isChatParentActivitySpecified = NavUtils.getParentActivityIntent(context, mActivity) != null;
            } catch (PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
            }


            if (isChatParentActivitySpecified) {
                return TaskStackBuilder.create(context)
                        .addParentStack(mActivity)
                        .addNextIntent(putExtras(new Intent(context, mActivity)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        .getPendingIntent(1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return PendingIntent.getActivity(context, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        @DrawableRes
        public int getSmallIcon(Context context, String message) {
            // Uses the host app's launcher icon.
            return context.getApplicationInfo().icon;
        }

        @ColorInt
        public int getColor(Context context, String message) {
            TypedValue outValue = new TypedValue();
            // Resolves colorPrimary in the context's theme, following references; if it cannot be
            // resolved, the SDK grey is used.
            if (context.getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true)) {
                return outValue.data;
            } else {
                return ContextCompat.getColor(context, R.color.mitanix_grey);
            }
        }

        public String getTitle(Context context, String message) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        @Override
        public final void displayNotification(Context context, String message) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder mBuilder = (new Notification.Builder(context)).setAutoCancel(true).setSmallIcon(this.getSmallIcon(context, message)).setContentText(message).setContentTitle(this.getTitle(context, message)).setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            if (Mitanix.checkVibratePermission(context)) {
                // Android reads the pattern as off/on durations in ms: wait 200, vibrate 400, wait
                // 200, vibrate 400. It is set only when the VIBRATE permission is held.
                mBuilder.setVibrate(new long[]{200L, 400L, 200L, 400L});
            }

            // setColor and setCategory need API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(this.getColor(context, message));
                mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            }

            mBuilder.setContentIntent(this.createPendingIntent(context, message));
            mBuilder.setTicker(message);

            // Reads Mitanix.mInstance directly, so the instance must exist;
            // consumeReceivedRemoteNotification sets it up before calling this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Mitanix.interactiveNotification && Mitanix.mInstance.isInternalInteractiveNotification()) {
                // The reply intent must stay mutable so the system can attach the RemoteInput result
                PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, 0, putExtras(new Intent(context, ReplyBroadcastReceiver.class)), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


                // Both labels go through getString, which prefers the app's unprefixed string
                // resource when it exists.
                RemoteInput remoteInput = new RemoteInput.Builder(KEY_INLINE_REPLY).setLabel(Mitanix.getInstance().getString(context, "notification_reply_response", R.string.rc_notification_reply_response)).build();
                Notification.Action action = (new Notification.Action.Builder(
                        android.R.drawable.ic_input_get, Mitanix.getInstance().getString(context, "notification_reply_title", R.string.rc_notification_reply_title), replyPendingIntent)
                )
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(false)
                        .build();
                mBuilder.addAction(action);
            }

            String channelName;

            // The app can name the channel through a string resource
            // "mitanix_notification_channel_name". Otherwise the app label is used. Re-creating an
            // existing channel only updates its name.
            int channelNameResId = context.getResources().getIdentifier("mitanix_notification_channel_name", "string", context.getPackageName());
            if(channelNameResId != 0) {
                channelName = context.getString(channelNameResId);
            } else {
                channelName = this.getTitle(context, message);
            }

            // Every notification uses the same high-importance channel ID, so all SDK
            // notifications share one channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The fixed NOTIFICATION_ID makes each notification replace the previous one, and
            // cancel(NOTIFICATION_ID) removes it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } else {
                notificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
            }

        }
    }

    /**
     * When false, consumeNotification still claims valid payloads and updates unread counts, but
     * stores and displays nothing.
     */
    boolean mNotificationConsumptionAllowed = true;

    void allowNotificationConsumption() {
        mNotificationConsumptionAllowed = true;
    }

    void preventNotificationConsumption() {
        mNotificationConsumptionAllowed = false;
    }

    /**
     * Try to use Mitanix to process a push notification. If this push notification comes from another library,
     * or for any reason you do not want Mitanix to process it, simply do not call this method.
     *
     * @param context           The calling context
     * @param payload  The data provided in the push notification payload. You should get it using getExtras() after you retrieved your incoming Intent object.
     * @param notifDisplayer The notification displayer used to show the notification (can be a default one provided by the SDK)
     * @param activity The class that will be called in order to open the app
     * @return true if the Mitanix SDK consumed the push notification; false otherwise.
     */
    public static boolean consumeReceivedRemoteNotification(@NonNull Context context, @NonNull Bundle payload,
            @Nullable NotificationDisplayer notifDisplayer, @Nullable Class<?> activity) {
        // Payloads without "appdata" are left to other libraries and return false without running
        // setup.
        if (!payload.containsKey("appdata")) {
            return false;
        } else {
            if (mInstance == null) {
                setup(context);
            }

            if (notifDisplayer == null) {
                notifDisplayer = new BasicNotificationDisplayer();
            }

            return mInstance.consumeNotification(context, payload, notifDisplayer, activity);
        }
    }

    /**
     * Copies every entry into a Bundle as a string and delegates; a null or empty map returns
     * false.
     */
    public static boolean consumeReceivedRemoteNotification(@NonNull Context context, @NonNull Map<String, String> payload, @Nullable NotificationDisplayer notifDisplayer, @Nullable Class<?> activity) {
        if (payload != null && payload.size() != 0) {
            Bundle bundle = new Bundle();
            Iterator iter = payload.keySet().iterator();

            while(iter.hasNext()) {
                String key = (String)iter.next();
                String value = payload.get(key);
                bundle.putString(key, value);
            }

            return consumeReceivedRemoteNotification(context, bundle, notifDisplayer, activity);
        } else {
            return false;
        }
    }


    /**
     * The overloads without an activity keep the displayer's own target screen.
     */
    public static boolean consumeReceivedRemoteNotification(@NonNull Context context, @NonNull Bundle payload, @Nullable NotificationDisplayer notifDisplayer) {
        return consumeReceivedRemoteNotification(context, payload, notifDisplayer, null);
    }

    public static boolean consumeReceivedRemoteNotification(@NonNull Context context, @NonNull Map<String, String> payload, @Nullable NotificationDisplayer notifDisplayer) {
        return consumeReceivedRemoteNotification(context, payload, notifDisplayer, null);
    }

    private static boolean checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also covers the app's own permissions when no IPC call is
        // in progress.
        int result = context.checkCallingOrSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean checkVibratePermission(Context context) {
        return checkPermission(context, Manifest.permission.VIBRATE);
    }

    private boolean consumeNotification(Context context, Bundle payload, @NonNull NotificationDisplayer notifDisplayer, @Nullable Class<?> activity) {
        DimeLog.d("Mitanix.consumeNotification entry point");
        String appdataString = payload.getString("appdata");

        JSONObject appdata;
        try {
            appdata = new JSONObject(appdataString);
            // The interactive flag is updated before any check, so a payload rejected later still
            // changes it.
            setInternalInteractiveNotification(payload.getString("category", "").equals("interactive"));
            if (payload.containsKey("mitanix") || appdata.has("mitanix")) {
                // The version comes from the top-level "mitanix" key when present, otherwise from
                // appdata.
                String mitanixVersion = payload.containsKey("mitanix") ? payload.getString("mitanix") : appdata.getString("mitanix");

                if (mitanixVersion == null) {
                    return false;
                }

                // Only versions up to 1.x pass: "1.0" is accepted, while "2" becomes 2.0 and is
                // rejected. Non-numeric text throws NumberFormatException, which is caught below
                // and returns false.
                Double version = Double.valueOf(mitanixVersion);
                if (version.compareTo(1.999999D) > 0) {
                    return false;
                }

                // && binds tighter than ||. A string "uid" that differs from a known local
                // identifier mutes, for example "u1" against "u2"; with no local identifier the
                // uid is not compared. Without "uid", a string "i" that differs from the
                // installation identifier mutes.
                if (appdata.has("uid") && appdata.get("uid") instanceof String && this.getUserIdentifier() != null && !appdata.get("uid").equals(this.getUserIdentifier()) || !appdata.has("uid") && appdata.has("i") && appdata.get("i") instanceof String && !appdata.get("i").equals(this.getInstallationIdentifier())) {
                    DimeLog.d("Mitanix notification muted because of a userId/installationId mismatch");
                    return false;
                }

                // The unread count is updated, and the change callback told, before any decision
                // about display.
                mMitanixInternal.dataManager.getUserDatas().updateNumberMessageUnread(appdata, getUnreadCountChangeCallback());

                if(mThreadsEnabled){
                    if (appdata.has("t_uuid")) {
                        // Only a payload with "t_uuid" overwrites this, so otherwise the thread
                        // from an earlier notification remains.
                        threadUuidFromNotif = appdata.getString("t_uuid");
                    }
                }
            } else {
                return false;
            }
        } catch (JSONException | NumberFormatException e) {
            DimeLog.d(e.getLocalizedMessage());
            return false;
        }

        // Built from the whole payload bundle, not only from appdata.
        Message message = new Message(payload);
        if (!mNotificationConsumptionAllowed) {
            return true;
        } else {
            // Only plain text messages are stored from the notification. When addFromNotification
            // returns false, the payload counts as consumed with no display and no UI update. In
            // threads mode a message is stored only when it belongs to the open thread.
            if (!message.hasAttachments() && !message.isTruncated() && !message.isStructuredMessage()) {
                if(isThreadsEnabled()){
                    if(threadUuid != null && message.threadUuid != null){
                        if (message.threadUuid.equals(threadUuid)) {
                            if(!mMitanixInternal.dataManager.getMessages().addFromNotification(message)){
                                return true;
                            }
                        }
                    }

                }else{
                    if (!mMitanixInternal.dataManager.getMessages().addFromNotification(message)) {
                        return true;
                    }
                }


            }

            // An overriding listener has the final say. Otherwise display is suppressed while a
            // live chat or threads activity has a visible fragment, and with only registered
            // fragments it is shown when none of them is visible.
            boolean shouldDisplay = true;
            if (mMitanixListener != null && mMitanixListener.isMitanixShouldDisplayNotificationWithTextOverridden()) {
                shouldDisplay = mMitanixListener.mitanixShouldDisplayNotificationWithText(this, message.text);
            } else {
                if (ChatActivity.refCount.get() > 0 && visibleChats() > 0 || ThreadsListActivity.refCount.get() > 0 && visibleThreadsList() >0) {
                    shouldDisplay = false;
                } else if (!mThreadsListFragment.isEmpty()) {
                    shouldDisplay = visibleThreadsList()==0;
                } else if (!mChats.isEmpty()) {
                    shouldDisplay = visibleChats()==0;
                }
            }

            if(mThreadsEnabled){
                // When suppressed in threads mode, the first registered threads list reloads to
                // show the new message.
                if (!shouldDisplay && mThreadsListFragment.size() > 0) {
                    mThreadsListFragment.get(0).loadThreads();
                }
            }
            if (!shouldDisplay && mChats.size() > 0) {
                int totalUnreadCount = 0;

                // If the notification's thread is the open one, the label shows "n" minus
                // "current_thread_n", for example 7 - 3 = 4; optInt gives 0 for a missing key.
                // Otherwise it shows the local unread count.
                if(mThreadsEnabled && threadUuidFromNotif != null && threadUuidFromNotif.equals(threadUuid)){

                        totalUnreadCount = appdata.optInt("n") - appdata.optInt("current_thread_n");

                }else{
                    totalUnreadCount = this.getUnreadCount();
                }
                mChats.get(0).updateUnreadCountLabel(totalUnreadCount);
            }


            if (shouldDisplay) {
                // The activity override applies only to BasicNotificationDisplayer; custom
                // displayers ignore it.
                if (activity != null && notifDisplayer instanceof BasicNotificationDisplayer) {
                    ((BasicNotificationDisplayer) notifDisplayer).setActivity(activity);
                }

                notifDisplayer.displayNotification(context, message.text);
            }

            // true means consumed, whether or not a notification was shown.
            return true;
        }
    }

    private void postInit() {

        // Runs at the end of init, after the connection and data manager exist.
        this.mMitanixInternal.connection.initWithAPI(this, this.mMitanixInternal);
    }

    /**
     * Chooses the threads list or the single chat screen from mThreadsEnabled and adds the
     * "addActionBar" extra.
     */
    private void openRcActivity(Context context, boolean addActionBar) {
        Intent intent = this.getChatActivityIntent(context);
        this.openRcActivity(context, intent, addActionBar);
    }

    private void openRcActivity(Context context, Intent chatIntent, boolean addActionBar) {
        chatIntent.putExtra("addActionBar", addActionBar);
        context.startActivity(chatIntent);
    }

    public void openRcActivity(Context context) {
        this.openRcActivity(context, true);
    }

    /**
     * Lets the caller supply its own intent with extra data; only "addActionBar" is added.
     */
    public void openRcActivity(Context context, Intent chatIntent) {
        this.openRcActivity(context, chatIntent, true);
    }


    private Intent getChatActivityIntent(Context context) {
        return new Intent(context, mThreadsEnabled?ThreadsListActivity.class:ChatActivity.class);
    }

    public void openRcActivityNoActionBar(Context context) {
        this.openRcActivity(context, false);
    }

    /**
     * The new fragment starts on the currently open thread, which may be null.
     */
    @NonNull
    ThreadsListFragment newThreadsListFragment() {
        ThreadsListFragment fragment = new ThreadsListFragment();
        fragment.setThreadUuid(threadUuid);
        return fragment;
    }

    @NonNull
    Chat newChatFragment() {
        return new Chat();
    }

    /**
     * Public entry point that returns either fragment type according to mThreadsEnabled, as the
     * RcFragment supertype.
     */
    @NonNull
    public RcFragment newRcFragment() {

        if(mThreadsEnabled) {
            ThreadsListFragment fragment = new ThreadsListFragment();
            fragment.setThreadUuid(threadUuid);
            return fragment;
        }else{
            return new Chat();
        }

    }

    /**
     * Visibility is asked of each fragment every time; nothing is cached.
     */
    private int visibleChats() {
        int count = 0;

        for (Chat chat : this.mChats) {
            if (chat.isChatVisible()) {
                ++count;
            }
        }
        return count;
    }

    private int visibleThreadsList() {
        int count = 0;

        for (ThreadsListFragment threadsListFragment : this.mThreadsListFragment) {
            if (threadsListFragment.isThreadsListVisible()) {
                ++count;
            }
        }
        return count;
    }


    void registerChat(Chat chat, String from) {
        // The contains check keeps each fragment registered at most once, compared by equals.
        if (!this.mChats.contains(chat)) {
            this.mChats.add(chat);
        }

    }

    void unRegisterChat(Chat chat, String from) {
        if (this.mChats.contains(chat)) {
            this.mChats.remove(chat);
        }
    }

    void registerThread(ThreadsListFragment threadsListFragment) {
        if (!this.mThreadsListFragment.contains(threadsListFragment)) {
            this.mThreadsListFragment.add(threadsListFragment);
        }

    }

    void unRegisterThread(ThreadsListFragment threadsListFragment) {
        if (this.mThreadsListFragment.contains(threadsListFragment)) {
            this.mThreadsListFragment.remove(threadsListFragment);
        }
    }


    public static interface OnActivitySetupAppearanceListener {
        public void onSetupAppearance(RcFragment.Customization customization);
    }

    private OnActivitySetupAppearanceListener mOnActivitySetupAppearanceListener = null;

    public void setOnActivitySetupAppearenceListener(@Nullable OnActivitySetupAppearanceListener onActivitySetupAppearanceListener) {
        mOnActivitySetupAppearanceListener = onActivitySetupAppearanceListener;
    }

    void setupActivityAppearance(RcFragment.Customization chatActivityCustomization) {
        if (mOnActivitySetupAppearanceListener != null) {
            mOnActivitySetupAppearanceListener.onSetupAppearance(chatActivityCustomization);
        }
    }

    /**
     * Forwards the keyboard state to every registered chat.
     */
    public void notifyKeyboardOpen(boolean keyboardState) {

        for (Chat chat : mChats) {
            chat.keyboardToggle(keyboardState);
        }

    }


    public void sendReplyMessage(String message, @NonNull DataManager.AddMessageViewUpdaterCallback<Void> viewUpdater) {

        // CR and LF are removed before trimming to decide whether anything is left to send; text
        // that is only whitespace is dropped without calling the callback. The length check reads
        // the stripped text but cuts the original message, so a 1200-character reply sends its
        // first 1000 characters.
        String trimmedMessage = message.replaceAll("\\r|\\n", "").trim();
        if (!trimmedMessage.equals("")) {
            if (trimmedMessage.length() > 1000) {
                message = message.substring(0, 1000);
            }

            // Marks the connection as registered before the message is queued.
            mInstance.mMitanixInternal.connection.setmRegisterState(MitanixConnection.REGISTERED);

            String messageText = null;

            try {
                // Android's default charset is UTF-8, so this round trip normally gives back the
                // same text.
                messageText = new String(message.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if(mThreadsEnabled){

                 // In threads mode the message goes to the open thread; otherwise the single-chat
                 // overload is used.
                 mInstance.mMitanixInternal.dataManager.addMessage(messageText, false, threadUuid, viewUpdater);
            }else{
                 mInstance.mMitanixInternal.dataManager.addMessage(messageText, null, null, null, viewUpdater, false);
            }

        }
    }
    /**
     * The callback gets a null manager, so no notification is cancelled when this message is sent.
     */
    public void sendMessage(String message) {
        DataManager.AddMessageViewUpdaterCallback<Void> sendMessageCallback = this.addMessageViewUpdaterCallback(null);
        sendReplyMessage(message, sendMessageCallback);
    }

    public void sendLocationMessage(Intent data, Chat chat) {

        // All three extras are required; otherwise nothing is sent. Missing bounds default to 0.0.
        if (data != null && data.hasExtra("rc_latitude") && data.hasExtra("rc_longitude") && data.hasExtra("rc_address")) {
            double lat = data.getDoubleExtra("rc_latitude", 0.0D);
            double lng = data.getDoubleExtra("rc_longitude", 0.0D);
            String address = data.getStringExtra("rc_address");
            double southWestLatitude = data.getDoubleExtra("rc_south_west_latitude", 0.0D);
            double northEastLatitude = data.getDoubleExtra("rc_north_east_latitude", 0.0D);

            chat.setIdentityInitiatedThread();
            DataManager.AddMessageViewUpdaterCallback<Void> sendMessageCallback = this.addMessageViewUpdaterCallback(null);

            mInstance.mMitanixInternal.connection.setmRegisterState(MitanixConnection.REGISTERED);
            Location location = new Location(address, lat, lng, southWestLatitude, northEastLatitude);

            mInstance.mMitanixInternal.dataManager.addMessage(location, threadUuid, sendMessageCallback);
        }
    }

    public DataManager.AddMessageViewUpdaterCallback<Void> addMessageViewUpdaterCallback ( final
    NotificationManager manager){
        // Each call installs a new delayer whose task restarts it through the current polling
        // field.
        polling = new MitanixTaskDelayer(
                new Runnable() {
                    public void run() {
                        if (polling != null) {
                            polling.startDelayedTask();
                        }
                    }
                }
        );

        DataManager.AddMessageViewUpdaterCallback<Void> viewUpdated = new DataManager.AddMessageViewUpdaterCallback<Void>() {
            // With a manager, the SDK notification is cancelled on waiting, success and error
            // alike.
            public void onTaskStartWaiting() {
                if (manager != null) {
                    manager.cancel(BasicNotificationDisplayer.NOTIFICATION_ID);
                }

            }

            // Future delayed tasks are paused while the send runs and allowed again on success or
            // error.
            public void onPreExecute() {
                polling.preventFutureTasks();
            }

            public void onSuccess(Void message) {
                if (polling != null) {
                    polling.allowFutureTasks();
                }

                if (manager != null) {
                    manager.cancel(BasicNotificationDisplayer.NOTIFICATION_ID);
                }
            }

            public void onError(Message message, MitanixConnection.MitanixError error) {
                if (polling != null) {
                    polling.allowFutureTasks();
                }

                // Errors still reach the deprecated listener callback.
                MitanixListener listener = Mitanix.getInstance().getMitanixListener();
                if (listener != null) {
                    listener.mitanixChatMessageSendFail(error);
                }

                if (manager != null) {
                    manager.cancel(BasicNotificationDisplayer.NOTIFICATION_ID);
                }
            }
        };
        return viewUpdated;
    }

    /**
     * The inner loop skips keys that are non-blank and contain neither "." nor "$", and the outer
     * loop logs each other key. For example, keys "name", "a.b" and " " log "a.b" and " ". It
     * returns once the keys run out and ignores null JSON.
     */
    private void logInvalidKeys(String varName, JSONObject json) {
        if (json != null) {
            Iterator iter = json.keys();

            while (true) {
                String key;
                do {
                    if (!iter.hasNext()) {
                        return;
                    }

                    key = (String) iter.next();
                } while (!key.trim().isEmpty() && !key.contains(".") && !key.contains("$"));

                DimeLog.d("invalid " + varName + " key: " + key);
            }
        }
    }

    /**
     * An unprefixed app string, such as "notification_reply_title", overrides the SDK resource and
     * logs a deprecation warning.
     */
    String getString(Context context, String identifier, @StringRes int resId) {
        return context.getString(getStringIdentifier(context, identifier, resId));
    }

    @StringRes
    int getStringIdentifier(Context context, String identifier, @StringRes int resId) {
        if (context.getResources().getIdentifier(identifier, "string", context.getPackageName()) != 0) {
            DimeLog.w(identifier + " key is deprecated, please use rc_" + identifier);
            return context.getResources().getIdentifier(identifier, "string", context.getPackageName());
        }

        return resId;
    }

    /**
     * The thread UUID from the latest consumed notification in threads mode, or null.
     */
    public static String getThreadUuidFromNotif() {
        return threadUuidFromNotif;
    }

    public enum RC_WEB_VIEW_SIZE {
        /**
         * Each size carries the lowercase value passed to showWebView.
         */
        FULL_MODE("full"), TALL_MODE("tall"), COMPACT_MODE("compact");

        String rcWebViewValue;

        private RC_WEB_VIEW_SIZE(String value) {
            this.rcWebViewValue = value;
        }
    }

    /**
     * Opens in the most recently registered chat; with no chat registered it logs a warning and
     * returns.
     */
    public void openWebView(URL url, RC_WEB_VIEW_SIZE height) {
        if (mChats.size() == 0) {
            DimeLog.w("Cannot open webView");
            return;
        }

        mChats.get(mChats.size() - 1).showWebView(url, height.rcWebViewValue);
    }

    public interface RecyclerViewClickListener {
        void recyclerViewListClicked(int pos, boolean isLongClick);
    }
}
