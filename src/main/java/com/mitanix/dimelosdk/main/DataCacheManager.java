/*
 * Stores SDK state in an Android SharedPreferences file chosen per user and server, and reads it
 * back through load methods with fixed defaults. The constructor picks the file through
 * udpatePrefFile, then wipes it except for the draft under the plain draft key, so a new instance
 * starts from an almost empty file. Drafts use one key rule shared by save, load and remove. Most
 * load methods and all draft methods read mSharedPreferences, so udpatePrefFile must have run
 * first. Calling it again moves later reads and writes to another file without clearing that file.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class DataCacheManager {

    private static class DataKey {

    	//users messages cache
    	private static final String MESSAGE = "message";
    	private static final String MESSAGE_PAGE = "message_page_";
    	private static final String MESSAGE_PAGE_COUNT = "message_page_number";

    	//other app_config cache
        private static final String MESSAGE_CONTEXT_INFO = "message_context_info";
        private static final String USER_IDENTIFIER = "user_identifier";
        private static final String USER_NAME = "user_name";
        private static final String DEVICE_TOKEN = "device_token";
        private static final String LOCAL_DRAFT_TEXT = "local_draft_text";
        private static final String API_KEY = "api_key";
        private static final String API_SECRET = "api_secret";
        private static final String DOMAIN_NAME = "domain_name";
        private static final String HOST_NAME = "host_name";
        private static final String JWT = "jwt";
        private static final String AUTHENTICATION_INFO = "authentication_info";
        private static final String WELCOME_MESSAGE = "welcome_message";
        private static final String DEBUG = "debug";
    }
    /**
     * Null until udpatePrefFile runs and replaced on each call to it, so every reader follows the
     * latest file choice.
     */
    private SharedPreferences mSharedPreferences;
    private final Context mContext;

    public DataCacheManager(Context context){
        mContext = context;
        // The file must be chosen first, because removePrefs does nothing while mSharedPreferences
        // is still null.
        udpatePrefFile();
        removePrefs();
    }

    private void removePrefs(String itemUuid)
    {
        if(mSharedPreferences != null) {
            // Keeps only the draft stored under the given suffix and clears every other entry in
            // the file.
            String localDraftText = mSharedPreferences.getString(DataKey.LOCAL_DRAFT_TEXT + itemUuid, null);

            mSharedPreferences.edit().clear().putString(DataKey.LOCAL_DRAFT_TEXT + itemUuid,localDraftText).apply();
        }
    }

    private void removePrefs()
    {
        if(mSharedPreferences != null) {
            String localDraftText = mSharedPreferences.getString(DataKey.LOCAL_DRAFT_TEXT, null);

            // An editor applies clear() before the puts in the same commit, so the saved draft
            // survives. A null draft puts null, which removes the key. Drafts stored under
            // appended keys are wiped along with everything else.
            mSharedPreferences.edit().clear().putString(DataKey.LOCAL_DRAFT_TEXT,localDraftText).apply();

        }
    }

    public void saveMessages(String messages) {}

    public void saveMessages(String messages, int id) {}

    public void saveMessagesPageCount(int count) {}

    public void saveDeviceToken(String deviceToken) {}

    public void removeLocalDraft(String draftKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Uses the same key rule as saveLocalDraft. For example, draftKey "42" removes
        // "local_draft_text42" and leaves the plain-key draft alone. apply() writes to disk
        // asynchronously.
        editor.remove(draftKey==null ? DataKey.LOCAL_DRAFT_TEXT : DataKey.LOCAL_DRAFT_TEXT + draftKey);
        editor.apply();
    }

    /**
     * A null draftKey stores the draft under the plain key, otherwise the draftKey is appended, so
     * each thread keeps its own draft. loadLocalDraft and removeLocalDraft use the same key rule.
     */
    public void saveLocalDraft(String localDraft, String draftKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(draftKey==null ? DataKey.LOCAL_DRAFT_TEXT : DataKey.LOCAL_DRAFT_TEXT + draftKey, localDraft);
        editor.apply();
    }

    public void saveApiKey(String apiKey) {}

    public void saveApiSecret(byte[] apiSecret) {}

    public void saveAuthenticationInfo(String authenticationInfo) {}

    public void saveDebug(boolean debug){}

    public void saveHostName(String hostName) {}

    public void saveDomainName(String domainName) {}

    public void saveMessageContextInfo(String messageContextInfo) {}

    public void saveUserIdentifier(String userIdentifier) {}

    public void saveUserName(String userName) {}

    public void saveWelcomeMessage(String welcomeMessage) {}

    public String loadWelcomeMessage() {
        // Returns null rather than "" when nothing is stored, unlike most other string loaders
        // here.
        return mSharedPreferences.getString(DataKey.WELCOME_MESSAGE,null);
    }

    public String loadLocalDraft(String draftKey) {
        // Returns null, not "", when no draft exists under the computed key.
        return mSharedPreferences.getString(draftKey==null ? DataKey.LOCAL_DRAFT_TEXT : DataKey.LOCAL_DRAFT_TEXT + draftKey, null);
    }

    public String loadMessages() { return mSharedPreferences.getString(DataKey.MESSAGE, ""); }

    public String loadMessages(int id) { return ""; }

    /**
     * Defaults to 1 when no count is stored, so callers see a single page before any count is
     * saved.
     */
    public int loadMessagesPageCount() { return mSharedPreferences.getInt(DataKey.MESSAGE_PAGE_COUNT, 1); }

    public String loadDeviceToken() {
        return mSharedPreferences.getString(DataKey.DEVICE_TOKEN,"") ;
    }

    public String loadApiKey() { return mSharedPreferences.getString(DataKey.API_KEY, ""); }

    public byte[] loadApiSecret() {
        // The secret is kept as Base64 text and decoded with Base64.DEFAULT. Malformed stored text
        // makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(mSharedPreferences.getString(DataKey.API_SECRET, ""), Base64.DEFAULT);
    }

    public String loadAuthenticationInfo() {
        return mSharedPreferences.getString(DataKey.AUTHENTICATION_INFO, "");
    }

    public boolean loadDebug() {
        // Reports false until a debug flag has been stored in the current file.
        return mSharedPreferences.getBoolean(DataKey.DEBUG, false);
    }

    public String loadDomainName() {
        return mSharedPreferences.getString(DataKey.DOMAIN_NAME, "");
    }

    public String loadMessageContextInfo() {
        return mSharedPreferences.getString(DataKey.MESSAGE_CONTEXT_INFO,"");
    }

    public String loadUserIdentifier() {
        return mSharedPreferences.getString(DataKey.USER_IDENTIFIER, "");
    }

    public String loadUserName() {
        return mSharedPreferences.getString(DataKey.USER_NAME, "");
    }

    /**
     * Picks the preferences file for the current user and server: the JWT (cut to its first 150
     * characters) when there is no API secret, otherwise the user identifier, then the host name
     * or else the domain plus ".messaging.mitanix.com". For example, user identifier "u1" and
     * domain "acme" give "u1acme.messaging.mitanix.com".
     */
    public void udpatePrefFile()
    {
        Mitanix mitanix = Mitanix.getInstance();
        String PrefName = "";

        // The JWT is used only when no API secret is set. In that case the user identifier is
        // ignored even if it is present.
        if((mitanix.getJwt() != null) && (mitanix.getApiSecret() == null)){
            PrefName += mitanix.getJwt();

            // For example, a 200-character JWT keeps only its first 150 characters before the
            // server part is appended.
            if(PrefName.length() > 150){
                PrefName = PrefName.substring(0,150);
            }
        }else if(mitanix.getUserIdentifier() != null){
            PrefName += mitanix.getUserIdentifier();
        }

        // If neither a host name nor a domain name is set, the name is the user part alone.
        if(mitanix.getHostName() != null){
            PrefName += mitanix.getHostName();
        }else if(mitanix.getDomainName() != null){
            PrefName += mitanix.getDomainName() + ".messaging.mitanix.com";
        }

        // MODE_PRIVATE limits the file to this app. Each distinct name opens a separate file, so
        // switching user or server does not mix their cached values.
        mSharedPreferences =  mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
    }
}
