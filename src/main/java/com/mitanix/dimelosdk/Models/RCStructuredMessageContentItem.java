/*
 * Parses one structured-message content entry from a JSON object into public fields that callers
 * read directly. All parsing happens once in the constructor. Scalar fields are read with org.json
 * opt accessors, so absent keys yield defaults instead of exceptions. The nested "items" array
 * becomes RCStructuredMessageItem objects in array order. toString only formats the parsed fields
 * as label: value lines.
 */
package com.mitanix.dimelosdk.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RCStructuredMessageContentItem {

    public String attachmentUuid;
    public String url;
    public String urlText;
    public String subtitle;
    public String title;
    public boolean isTextInputDisabled;
    public boolean isStructuredMessageCenterItems;
    public String target;
    public String webViewHeight;
    public boolean autoOpenWebView;
    /**
     * Stays null when the JSON has no "items" array, while an empty array gives an empty list, so
     * callers must tell the two cases apart.
     */
    public ArrayList<RCStructuredMessageItem> structuredContentItems;

    /**
     * Key names read by the constructor; renaming a constant changes which JSON key is parsed.
     */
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
        private static final String AUTO_OPEN_WEBVIEW = "auto_open_webview";
    }


    public RCStructuredMessageContentItem(JSONObject jsonObject) {
        // optString with a null fallback leaves each text field null when its key is absent.
        this.title = jsonObject.optString(JSONField.TITLE, null);
        this.subtitle = jsonObject.optString(JSONField.SUBTITLE, null);
        this.url = jsonObject.optString(JSONField.URL, null);
        this.urlText = jsonObject.optString(JSONField.URL_TEXT, null);
        this.attachmentUuid = jsonObject.optString(JSONField.ATTACHMENT_UUID, null);
        // optBoolean yields false for an absent key, so every flag defaults to off.
        this.isTextInputDisabled = jsonObject.optBoolean(JSONField.DISABLE_TEXT_INPUT);
        this.isStructuredMessageCenterItems = jsonObject.optBoolean(JSONField.CENTER_ITEMS);
        this.target = jsonObject.optString(JSONField.TARGET, null);
        // Unlike the other text fields, an absent webview_height key becomes "full" rather than
        // null.
        this.webViewHeight = jsonObject.optString(JSONField.WEB_VIEW_HEIGHT, "full");
        this.autoOpenWebView = jsonObject.optBoolean(JSONField.AUTO_OPEN_WEBVIEW);

        JSONArray items = jsonObject.optJSONArray(JSONField.ITEMS);
        if (items != null) {
            structuredContentItems = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                // optJSONObject gives null for an entry that is not a JSON object, and that null
                // is passed to the RCStructuredMessageItem constructor as is.
                JSONObject jsonObjectItem = items.optJSONObject(i);

                RCStructuredMessageItem mitanixStructuredMessageItem = new RCStructuredMessageItem(jsonObjectItem);

                if (mitanixStructuredMessageItem != null) {
                    structuredContentItems.add(mitanixStructuredMessageItem);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Each field gets its own line prefixed by a newline; structuredContentItems prints
        // through ArrayList.toString, or as "null" when there was no items array.
        return "\ntitle: " + this.title
                + "\nsubtitle: " + this.subtitle
                + "\nurl: " + this.url
                + "\nurlText: " + this.urlText
                + "\nattachmentUuid: " + this.attachmentUuid
                + "\nisTextInputDisabled: " + this.isTextInputDisabled
                + "\nisStructuredMessageCenterItems: " + this.isStructuredMessageCenterItems
                + "\nstructuredContentItems: " + this.structuredContentItems
                + "\ntarget: " + this.target
                + "\nwebViewHeight: " + this.webViewHeight
                + "\nautoOpenWebView: " + this.autoOpenWebView;
    }
}
