/*
 * Holds per-source settings read from a JSON object: the welcome message, the embedded-video flag
 * and a company message thread. It tells registered observers when the first two change. Data
 * enters through updateFromJson, which routes each key to an update method. The welcome message is
 * also written through DataCacheManager and reloaded from it at construction, while the video flag
 * and company message are kept only in memory. Observers sit in a plain list and are called
 * synchronously, in registration order, inside the update methods.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.main.DataCacheManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfo {

    public interface SourceInfoObserver {
        /**
         * Called when the welcome message has changed
         * @param message New welcome message
         */
        void onWelcomeMessageChanged(String message);

        /**
         * Called when the "enable embedded video" flag is updated
         * @param active New "enable embedded video" flag state
         */
        void onEmbeddedVideoChange(boolean active);
    }

    private final DataCacheManager mDataCacheManager;
    /**
     * Observers in registration order; one observer added twice is called twice per change.
     */
    private final ArrayList<SourceInfoObserver> mObserver;

    private String mWelcomeMessage;

    private boolean isEmbeddedVideoEnabled = false;

    /**
     * Created once in the constructor and handed out by reference, so a caller of
     * getCompanyMessage sees later title and subtitle updates.
     */
    private RcThread companyMessage;


    //==============================================================================================
    // Life cycle Methods
    //==============================================================================================
    public SourceInfo(DataCacheManager dataCacheManager) {
        mDataCacheManager = dataCacheManager;
        mObserver = new ArrayList<>();

        companyMessage = new RcThread();
        companyMessage.closed = true;
        companyMessage.unreadCount = 0;

        // invalidateData clears the welcome message before loadPrefs fills it from the cache, so
        // construction ends with whatever loadWelcomeMessage returns.
        invalidateData();
        loadPrefs();
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    public void updateFromJson(JSONObject sourceInfo) throws JSONException {
        // The welcome message changes only when its key is present, and a present JSON null clears
        // it. The video flag is applied on every call and becomes false when its key is missing.
        // isNull is also true for absent keys, so missing company keys pass null, and a null title
        // leaves the company message unchanged.
        if (sourceInfo.has("welcomeMessage")) {
            updateWelcomeMessage(sourceInfo.isNull("welcomeMessage") ? null : sourceInfo.getString("welcomeMessage"));
        }
        updateEnableEmbeddedVideo(sourceInfo.optBoolean("enableEmbeddedVideo"));
        updateCompanyMessage(sourceInfo.isNull("companyMessageTitle") ? null : sourceInfo.getString("companyMessageTitle"),
                sourceInfo.isNull("companyMessageSubtitle") ? null : sourceInfo.getString("companyMessageSubtitle"));
    }

    public void invalidateData() {
        mWelcomeMessage = null;
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================
    /**
     * Load any data saved by the data cache manager
     * and prepare the class for usage.
     */
    private void loadPrefs() {
        mWelcomeMessage = mDataCacheManager.loadWelcomeMessage();
    }

    /**
     * This method return The welcome message
     * @return The welcome message
     */
    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    /**
     * Use this method to update The welcome message value
     * @param welcomeMessage The new value
     */
    public void updateWelcomeMessage(String welcomeMessage) {
        // Skips saving and notifying only when the stored value is non-null and equal. Example:
        // stored "Hi" and new "Hi" returns early, but stored null and new null still saves null
        // and notifies every observer.
        if(mWelcomeMessage != null && mWelcomeMessage.equals(welcomeMessage)){
            return;
        }
        mWelcomeMessage = welcomeMessage;
        mDataCacheManager.saveWelcomeMessage(mWelcomeMessage);
        for (SourceInfoObserver delegate: mObserver) {
            delegate.onWelcomeMessageChanged(mWelcomeMessage);
        }
    }

    /**
     * No change check here, so every call notifies all observers, even when the value is the same.
     */
    public void updateEnableEmbeddedVideo(boolean enableEmbeddedVideo) {
        isEmbeddedVideoEnabled = enableEmbeddedVideo;
        for (SourceInfoObserver delegate: mObserver) {
            delegate.onEmbeddedVideoChange(enableEmbeddedVideo);
        }
    }

    public void updateCompanyMessage(final String companyMessageTitle, final String companyMessageSubtitle) {
        // A null or empty title ignores the whole call, so the subtitle is not touched either.
        // Example: ("", "Sub") leaves both fields as they were.
        if (companyMessageTitle == null || companyMessageTitle.isEmpty()) {
            return;
        }
        // In effect, the title is set whenever it differs from the current one.
        if (companyMessage == null ||
            companyMessage.companyMessageTitle == null ||
            companyMessage.companyMessageTitle.isEmpty() ||
            !companyMessage.companyMessageTitle.equals(companyMessageTitle)) {

            companyMessage.companyMessageTitle = companyMessageTitle;
        }
        // The subtitle is replaced whenever it differs, whether or not the title changed.
        if (companyMessage.companyMessageSubtitle == null ||
            companyMessage.companyMessageSubtitle.isEmpty() ||
            !companyMessage.companyMessageSubtitle.equals(companyMessageSubtitle)) {

            companyMessage.companyMessageSubtitle = companyMessageSubtitle;
        }
    }

    public void registerForDataChanges(SourceInfoObserver observer) {
        mObserver.add(observer);
    }

    public void unregisterForDataChanges(SourceInfoObserver observer) {
        // ArrayList.remove drops only the first entry equal to the observer; an observer that was
        // never registered is ignored.
        mObserver.remove(observer);
    }

    public RcThread getCompanyMessage() {
        return companyMessage;
    }

    public boolean isEmbeddedVideoEnabled() {
        return isEmbeddedVideoEnabled;
    }
}
