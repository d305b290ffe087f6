package com.mitanix.dimelosdk.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Missing optional strings stay null, webViewHeight defaults to "full", and missing booleans read
 * as false.
 */
public class RCStructuredMessageContentItem {

    //region JSON Fields
    private static class JSONField {
        private static final String TITLE = "title";
        private static final String SUBTITLE = "subtitle";
        private static final String URL = "url";
        private static final String URL_TEXT = "url_text";
        private static final String ATTACHMENT_UUID = "attachment_uuid";
        private static final String DISABLE_TEXT_INPUT = "disable_text_input";
        private static final String CENTER_ITEMS = "center_items";
        private static final String ITEMS = "items";
        private static final String TARGET = "target";
        private static final String WEB_VIEW_HEIGHT = "webview_height";
    }
    //endregion

    public String title;
    public String subtitle;
    public String url;
    public String urlText;
    public String attachmentUuid;
    public boolean isTextInputDisabled;
    public boolean isStructuredMessageCenterItems;
    public ArrayList<RCStructuredMessageItem> structuredContentItems;
    public String target;
    public String webViewHeight;


    public RCStructuredMessageContentItem(JSONObject jsonObject) {
        this.title = jsonObject.optString(JSONField.TITLE, null);
        this.subtitle = jsonObject.optString(JSONField.SUBTITLE, null);
        this.url = jsonObject.optString(JSONField.URL, null);
        this.urlText = jsonObject.optString(JSONField.URL_TEXT, null);
        this.attachmentUuid = jsonObject.optString(JSONField.ATTACHMENT_UUID, null);
        this.isTextInputDisabled = jsonObject.optBoolean(JSONField.DISABLE_TEXT_INPUT);
        this.isStructuredMessageCenterItems = jsonObject.optBoolean(JSONField.CENTER_ITEMS);
        this.target = jsonObject.optString(JSONField.TARGET, null);
        this.webViewHeight = jsonObject.optString(JSONField.WEB_VIEW_HEIGHT, "full");

        // structuredContentItems is null when there is no "items" array and an empty list when the
        // array is empty, so readers must handle both. Each entry must be an object, because
        // optJSONObject gives null otherwise and the item constructor reads from it.
        JSONArray itemsJSONArray = jsonObject.optJSONArray(JSONField.ITEMS);
        if (itemsJSONArray != null) {
            structuredContentItems = new ArrayList<>();
            for (int i = 0; i < itemsJSONArray.length(); ++i) {
                JSONObject itemJSONObject = itemsJSONArray.optJSONObject(i);
                RCStructuredMessageItem item = new RCStructuredMessageItem(itemJSONObject);
                if (item != null) {
                    structuredContentItems.add(item);
                }
            }
        }

    }

    @Override
    public String toString() {
        return "\ntitle: " + title +
                "\nsubtitle: " + subtitle +
                "\nurl: " + url +
                "\nurlText: " + urlText +
                "\nattachmentUuid: " + attachmentUuid +
                "\nisTextInputDisabled: " + isTextInputDisabled +
                "\nisStructuredMessageCenterItems: " + isStructuredMessageCenterItems +
                "\nstructuredContentItems: " + structuredContentItems +
                "\ntarget: " + target +
                "\nwebViewHeight: " + webViewHeight;
    }
}
