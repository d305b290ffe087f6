package com.mitanix.dimelosdk.Models;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message built from server JSON, a push payload, or local input. sender holds USER, AGENT or
 * SYSTEM.
 */
public class Message {
    public static final String USER = "user";
    public static final String AGENT = "agent";
    public static final String SYSTEM = "system";

    public String uuid;
    public String sender;
    public Long date;
    public String text;
    public String userName;
    public Attachments attachments;
    public Attachments structuredAttachments;
    public Attachment avatarAttachment;
    public Location location;
    public String threadUuid;
    public boolean hasAvatar;

    public boolean syncedWithServer;
    public boolean threadIsClosed;
    public boolean isRead;
    public boolean isTruncated;
    public int retryCount;
    public boolean isErrored;
    public String inReplyToUuid;
    public String directReplyUuid;

    public RCStructuredMessage structuredMessage;
    private boolean structured;

    private boolean mHasAttachments;

    /**
     * Both Attachments are created first because update() appends into them rather than assigning
     * them.
     */
    Message(JSONObject jsonObject, JSONObject avatarJsonObject) {
        attachments = new Attachments();
        structuredAttachments = new Attachments();
        update(jsonObject, avatarJsonObject);
    }

    /**
     * Push payload parsing. It returns early if the type is not "m", uuid is missing, or the
     * sender code is unknown. All fields then stay at their defaults, including a null uuid and
     * sender.
     */
    public Message(Bundle data) {
        String appdata = data.getString("appdata");

        DimeLog.d("appDataString: "+appdata +(data.containsKey("alert")? " and alert: "+data.getString("alert"):""));
        try {
            JSONObject appDataJson = new JSONObject(appdata);

            if (!appDataJson.getString("t").equals("m"))
                return;

            if (!appDataJson.has("uuid"))
                return;

            structured = appDataJson.optBoolean("structured");

            // A payload without "s" is treated as sent by an agent.
            String sender = "a";
            if (appDataJson.has("s")) {
                sender = appDataJson.getString("s");
            }

            switch (sender){
                case "a":
                    sender = "agent";
                    break;
                case "u":
                    sender = "user";
                    break;
                case "s":
                    sender = "system";
                    break;
                default:
                    return;
            }

            this.sender = sender;
            if (appDataJson.has("u")) {
                this.userName = appDataJson.getString("u");
            }
            this.uuid = appDataJson.getString("uuid");
            this.threadUuid = appDataJson.getString("t_uuid");
            this.threadIsClosed = false;

            // The top-level "alert" wins over the "alert" inside the JSON "aps" string.
            if (data.containsKey("alert")) {
                text = data.getString("alert");
            } else if (data.containsKey("aps")) {
                JSONObject apsJson = new JSONObject(data.getString("aps"));
                text = apsJson.getString("alert");
            } else {
                text = "";
            }

            // "t_uuid", "tr" and "d" are required. A missing one throws and leaves every later
            // field unset, so a missing "tr" leaves date null.
            isTruncated = appDataJson.getBoolean("tr");

            this.date = appDataJson.getLong("d");

            if (appDataJson.has("a")) {
                mHasAttachments = appDataJson.getBoolean("a");
            }

            // optString returns "" when the key is absent, so hasAvatar is then false.
            String avatarUrl = appDataJson.optString("avatar_url");
            hasAvatar = !avatarUrl.isEmpty();

            this.attachments = new Attachments();

            this.syncedWithServer = false;
            this.isErrored = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.isRead = false;
    }

    public Message(@Nullable String threadUuid,
            @Nullable boolean threadIsClosed, @Nullable String text,
            @Nullable ImageData image, @Nullable String imagePath, @Nullable Location location) {

        // Local messages default to being sent by the user.
        this(threadUuid, threadIsClosed, text, image, imagePath, location, USER);
    }

    public Message(@Nullable String threadUuid,
            @Nullable boolean threadIsClosed, @Nullable String text,
            @Nullable ImageData image, @Nullable String imagePath,
            @Nullable Location location, String sender) {

        this.uuid = UUID.randomUUID().toString();
        this.sender = sender;
        this.text = (text == null) ? "" : text;
        this.threadUuid = threadUuid;
        this.threadIsClosed = threadIsClosed;
        // Seconds, truncated: 1,234,567 ms becomes 1,234.
        this.date = (new Date().getTime()/1000);
        this.userName = "";
        this.attachments = new Attachments();

        // A non-null image without content adds no attachment.
        if (image != null && image.hasImage()) {
            this.attachments.addAttachment(image, imagePath);
            this.mHasAttachments = true;
        } else {
            this.mHasAttachments = false;
        }

        if (location != null)
            this.location = location;

        // Messages composed locally start read, unsynced and not errored.
        this.isRead = true;
        this.syncedWithServer = false;
        this.isErrored = false;
    }

    private static class JSONField {

        private static final String UUID            	= "uuid";
        private static final String STRUCTURED_CONTENT  = "structured_content";
        private static final String SENDER				= "sender";
        private static final String DATE 			  	= "date";
        private static final String TEXT			  	= "text";
        private static final String USERNAME		  	= "userName";
        private static final String LOCATION		  	= "location";
        private static final String ATTACHMENTS     	= "attachments";
        private static final String STRUCTURED_ATTACHMENTS  = "structured_attachments";
        private static final String AVATAR				= "avatar";
        private static final String THREAD_UUID			= "threadUuid";
        private static final String THREAD_IS_CLOSED	= "threadClosed";

        private static final String IS_READ				= "local_is_read";
        private static final String SYNCED_WITH_SERVER  = "synced_with_server";
    }

    /**
     * Copies only the bytes of the first attachment. Both lists must be non-empty, or get(0)
     * throws.
     */
    public void updateAttachments(Attachments newAttachments) {
        this.attachments.getList().get(0).thumbnail = newAttachments.getList().get(0).thumbnail;
        this.attachments.getList().get(0).data = newAttachments.getList().get(0).data;
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public boolean isTruncated() {
        return isTruncated;
    }

    public boolean isSenderUser() {
        return sender.equals(USER);
    }

    public boolean isFromSystem() {
        return sender.equals(SYSTEM);
    }

    public boolean isStructuredMessage() {
        return structured;
    }

    /**
     * Thread fields are compared only when both sides have a threadUuid. Without one, messages
     * match on the other fields alone. text, uuid, sender, userName and date must be non-null on
     * comparedMessage.
     */
    public boolean isEquals(Message comparedMessage) {
        boolean equals = comparedMessage.text.equals(text) && comparedMessage.uuid.equals(uuid) && comparedMessage.sender.equals(sender) && comparedMessage.userName.equals(userName) && comparedMessage.syncedWithServer == syncedWithServer && comparedMessage.date.equals(date);
        if ((comparedMessage.threadUuid != null) && (threadUuid != null)) {
            equals = equals && comparedMessage.threadUuid.equals(threadUuid) && comparedMessage.threadIsClosed == threadIsClosed;
        }
        return equals;
    }

    private void update(JSONObject jsonObject, JSONObject avatarJsonObject) {
        try {

            if (jsonObject.has(JSONField.USERNAME)) {
                this.userName = jsonObject.getString(JSONField.USERNAME);
            }

            if (avatarJsonObject != null) {
                this.avatarAttachment = new Attachment(avatarJsonObject);
                // The avatar is shown from its data URL.
                this.avatarAttachment.previewURL = this.avatarAttachment.dataURL;
            }

            JSONArray attachmentsJson;
            // Structured attachments are parsed before the structured content, which receives
            // them.
            if ((attachmentsJson = jsonObject.optJSONArray(JSONField.STRUCTURED_ATTACHMENTS)) != null) {
                this.structuredAttachments.update(attachmentsJson);
            }

            JSONObject structuredContent;
            if ((structuredContent = jsonObject.optJSONObject(JSONField.STRUCTURED_CONTENT)) != null) {
                this.structuredMessage = new RCStructuredMessage(structuredContent, structuredAttachments);
            }

            if (jsonObject.has(JSONField.UUID)) {
                this.uuid = jsonObject.getString(JSONField.UUID);
            }
            if (jsonObject.has(JSONField.SENDER)) {
                this.sender = jsonObject.getString(JSONField.SENDER);
            }
            if (jsonObject.has(JSONField.DATE)) {
                this.date = jsonObject.getLong(JSONField.DATE);
            }
            // An absent key gives "" rather than null.
            this.threadUuid = jsonObject.optString(JSONField.THREAD_UUID);
            if (jsonObject.has(JSONField.TEXT) && !jsonObject.isNull(JSONField.TEXT)) {
                this.text = new String(jsonObject.getString(JSONField.TEXT).getBytes(), "UTF-8");
            } else {
                this.text = "";
            }
            if (jsonObject.has(JSONField.USERNAME)) {
                this.userName 	= jsonObject.getString(JSONField.USERNAME);
            }
            if (jsonObject.has(JSONField.LOCATION) && !jsonObject.isNull(JSONField.LOCATION)) {
                this.location = new Location(jsonObject.getJSONObject(JSONField.LOCATION));
            }
            if (jsonObject.has(JSONField.ATTACHMENTS)) {
                JSONArray array = jsonObject.getJSONArray(JSONField.ATTACHMENTS);
                this.attachments.update(array);
                this.mHasAttachments = this.attachments.size() > 0;
            } else {
                this.mHasAttachments = false;
            }
            // Local-only keys. A missing read flag means unread, and a missing sync flag means
            // synced, so plain server JSON counts as synced and unread.
            this.isRead = jsonObject.has(JSONField.IS_READ) && jsonObject.getBoolean(JSONField.IS_READ);

            this.syncedWithServer = !jsonObject.has(JSONField.SYNCED_WITH_SERVER) || jsonObject.getBoolean(JSONField.SYNCED_WITH_SERVER);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * update() does not read THREAD_IS_CLOSED or AVATAR. The avatar comes back only through the
     * constructor's second argument.
     */
    public JSONObject toJSONForPref() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSONField.UUID ,		 uuid);
            jsonObject.put(JSONField.SENDER, 	 sender);
            jsonObject.put(JSONField.DATE,  	 date);
            jsonObject.put(JSONField.TEXT,  	 text);
            jsonObject.put(JSONField.USERNAME, 	 userName);
            // Attachment bytes are embedded as base64, which turns every 3 bytes into 4
            // characters, plus line breaks.
            jsonObject.put(JSONField.ATTACHMENTS,attachments.toJSON());
            jsonObject.put(JSONField.THREAD_UUID, this.threadUuid);
            jsonObject.put(JSONField.THREAD_IS_CLOSED, this.threadIsClosed);

            if (this.structuredAttachments != null)
                jsonObject.put(JSONField.STRUCTURED_ATTACHMENTS, this.structuredAttachments.toJSON());

            if (this.avatarAttachment != null)
                jsonObject.put(JSONField.AVATAR, this.avatarAttachment.toJSON());

            if (this.location != null) {
                jsonObject.put(JSONField.LOCATION,  this.location.toJSONForPref());
            }
            jsonObject.put(JSONField.IS_READ, 	     isRead);
            jsonObject.put(JSONField.SYNCED_WITH_SERVER, 	     syncedWithServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The type string must match exactly, case included.
     */
    public boolean isAgentQuickRepliesMessage() {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("select");
    }

    public boolean isAgentTemplateMessage() {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("template");
    }

    public boolean isAgentCarouselMessage() {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("carousel");
    }

    public boolean isAgentRichLinkMessage() {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("rich_link");
    }

}
