/*
 * Builds a structured message from JSON together with the attachments passed in. A carousel yields
 * one content item per entry of its items array. Any other type, including a missing one, yields a
 * single item parsed from the whole object, which is also kept as firstStructuredMessage.
 */
package com.mitanix.dimelosdk.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RCStructuredMessage {

    //region JSON Fields
    private static class JSONField {
        private static final String TYPE = "type";
        private static final String ITEMS = "items";
    }
    //endregion

    public String structuredMessageType;
    public ArrayList<RCStructuredMessageContentItem> items;
    public Attachments structuredAttachments;
    public RCStructuredMessageContentItem firstStructuredMessage;

    public RCStructuredMessage(JSONObject jsonObject, Attachments structuredAttachments) {
        this.structuredAttachments = structuredAttachments;
        // optString returns an empty string when type is absent, so the comparison below never
        // sees null, and such input takes the single-item branch.
        this.structuredMessageType = jsonObject.optString(JSONField.TYPE);

        if (structuredMessageType.equals("carousel")) {
            // Each array entry becomes an item in array order; firstStructuredMessage stays null
            // for carousels.
            JSONArray itemsJSONArray = jsonObject.optJSONArray(JSONField.ITEMS);
            items = new ArrayList<>();
            for (int i = 0; i < itemsJSONArray.length(); ++i) {
                RCStructuredMessageContentItem item = new RCStructuredMessageContentItem(itemsJSONArray.optJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            }
        } else {
            RCStructuredMessageContentItem firstItem = new RCStructuredMessageContentItem(jsonObject);
            if (firstItem != null) {
                items = new ArrayList<>();
                items.add(firstItem);
                this.firstStructuredMessage = firstItem;
            }
        }
    }

}
