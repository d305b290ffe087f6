/*
 * Models one message attachment, built one of three ways: from decoded image data (downscaled and
 * JPEG-compressed unless it is a GIF), from raw file bytes with an icon chosen by type, or from a
 * JSON object written earlier by toJSON. The content-type predicates classify the attachment and
 * drive both setIconAttachment and getAttachmentsPreviewIcon, so contentType must be set before
 * either runs. The resize helpers may recycle the bitmap they are given, so callers must not reuse
 * an input bitmap after handing it over. Attachments holds these objects, and Message saves and
 * restores them through toJSON and the JSON constructor.
 */
package com.mitanix.dimelosdk.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageCompressor;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.io.FileNotFoundException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment {
    /**
     * Positions of width and height inside imageSize and inside the serialized imageSize JSON
     * array.
     */
    public static final int WIDTH_IDX = 0;
    public static final int HEIGHT_IDX = 1;

    public static final int MAX_WIDTH = 1920;
    public static final int MAX_HEIGHT = 1920;

    /**
     * Pixel-count ceiling of 3,686,400 (1920 × 1920). Resizing is triggered by area, not by either
     * side, so a 3000×1000 image (3,000,000 pixels) is kept as is.
     */
    public static final int MAX_SIZE = MAX_HEIGHT * MAX_WIDTH;

    /**
     * Keys shared by toJSON and update, so a renamed key must change on both the write side and
     * the read side.
     */
    private static class JSONField {
        private static final String UUID = "uuid";
        private static final String CONTENT_TYPE = "contentType";
        private static final String PREVIEW_URL = "previewURL";
        private static final String DATA_URL = "dataURL";
        private static final String LENGTH = "length";
        private static final String IMAGE_SIZE = "imageSize";
        private static final String FILE_NAME = "filename";
        private static final String ICON = "icon";
        private static final String LOCAL_IMAGE_PATH = "localImagePath";
        private static final String DATA = "data";
        private static final String THUMBNAIL = "thumbnail";
        private static final String SYNCED_WITH_SERVER = "syncedWithServer";
    }

    public String uuid;
    public String contentType;
    public String previewURL;
    public String dataURL;
    public long length;
    public int[] imageSize;
    public String fileName;
    public int icon;
    public String localImagePath;
    public byte[] data;
    public byte[] thumbnail;
    public boolean syncedWithServer;
    /**
     * Set from the image type name or from the file extension, depending on the constructor.
     * toJSON does not write it, so an attachment built from JSON leaves it null.
     */
    public String attachmentType;

    /**
     * Needs imageData.bitmap for non-GIF images. The bitmap is resized, compressed and finally
     * recycled, so the caller's ImageData bitmap must not be drawn afterwards.
     */
    public Attachment(final ImageData imageData, String localPath){

        initNewLocalAttachment(localPath, imageData.type.name(), "");

        // GIF bytes go in unchanged for both data and thumbnail, so they never pass through the
        // JPEG encoder.
        if(imageData.isGif()) {
            this.data = imageData.raw;
            this.thumbnail = imageData.raw;
        } else {
            // Stored back into imageData so that the dimensions read below and the final recycle
            // apply to the resized bitmap, not to the original that the resize already recycled.
            imageData.bitmap = resizeBitmapIfNeeded(imageData.bitmap);
            this.data = ImageCompressor.compressAsByteArray(imageData.bitmap, Bitmap.CompressFormat.JPEG, 70);
            // The thumbnail gets the same quality-70 JPEG as the full data, so the two arrays hold
            // equal content.
            this.thumbnail = ImageCompressor.compressAsByteArray(imageData.bitmap, Bitmap.CompressFormat.JPEG, 70);
        }

        // String.replace drops every "file:" occurrence, e.g. "file:/data/a.jpg" becomes
        // "/data/a.jpg".
        if (localPath.contains("file:")) {
            this.localImagePath = localPath.replace("file:", "");
        } else {
            this.localImagePath = localPath;
        }

        // A GIF may arrive without a bitmap, so one is decoded from the raw bytes only to read its
        // width and height.
        if (imageData.bitmap == null){
            imageData.bitmap = BitmapHelper.getBitmap(imageData.raw);
        }

        this.imageSize = new int[2];
        this.imageSize[WIDTH_IDX] = imageData.bitmap.getWidth();
        this.imageSize[HEIGHT_IDX] = imageData.bitmap.getHeight();

        // Frees the pixel memory once both byte arrays and imageSize are filled. Moving this
        // earlier would make the compress or getWidth calls run on a recycled bitmap.
        imageData.bitmap.recycle();
    }

    public Attachment(final AttachmentData attachmentData, String localPath){
        // contentType is derived from localPath, and the attachment type is the file extension of
        // that path.
        initNewLocalAttachment(localPath, DMXUtils.getExtension(localPath), uuid + "." + attachmentType);

        this.data = attachmentData.rawData;
        // Assigned after initNewLocalAttachment has set uuid and attachmentType, which gives a
        // name such as "<uuid>.pdf".
        this.fileName = uuid + "." + attachmentType;
        // Runs last because it reads the contentType set during initialisation.
        setIconAttachment();
    }

    /**
     * Restores a stored attachment. Fields missing from params keep their defaults, and a missing
     * contentType makes setIconAttachment throw NullPointerException.
     */
    public Attachment(JSONObject params){
        update(params);
    }

    /**
     * Shared setup for both local constructors: a fresh random UUID, no preview URL, an empty data
     * URL, the placeholder icon and the unsynced state.
     */
    private void initNewLocalAttachment(String localPath, String attachmentType, String name) {
        this.contentType = DMXUtils.getContentType(localPath);
        this.uuid = UUID.randomUUID().toString();
        this.previewURL = null;
        this.dataURL = "";
        this.fileName = name;
        this.attachmentType = attachmentType;
        this.icon = R.drawable.unknown_icon;
        this.syncedWithServer = false;
    }

    /**
     * Returns the input bitmap itself when it is within MAX_SIZE. Otherwise it returns a new
     * scaled bitmap and the input is recycled.
     */
    private Bitmap resizeBitmapIfNeeded(final Bitmap bitmap){
        int size = bitmap.getHeight() * bitmap.getWidth();

        if (size > MAX_SIZE){
            DimeLog.d("Attachment Size too high " + size + " => Reducing it to " + MAX_SIZE);

            return getResizedBitmap(bitmap, MAX_WIDTH);
        } else {
            return bitmap;
        }
    }

    /**
     * Fits the longer side to maxSize and scales the other side to keep the ratio. 4000×3000
     * (ratio 1.33) gives 1920×1440, 3000×4000 (ratio 0.75) gives 1440×1920, and a square takes the
     * else branch and gives 1920×1920. Callers here only call it when the area is above MAX_SIZE.
     */
    private Bitmap getResizedBitmap(final Bitmap image, final int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = Math.round(width / bitmapRatio);
        } else {
            height = maxSize;
            width = Math.round(height * bitmapRatio);
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, width, height, true);

        // createScaledBitmap can hand back the same object when the size is unchanged, and
        // recycling it then would invalidate the returned bitmap.
        if (resizedBitmap != image){
            image.recycle();            
        }

        return resizedBitmap;
    }

    @Nullable
    public Bitmap getLocalThumbnailBitmap(Context context) {
        // A null path yields null even when a thumbnail is stored. Only an empty path lets the
        // stored thumbnail be used.
        if(null == localImagePath) {
            return null;
        }

        // Nothing to load: no local path and no thumbnail
        if(localImagePath.isEmpty() && null == thumbnail) {
            return null;
        }

        // Stored thumbnail bytes take priority over reading from localImagePath.
        if(null != thumbnail) {
            return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        }

        // content: URIs are resolved through the Context. If the file is missing, the trace is
        // printed and the method falls through to return null.
        if (localImagePath.startsWith("content:")) {
            try {
                return BitmapHelper.getBitmap(context, Uri.parse(localImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Plain file paths are decoded directly and downscaled with the same area rule used
            // for new attachments. A null decode result is returned as is.
            Bitmap bitmap = BitmapHelper.getBitmap(localImagePath);

            if (bitmap != null) {
                int size = bitmap.getHeight() * bitmap.getWidth();

                if (size > MAX_SIZE) {
                    bitmap = getResizedBitmap(bitmap, MAX_WIDTH);
                }
            }

            return bitmap;
        }

        return null;
    }

    /**
     * Replaces data with a quality-100 JPEG of the bitmap. When the bitmap is above MAX_SIZE it is
     * downscaled first, which recycles the bitmap that was passed in.
     */
    public void setLocalFullSizeBitmap(final Bitmap bitmap){
        Bitmap resizedBitmap = resizeBitmapIfNeeded(bitmap);

        this.data = ImageCompressor.compressAsByteArray(resizedBitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Writes thumbnail instead of data, so a later getLocalThumbnailBitmap decodes this JPEG
     * rather than the file.
     */
    public void setLocalThumnailBitmap(final Bitmap bitmap){
        Bitmap resizedBitmap = resizeBitmapIfNeeded(bitmap);

        this.thumbnail = ImageCompressor.compressAsByteArray(resizedBitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Order matters. isDoc also matches PDF, plain text, the legacy PowerPoint and Excel types,
     * and the OOXML presentation and spreadsheet types. PDF, spreadsheets and presentations are
     * caught first, and the other documents get the document icon.
     */
    private void setIconAttachment(){
        if (isPdf()) {
            this.icon = R.drawable.pdf_icon;
        } else if (isVideo()) {
            this.icon = R.drawable.mp4_icon;
        } else if (isSpreadsheet()) {
            this.icon = R.drawable.xls_icon;
        } else if (isPresentation()) {
            this.icon = R.drawable.ppt_icon;
        } else if (isDoc() || isText()) {
            this.icon = R.drawable.docx_icon;
        } else {
            this.icon = R.drawable.unknown_icon;
        }
    }

    /**
     * Fills the fields from params in order. A JSONException stops at the failing key, is only
     * printed, and leaves every later field untouched. previewURL, fileName, dataURL and
     * localImagePath reset to null or empty when their key is absent, while the other fields keep
     * their current values.
     */
    private void update(JSONObject params){
        try {
            if (params.has(JSONField.UUID)) {
                uuid = params.getString(JSONField.UUID);
            }
            if (params.has(JSONField.CONTENT_TYPE)) {
                contentType = params.getString(JSONField.CONTENT_TYPE);
            }
            // toJSON omits the key when previewURL is null, because org.json removes a key put
            // with a null value. An explicit JSON null is treated the same way as a missing key.
            if (params.has(JSONField.PREVIEW_URL) && !params.isNull(JSONField.PREVIEW_URL)) {
                previewURL = params.getString(JSONField.PREVIEW_URL);
            } else {
                previewURL = null;
            }
            if (params.has(JSONField.FILE_NAME)){
                fileName = params.getString(JSONField.FILE_NAME);
            } else {
                fileName = "";
            }
            // Runs after contentType is read because the icon is recomputed from it. The stored
            // icon key is never read back.
            setIconAttachment();

            if (params.has(JSONField.DATA_URL)){
                dataURL = params.getString(JSONField.DATA_URL);
            } else {
                dataURL = "";
            }

            if (params.has(JSONField.LENGTH)){
                length = params.getLong(JSONField.LENGTH);
            }
            if (params.has(JSONField.IMAGE_SIZE)){
                JSONArray imageSizesArray = params.getJSONArray(JSONField.IMAGE_SIZE);

                // Reuses the existing array when update runs on an object that already has one.
                if (null == imageSize){
                    imageSize = new int[2];
                }

                // Both entries null gives 0×0. When only one entry is JSON null, getInt throws and
                // the remaining fields are skipped.
                if (imageSizesArray.get(WIDTH_IDX) == null && imageSizesArray.get(HEIGHT_IDX) == null){
                    imageSize[WIDTH_IDX] = 0;
                    imageSize[HEIGHT_IDX] = 0;

                } else if (imageSizesArray.isNull(WIDTH_IDX) && imageSizesArray.isNull(HEIGHT_IDX)){
                    imageSize[WIDTH_IDX] = 0;
                    imageSize[HEIGHT_IDX] = 0;
                } else {
                    imageSize[WIDTH_IDX] = imageSizesArray.getInt(WIDTH_IDX);
                    imageSize[HEIGHT_IDX] = imageSizesArray.getInt(HEIGHT_IDX);
                }
            }

            if (params.has(JSONField.LOCAL_IMAGE_PATH)){
                localImagePath = params.getString(JSONField.LOCAL_IMAGE_PATH);
            } else {
                localImagePath = "";
            }

            if (params.has(JSONField.DATA)){
                // Base64.DEFAULT matches the encoding toJSON uses, including its line breaks.
                data = Base64.decode(params.getString(JSONField.DATA), Base64.DEFAULT);
            }

            if (params.has(JSONField.THUMBNAIL)){
                thumbnail = Base64.decode(params.getString(JSONField.THUMBNAIL), Base64.DEFAULT);
            }

            if (params.has(JSONField.SYNCED_WITH_SERVER)){
                syncedWithServer = params.getBoolean(JSONField.SYNCED_WITH_SERVER);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of update: every key written here is read back there except icon. data and thumbnail
     * are written as Base64 text, so large images make the JSON large.
     */
    public JSONObject toJSON() {
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put(JSONField.UUID, uuid);
            objectJSON.put(JSONField.CONTENT_TYPE, contentType);
            objectJSON.put(JSONField.PREVIEW_URL, previewURL);
            objectJSON.put(JSONField.FILE_NAME, fileName);
            objectJSON.put(JSONField.ICON, icon);
            objectJSON.put(JSONField.DATA_URL, dataURL);
            objectJSON.put(JSONField.LENGTH, length);

            // imageSize is set only by the image constructor or by stored JSON. Other attachments
            // omit the key, and update then leaves the array null.
            if (null != imageSize) {
                JSONArray imageSizeJSON = new JSONArray();
                imageSizeJSON.put(imageSize[WIDTH_IDX]);
                imageSizeJSON.put(imageSize[HEIGHT_IDX]);

                objectJSON.put(JSONField.IMAGE_SIZE, imageSizeJSON);
            }

            objectJSON.put(JSONField.LOCAL_IMAGE_PATH, localImagePath);

            if(data != null) {
                objectJSON.put(JSONField.DATA, Base64.encodeToString(data, Base64.DEFAULT));
            }

            if(thumbnail != null) {
                objectJSON.put(JSONField.THUMBNAIL, Base64.encodeToString(thumbnail, Base64.DEFAULT));
            }

            objectJSON.put(JSONField.SYNCED_WITH_SERVER, syncedWithServer);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectJSON;
    }

    /**
     * Carries only the uuid, and Attachments.uuidsToJSON uses it to build a list of references.
     */
    public JSONObject uuidToJSON() {
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put(JSONField.UUID, uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectJSON;
    }

    /**
     * The content-type predicates below all dereference contentType and throw NullPointerException
     * when it is null.
     */
    public boolean isPdf(){
        return contentType.equals("application/pdf");
    }

    public boolean isVideo(){
        return contentType.equals("video/mp4") || contentType.equals("video/x-flv") ||
                contentType.equals("video/x-m4v") || contentType.equals("video/x-matroska") ||
                contentType.equals("video/quicktime") || contentType.equals("video/mpeg") ||
                contentType.equals("audio/x-ms-wmv");
    }

    /**
     * Substring match, so any type containing "image/" counts, GIF included.
     */
    public boolean isImage() {
        return contentType.contains("image/");
    }

    public boolean isGif() {
        return contentType.equals("image/gif");
    }

    public boolean isDoc() {
        return contentType.equals("application/msword") ||
                contentType.equals("application/vnd.ms-word.document.macroEnabled.12") ||
                contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                contentType.equals("application/vnd.ms-word.template.macroEnabled.12") ||
                contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template") ||
                contentType.equals("application/x-iwork-pages") ||
                contentType.equals("application/vnd.oasis.opendocument.text") ||
                contentType.equals("application/pdf") ||
                contentType.equals("text/plain") ||
                contentType.equals("application/vnd.ms-powerpoint") ||
                contentType.equals("application/vnd.ms-excel") ||
                contentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                contentType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                contentType.equals("application/vnd.oasis.opendocument.text-template");
    }

    public boolean isAudio() {
        return contentType.equals("audio/x-aac") ||
                contentType.equals("audio/mpeg");
    }

    /**
     * The contains check on the spreadsheetml prefix also catches every type that starts with that
     * prefix.
     */
    public boolean isSpreadsheet(){
        return contentType.equals("application/excel") ||
                contentType.equals("application/vnd.ms-excel") ||
                contentType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml") ||
                contentType.equals("application/vnd.ms-excel.template.macroEnabled.12");
    }

    public boolean isPresentation(){
        return contentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                contentType.equals("application/powerpoint") ||
                contentType.equals("application/vnd.ms-powerpoint") ||
        contentType.equals("application/x-iwork-keynote");
    }

    public boolean isText() {
        return contentType.equals("text/plain") ||
                contentType.equals("text/comma-separated-values");
    }

    /**
     * Requires imageSize to be set. A square image returns false.
     */
    public boolean isHorizontalImage() {
        return imageSize[WIDTH_IDX] > imageSize[HEIGHT_IDX];
    }

    /**
     * Audio is checked before video, so "audio/x-ms-wmv", which is listed under isVideo rather
     * than isAudio, gets the video symbol. Every unmatched type falls back to the last symbol.
     */
    public String getAttachmentsPreviewIcon() {
        if (isAudio()) {
            return "\uD83C\uDFB5";
        } else if (isVideo()){
            return "\uD83D\uDCF9";
        } else if (isImage()) {
            return "\uD83D\uDCF7";
        }

        return "\uD83D\uDCC4";
    }
}
