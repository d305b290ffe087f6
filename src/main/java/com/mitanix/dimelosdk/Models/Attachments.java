/*
 * Keeps an ordered list of Attachment objects for one message. The list is filled either from a
 * JSON array or one local attachment at a time. It is serialized back either in full or as
 * uuid-only references.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Attachments {
    private final ArrayList<Attachment> attachments;

    public Attachments(){
        attachments = new ArrayList<>();
    }

    /**
     * Appends without clearing, so calling it twice duplicates entries. A JSONException stops at
     * the failing index and keeps the entries already added.
     */
    public void update(JSONArray params) {
        int len = params.length();
        try {
            for (int i=0; i < len; i++) {
                attachments.add(new Attachment(params.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addImageAttachment(final ImageData imageData, String localPath) {
        attachments.add(new Attachment(imageData, localPath));
    }

    public void addAttachment(final AttachmentData attachmentData, String localPath) {
        attachments.add(new Attachment(attachmentData, localPath));
    }

    public JSONArray toJSON() {
        JSONArray array = new JSONArray();
        for (Attachment attachement : attachments) {
            array.put(attachement.toJSON());
        }
        return array;
    }

    /**
     * Linear scan that returns the first match, or null when nothing matches. An entry with a null
     * uuid throws NullPointerException.
     */
    public Attachment getAttachmentByUUID(String uuid) {
        for (final Attachment attachment : attachments){
            if (attachment.uuid.equals(uuid)) {
                return attachment;
            }
        }

        return null;
    }

    public int size() {
        return attachments.size();
    }

    /**
     * Returns the live list, so changes made by callers change this collection.
     */
    public ArrayList<Attachment> getList() {
        return attachments;
    }

    public JSONArray uuidsToJSON() {
        JSONArray array = new JSONArray();
        for (Attachment attachement : attachments) {
            array.put(attachement.uuidToJSON());
        }
        return array;
    }
}
