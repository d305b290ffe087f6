/*
 * Carries one attachment either as raw bytes with an optional type string or as an ImageData. Each
 * constructor fills only its own form, so hasData reports the bytes and isImage reports the image.
 */
package com.mitanix.dimelosdk.helpers;

import com.mitanix.dimelosdk.helpers.Image.ImageData;

public class AttachmentData {
    public byte[] rawData;
    public String typeData;

    public AttachmentData(byte[] rawData) {
        this.rawData = rawData;
    }

    public AttachmentData(byte[] rawData, String typeData) {
        this.rawData = rawData;
        this.typeData = typeData;
    }

    public AttachmentData(ImageData imageData) {
        this.imageData = imageData;
    }

    public ImageData imageData;

    public boolean hasData(){
        return rawData != null;
    }

    public ImageData getImageData(){
        return imageData;
    }

    public boolean isImage(){
        return ((imageData != null) && imageData.hasData());
    }
}
