package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.Mitanix;
import com.mitanix.dimelosdk.utilities.DMXData;

import org.json.JSONObject;

/**
 * Per-user settings and drafts, persisted through the DataCacheManager, plus the in-memory unread
 * message counter.
 */
public class UserDatas {

    /**
     * Key of the total unread count in API responses and in push appdata.
     */
    private static final String UNREAD_COUNT_KEY = "n";

    private final DataCacheManager mDataCacheManager;
    private int mNumberMessageUnread = 0;

    public UserDatas(DataCacheManager dataCacheManager) {
        mDataCacheManager = dataCacheManager;
    }

    /**
     * Forgets the unread count of the previous identity.
     */
    public void invalidateData() {
        mNumberMessageUnread = 0;
    }

    //==============================================================================================
    // Unread messages
    //==============================================================================================

    public int getNumberMessageUnread() {
        return mNumberMessageUnread;
    }

    /**
     * Takes the count under "n" when the object has it (a string holding a number is accepted, as
     * push data carries strings). The callback, when given, hears only of a changed value.
     */
    public void updateNumberMessageUnread(JSONObject json, Mitanix.UnreadCountChangedCallback callback) {
        if (json == null || !json.has(UNREAD_COUNT_KEY)) {
            return;
        }
        int numberMessageUnread = json.optInt(UNREAD_COUNT_KEY, mNumberMessageUnread);
        if (numberMessageUnread != mNumberMessageUnread) {
            mNumberMessageUnread = numberMessageUnread;
            if (callback != null) {
                callback.onChanged(mNumberMessageUnread);
            }
        }
    }

    //==============================================================================================
    // Drafts: the no-key variants hold the single-chat draft, the keyed ones a draft per thread
    //==============================================================================================

    public String loadLocalDraft() {
        return mDataCacheManager.loadLocalDraft(null);
    }

    public String loadLocalDraft(String key) {
        return mDataCacheManager.loadLocalDraft(key);
    }

    public void saveLocalDraft(String text) {
        mDataCacheManager.saveLocalDraft(text, null);
    }

    public void saveLocalDraft(String text, String key) {
        mDataCacheManager.saveLocalDraft(text, key);
    }

    public void removeLocalDraft() {
        mDataCacheManager.removeLocalDraft(null);
    }

    public void removeLocalDraft(String key) {
        mDataCacheManager.removeLocalDraft(key);
    }

    //==============================================================================================
    // Settings read from the Mitanix instance
    //==============================================================================================

    public void saveApiKey(Mitanix mitanix) {
        mDataCacheManager.saveApiKey(mitanix.getApiKey());
    }

    /**
     * The instance exposes the secret as hex; the cache keeps its bytes.
     */
    public void saveApiSecret(Mitanix mitanix) {
        String apiSecret = mitanix.getApiSecret();
        mDataCacheManager.saveApiSecret(apiSecret == null ? null : DMXData.MitanixDataWithHexString(apiSecret));
    }

    public void saveAuthenticationInfo(Mitanix mitanix) {
        JSONObject authenticationInfo = mitanix.getAuthenticationInfo();
        mDataCacheManager.saveAuthenticationInfo(authenticationInfo == null ? null : authenticationInfo.toString());
    }

    public void saveDebug(Mitanix mitanix) {
        mDataCacheManager.saveDebug(mitanix.getDebug());
    }

    public void saveDeviceToken(Mitanix mitanix) {
        mDataCacheManager.saveDeviceToken(mitanix.getDeviceToken());
    }

    public void saveDomainName(Mitanix mitanix) {
        mDataCacheManager.saveDomainName(mitanix.getDomainName());
    }

    public void saveHostName(Mitanix mitanix) {
        mDataCacheManager.saveHostName(mitanix.getHostName());
    }

    public void saveMessageContextInfo(Mitanix mitanix) {
        JSONObject messageContextInfo = mitanix.getMessageContextInfo();
        mDataCacheManager.saveMessageContextInfo(messageContextInfo == null ? null : messageContextInfo.toString());
    }

    public void saveUserIdentifier(Mitanix mitanix) {
        mDataCacheManager.saveUserIdentifier(mitanix.getUserIdentifier());
    }

    public void saveUserName(Mitanix mitanix) {
        mDataCacheManager.saveUserName(mitanix.getUserName());
    }
}
