/*
 * Summarises one conversation thread: its uuid, last message sender and text, last activity time,
 * agent name, unread count and closed state. It is filled either from a server JSON object or
 * directly from values. Neither constructor sets the company title or subtitle, and a thread
 * counts as a valid company message only when a non-empty title is present.
 */
package com.mitanix.dimelosdk.Models;

import org.json.JSONObject;

public class RcThread {

    private static class JSONField {
        private static final String UUID = "uuid";
        private static final String SENDER = "sender";
        private static final String DATE = "last_message_at";
        private static final String TEXT = "text";
        private static final String USERNAME = "name";
        private static final String UNREAD_COUNT = "unread_count";
        private static final String CLOSED = "closed";
        private static final String LAST_MESSAGE = "last_message";
        private static final String AGENT = "agent";
    }

    public String uuid;
    public String sender;
    public String text;
    public Long    date;
    public String  userName;
    public int     unreadCount;
    public boolean closed;

    public String companyMessageTitle;
    public String companyMessageSubtitle;

    public RcThread(JSONObject jsonObject) {
        update(jsonObject);
    }

    private void update(JSONObject jsonObject) {
        // Missing scalar keys fall back to the org.json defaults: empty uuid, closed false, date 0
        // and unread count 0.
        uuid = jsonObject.optString(JSONField.UUID);

        // sender and text are touched only when a last_message key exists; text becomes an empty
        // string when that key is missing or JSON null.
        if(jsonObject.has(JSONField.LAST_MESSAGE)) {
            JSONObject lastMessage = jsonObject.optJSONObject(JSONField.LAST_MESSAGE);

            sender = lastMessage.optString(JSONField.SENDER);

            if(lastMessage.has(JSONField.TEXT) && !lastMessage.isNull(JSONField.TEXT)) {
                text = lastMessage.optString(JSONField.TEXT);
            }
            else {
                text = "";
            }
        }

        closed = jsonObject.optBoolean(JSONField.CLOSED);
        date = jsonObject.optLong(JSONField.DATE);

        // userName comes from the name key of the nested agent object.
        JSONObject agent = jsonObject.optJSONObject(JSONField.AGENT);
        userName = agent.optString(JSONField.USERNAME);

        unreadCount = jsonObject.optInt(JSONField.UNREAD_COUNT);
    }

    public RcThread(String uuid, String sender, String text, Long date, String userName, int unreadCount) {
        this.uuid = uuid;
        this.sender = sender;
        this.text = text;
        this.date = date;
        this.userName = userName;
        this.unreadCount = unreadCount;
    }

    /**
     * Leaves every field at its Java default: null references, zero and false.
     */
    public RcThread() {
    }

    /**
     * Only the title is checked; the subtitle may be null.
     */
    public boolean isValidCompanyMessage() {
        return companyMessageTitle != null && !companyMessageTitle.isEmpty();
    }


}
