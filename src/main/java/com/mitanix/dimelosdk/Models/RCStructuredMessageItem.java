/*
 * Holds one structured-message entry parsed from JSON, with a multi-line text dump of its fields.
 */
package com.mitanix.dimelosdk.Models;

import org.json.JSONObject;

public class RCStructuredMessageItem {

    //region JSON Fields
    private static class JSONField {
        private static final String TITLE = "title";
        private static final String TYPE = "type";
        private static final String URL = "url";
        private static final String UUID = "uuid";
        private static final String TARGET = "target";
        private static final String WEB_VIEW_HEIGHT = "webview_height";
    }
    //endregion

    public String title;
    public String type;
    public String url;
    public String uuid;
    /**
     * Not read from JSON; the constructor leaves it null.
     */
    public String inReplyToUuid;
    public String target;
    public String webViewHeight;

    public RCStructuredMessageItem(JSONObject jsonObject) {
        // The null fallback leaves a field null when its key is missing, instead of using an empty
        // string; webViewHeight alone defaults to full.
        this.title = jsonObject.optString(JSONField.TITLE, null);
        this.type = jsonObject.optString(JSONField.TYPE, null);
        this.url = jsonObject.optString(JSONField.URL, null);
        this.uuid = jsonObject.optString(JSONField.UUID, null);
        this.target = jsonObject.optString(JSONField.TARGET, null);
        this.webViewHeight = jsonObject.optString(JSONField.WEB_VIEW_HEIGHT, "full");
    }

    @Override
    public String toString() {
        // One labelled line per field, each preceded by a newline, with null fields printed as
        // null.
        return "\ntitle: " + title +
                "\ntype: " + type +
                "\nurl: " + url +
                "\nuuid: " + uuid +
                "\ninReplyToUuid: " + inReplyToUuid +
                "\ntarget: " + target +
                "\nwebViewHeight: " + webViewHeight;
    }
}
