/*
 * Represents one conversation message and its attachments, built one of three ways: from a stored
 * JSON object plus optional avatar JSON, from a Bundle whose "appdata" string holds a compact JSON
 * payload, or locally from user input with a fresh UUID. toJSONForPref writes the keys that the
 * JSON constructor reads back, nesting Attachments and Attachment JSON inside. Structured content
 * is kept both as the parsed RCStructuredMessage and as its raw JSON, so it can be saved again
 * unchanged. The type predicates at the end read only the parsed structured message type.
 */
package com.mitanix.dimelosdk.Models;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.DimeLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static final String USER = "user";
    public static final String AGENT = "agent";
    public static final String SYSTEM = "system";

    public static final String embeddedVideoStructuredContent = "{\"type\":\"video_call_select\",\"center_items\":false,\"disable_text_input\":false,\"items\":[{\"action\":\"start_video_call\",\"title\":\"embedded_video.customer_content.replies.accept\"},{\"action\":\"reject_video_call\",\"title\":\"embedded_video.customer_content.replies.reject\"}]}}";


    /**
     * Keys shared by update and toJSONForPref, so renaming one affects both the read side and the
     * write side.
     */
    private static class JSONField {
        private static final String UUID = "uuid";
        private static final String STRUCTURED_CONTENT = "structured_content";
        private static final String SENDER = "sender";
        private static final String DATE = "date";
        private static final String TEXT = "text";
        private static final String USERNAME = "userName";
        private static final String LOCATION = "location";
        private static final String ATTACHMENTS = "attachments";
        private static final String STRUCTURED_ATTACHMENTS = "structured_attachments";
        private static final String AVATAR = "avatar";
        private static final String THREAD_UUID = "threadUuid";
        private static final String THREAD_IS_CLOSED = "threadClosed";
        private static final String IS_READ = "local_is_read";
        private static final String SYNCED_WITH_SERVER = "synced_with_server";
    }

    private boolean mHasAttachments;
    /**
     * Only the Bundle constructor sets this, so messages loaded from JSON or created locally
     * report false from isStructuredMessage.
     */
    private boolean structured;
    public boolean isRead;
    public boolean hasAvatar;
    public boolean isTruncated;
    public boolean syncedWithServer;
    public Attachments attachments;
    public Attachments structuredAttachments;
    public Attachment avatarAttachment;
    public RCStructuredMessage structuredMessage;
    private JSONObject mStructuredContentJSON;
    public Location location;
    public String text;
    public String userName;
    public String uuid;
    public String sender;
    public Long date;
    public String threadUuid;
    public boolean threadIsClosed;
    public String directReplyUuid;
    public String inReplyToUuid;
    public int retryCount;
    public boolean isErrored;



    /**
     * The Attachments objects are created before update because update appends into them.
     */
    Message(JSONObject params, JSONObject avatarParams) {
        this.attachments = new Attachments();
        this.structuredAttachments = new Attachments();
        this.update(params, avatarParams);
    }

    /**
     * Builds the message only when "t" is "m" and a "uuid" is present. Any early return or
     * JSONException leaves the later fields unset, including attachments, which then stays null.
     */
    public Message (Bundle bundle){
        String appDataString = bundle.getString("appdata");
        DimeLog.d("appDataString: " + appDataString +
                (bundle.containsKey("alert") ? (" and alert: " + bundle.getString("alert")) : ""));

        String senderString;

        try {
            JSONObject appDataJSON = new JSONObject(appDataString);
            String messageType = appDataJSON.getString("t");
            if (!messageType.equals("m")) {
                return;
            }
            if (!appDataJSON.has("uuid")) {
                return;
            }

            this.structured = appDataJSON.optBoolean("structured");

            // A missing sender code defaults to the agent, and an unknown code abandons
            // construction.
            if(appDataJSON.has("s")) {
                senderString = appDataJSON.getString("s");
            }
            else {
                senderString = "a";
            }

            switch (senderString) {
                case "a":
                    senderString = Message.AGENT;
                    break;
                case "u":
                    senderString = Message.USER;
                    break;
                case "s":
                    senderString = Message.SYSTEM;
                    break;
                default:
                    return;
            }
            this.sender = senderString;

            if (appDataJSON.has("u")) {
                this.userName = appDataJSON.getString("u");
            }
            this.uuid = appDataJSON.getString("uuid");
            this.threadUuid = appDataJSON.getString("t_uuid");
            this.threadIsClosed = false;

            // The text comes from "alert", else from the "alert" field of the JSON held in "aps",
            // else it is empty.
            if (bundle.containsKey("alert")){
                this.text = bundle.getString("alert");
            }
            else if (bundle.containsKey("aps")) {
                JSONObject alertAPSdict = new JSONObject(bundle.getString("aps"));
                this.text = alertAPSdict.getString("alert");
            }
            else {
                this.text = "";
            }

            // "t_uuid", "tr" and "d" are required. A missing one throws and skips the remaining
            // assignments.
            this.isTruncated = appDataJSON.getBoolean("tr");
            this.date = appDataJSON.getLong("d");
            if (appDataJSON.has("a")) {
                mHasAttachments = appDataJSON.getBoolean("a");
            }
            // optString gives "" for a missing key, so hasAvatar is false in that case.
            this.hasAvatar = !appDataJSON.optString("avatar_url").isEmpty();

            this.attachments = new Attachments();
            this.syncedWithServer = false;
            this.isErrored = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.isRead = false;
    }

    public Message(@Nullable String threadId, @Nullable boolean threadIsClosed,
                   @Nullable String text, @Nullable AttachmentData attachment,
                   @Nullable String localPath, @Nullable Location location){
        this(threadId, threadIsClosed, text, attachment, localPath, location, USER);

    }

    public Message(@Nullable String threadId, @Nullable boolean threadIsClosed,
                   @Nullable String text, @Nullable AttachmentData attachment,
                   @Nullable String localPath, @Nullable Location location,
                   String sender){
        this.uuid = UUID.randomUUID().toString();
        this.sender = sender;
        this.text = text == null ? "" : text;
        this.threadUuid = threadId;
        this.threadIsClosed = threadIsClosed;


        // Integer division stores whole seconds, e.g. 12,345 ms becomes 12.
        this.date = new Date().getTime() / 1000;
        this.userName = "";
        this.attachments = new Attachments();
        // mHasAttachments becomes true whenever an AttachmentData is passed, even when it is
        // neither an image nor has data and so nothing is added.
        if (attachment != null){
            if (attachment.isImage()) {
                this.attachments.addImageAttachment(attachment.getImageData(), localPath);
            } else if (attachment.hasData()) {
                this.attachments.addAttachment(attachment, localPath);
            }

            mHasAttachments = true;
        } else {
            mHasAttachments = false;
        }

        if (location != null) {
            this.location = location;
        }

        this.isRead = true;
        this.syncedWithServer = false;
        this.isErrored = false;
    }

    /**
     * Copies the bytes of the first attachment only. Both collections must hold at least one
     * entry, or get(0) throws IndexOutOfBoundsException.
     */
    public void updateAttachments(Attachments attachments) {
        this.attachments.getList().get(0).thumbnail = attachments.getList().get(0).thumbnail;
        this.attachments.getList().get(0).data = attachments.getList().get(0).data;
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
     * threadUuid and threadIsClosed are compared only when both messages have a thread id, so a
     * message without one matches one that has it when the other fields agree. text, uuid, sender,
     * userName and date must be non-null on both messages.
     */
    public boolean isEquals(Message msg) {
        boolean isEquals = msg.text.equals(this.text) && msg.uuid.equals(this.uuid) &&
                msg.sender.equals(this.sender) && msg.userName.equals(this.userName) &&
                msg.syncedWithServer == this.syncedWithServer && msg.date.equals(this.date);

        if ((msg.threadUuid != null) && (this.threadUuid != null)) {
            isEquals = isEquals && msg.threadUuid.equals(this.threadUuid) && msg.threadIsClosed == this.threadIsClosed;
        }
        return isEquals;
    }

    /**
     * A JSONException or encoding error stops at the failing key and is only printed, so the later
     * fields keep their previous values.
     */
    private void update(JSONObject params, JSONObject avatarParams){
        try {
            if (params.has(JSONField.USERNAME)) {
                this.userName = params.getString(JSONField.USERNAME);
            }

            if (avatarParams != null) {
                this.avatarAttachment = new Attachment(avatarParams);
                // The avatar is shown from its data URL, so previewURL is overwritten with that
                // URL.
                this.avatarAttachment.previewURL = this.avatarAttachment.dataURL;
            }

            // Parsed before the structured content because RCStructuredMessage is given these
            // attachments.
            JSONArray structuredAttachmentsJSON = params.optJSONArray(JSONField.STRUCTURED_ATTACHMENTS);
            if (structuredAttachmentsJSON != null){
                structuredAttachments.update(structuredAttachmentsJSON);
            }

            JSONObject structuredMessageJSON = params.optJSONObject(JSONField.STRUCTURED_CONTENT);
            if (structuredMessageJSON != null) {
                this.structuredMessage = new RCStructuredMessage(structuredMessageJSON, this.structuredAttachments);
                this.mStructuredContentJSON = structuredMessageJSON;
            }

            if (params.has(JSONField.UUID)){
                this.uuid = params.getString(JSONField.UUID);
            }
            if (params.has(JSONField.SENDER)){
                this.sender = params.getString(JSONField.SENDER);
            }
            if (params.has(JSONField.DATE)){
                this.date = params.getLong(JSONField.DATE);
            }
            // optString yields an empty string, not null, when the key is missing, which then
            // takes part in the thread check in isEquals.
            this.threadUuid = params.optString(JSONField.THREAD_UUID);

            if (params.has(JSONField.TEXT) && !params.isNull(JSONField.TEXT)) {
                // Re-decodes the string's default-charset bytes as UTF-8.
                this.text = new String(params.getString(JSONField.TEXT).getBytes(), "UTF-8");
            } else {
                this.text = "";
            }

            if (params.has(JSONField.USERNAME)){
                this.userName = params.getString(JSONField.USERNAME);
            }
            if (params.has(JSONField.LOCATION) && !params.isNull(JSONField.LOCATION)){
                this.location = new Location(params.getJSONObject(JSONField.LOCATION));
            }
            if (params.has(JSONField.ATTACHMENTS)){
                this.attachments.update(params.getJSONArray(JSONField.ATTACHMENTS));
                // The flag follows the parsed count, so an empty array gives false.
                mHasAttachments = attachments.size() > 0;
            } else {
                mHasAttachments = false;
            }

            // A missing read flag means unread, while a missing sync flag means synced.
            this.isRead = params.has(JSONField.IS_READ) && params.getBoolean(JSONField.IS_READ);
            this.syncedWithServer = !params.has(JSONField.SYNCED_WITH_SERVER) || params.getBoolean(JSONField.SYNCED_WITH_SERVER);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of update. threadClosed and avatar are written here, but update does not read
     * them back, so a reloaded message keeps threadIsClosed false and takes its avatar from the
     * separate avatarParams.
     */
    public JSONObject toJSONForPref(){
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put(JSONField.UUID, uuid);
            objectJSON.put(JSONField.SENDER, sender);
            objectJSON.put(JSONField.DATE, date);
            objectJSON.put(JSONField.TEXT, text);
            objectJSON.put(JSONField.USERNAME, userName);
            objectJSON.put(JSONField.ATTACHMENTS, attachments.toJSON());
            objectJSON.put(JSONField.THREAD_UUID, threadUuid);
            objectJSON.put(JSONField.THREAD_IS_CLOSED, threadIsClosed);



            // Null for locally created messages, which create only the plain attachments.
            if (structuredAttachments != null){
                objectJSON.put(JSONField.STRUCTURED_ATTACHMENTS, structuredAttachments.toJSON());
            }

            if (mStructuredContentJSON != null){
                objectJSON.put(JSONField.STRUCTURED_CONTENT, mStructuredContentJSON);
            }

            if (avatarAttachment != null){
                objectJSON.put(JSONField.AVATAR, avatarAttachment.toJSON());
            }

            if (location != null) {
                objectJSON.put(JSONField.LOCATION, location.toJSONForPref());
            }

            objectJSON.put(JSONField.IS_READ, isRead);
            objectJSON.put(JSONField.SYNCED_WITH_SERVER, syncedWithServer);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectJSON;
    }

    /**
     * Each predicate below returns false when there is no structured content, and otherwise
     * compares structuredMessageType, which must then be non-null.
     */
    public boolean isAgentQuickRepliesMessage(){
        if (structuredMessage != null) {
            return structuredMessage.structuredMessageType.equals("select");
        } else {
            return false;
        }
    }
    public boolean isAgentTemplateMessage(){
        if (structuredMessage != null) {
            return structuredMessage.structuredMessageType.equals("template");
        } else {
            return false;
        }
    }

    public boolean isAgentCarouselMessage(){
        if (structuredMessage != null) {
            return structuredMessage.structuredMessageType.equals("carousel");
        } else {
            return false;
        }
    }

    public boolean isAgentRichLinkMessage(){
        if (structuredMessage != null) {
            return structuredMessage.structuredMessageType.equals("rich_link");
        } else {
            return false;
        }
    }

    /**
     * "video_call_select" is also the type declared in embeddedVideoStructuredContent.
     */
    public boolean isVideoCallRequestMessage(){
        if (structuredMessage != null) {
            return structuredMessage.structuredMessageType.equals("video_call_select");
        } else {
            return false;
        }
    }
}
