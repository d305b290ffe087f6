package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Attachments {

    private final ArrayList<Attachment> attachments = new ArrayList<>();

    /**
     * Appends to the current list rather than replacing it. A bad entry stops the loop, and
     * earlier entries stay added.
     */
    public void update(JSONArray jsonArray) {
        int length = jsonArray.length();
        try {
            for (int i=0; i<length; i++) {
                this.attachments.add(new Attachment(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addAttachment(ImageData attachment, String localPath) {
        this.attachments.add(new Attachment(attachment, localPath));
    }

    public JSONArray toJSON() {
        JSONArray jsonArray = new JSONArray();
        for (Attachment attachement : attachments) {
            jsonArray.put(attachement.toJSON());
        }
        return jsonArray;
    }

    /**
     * Returns the first match, or null when none has this uuid.
     */
    public Attachment getAttachmentByUUID(String uuid) {
        for (Attachment attachment : attachments) {
            if (attachment.uuid.equals(uuid)) {
                return attachment;
            }
        }
        return null;
    }

    public int size() {
        return this.attachments.size();
    }

    /**
     * Returns the live list, so changes made through it change this collection.
     */
    public ArrayList<Attachment> getList() {
        return this.attachments;
    }

    public JSONArray uuidsToJSON() {
        JSONArray jsonArray = new JSONArray();
        for (Attachment attachement : attachments) {
            jsonArray.put(attachement.uuidToJSON());
        }
        return jsonArray;
    }

}
