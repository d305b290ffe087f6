package com.mitanix.dimelosdk.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageCompressor;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.io.FileNotFoundException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image or file attached to a message. update() reads back every key toJSON() writes except icon,
 * which it always derives from contentType.
 */
public class Attachment {
    public String uuid ;
    public String previewURL;
    public String fileName;
    public String contentType;
    public String dataURL;
    public long    length;
    public int[]   imageSize;
    public byte[]  data;

    public boolean syncedWithServer;
    public ImageData.ImageType imageType;
    public int icon;

    public byte[] thumbnail;
    public String localImagePath;

    /**
     * Builds an unsynced attachment from a local image. The bitmap is recycled before returning,
     * so image.bitmap must not be drawn afterwards.
     */
    public Attachment(ImageData image, String localPath) {

        this.contentType = image.contentType();
        this.uuid        = UUID.randomUUID().toString();
        this.previewURL  = "";
        this.fileName    = "";
        this.dataURL     = "";
        this.imageType   = image.type;
        this.icon        = R.drawable.unknown_icon;

        // GIF bytes are kept unchanged, because JSON re-encoding through a Bitmap would keep only
        // a single frame.
        if (image.isGif()){
            this.data = this.thumbnail = image.raw;
        } else {
            // resize if above max size limits
            image.bitmap = resizeBitmapIfNeeded(image.bitmap);

            // compress to jpeg
            this.data        = ImageCompressor.compressAsByteArray(image.bitmap, Bitmap.CompressFormat.JPEG, 70);
            this.thumbnail   = ImageCompressor.compressAsByteArray(image.bitmap, Bitmap.CompressFormat.JPEG, 70);
        }

        if (localPath.contains("file:")) {
            this.localImagePath = localPath.replace("file:", "");
        } else {
            this.localImagePath = localPath;
        }

        // Only the GIF branch can reach here without a bitmap, since the resize above dereferences
        // it. The size below needs a decoded bitmap.
        if (image.bitmap == null) {
            image.bitmap = BitmapHelper.getBitmap(image.raw);
        }

        // Taken after resizing, so the size matches the stored bytes, not the source. A 4000x3000
        // image is recorded as 1920x1440.
        this.imageSize = new int[2];
        this.imageSize[0] = image.bitmap.getWidth();
        this.imageSize[1] = image.bitmap.getHeight();

        // Frees pixel memory. Any later use of image.bitmap by the caller hits a recycled bitmap.
        image.bitmap.recycle();

        this.syncedWithServer = false;
    }

    public Attachment(JSONObject jsonObject) {
        update(jsonObject);
    }

    private static class JSONField {
        private static final String UUID                = "uuid";
        private static final String CONTENT_TYPE			= "contentType";
        private static final String PREVIEW_URL			= "previewURL";
        private static final String DATA_URL				= "dataURL";
        private static final String LENGTH				= "length";
        private static final String IMAGE_SIZE			= "imageSize";
        private static final String FILE_NAME            = "filename";
        private static final String ICON                = "icon";
        private static final String LOCAL_IMAGE_PATH    = "localImagePath";
        private static final String DATA                = "data";
        private static final String THUMBNAIL           = "thumbnail";
        private static final String SYNCED_WITH_SERVER  = "syncedWithServer";
    }

    public static final int WIDTH_IDX = 0;
    public static final int HEIGHT_IDX = 1;
    public static final int MAX_WIDTH = 1920;
    public static final int MAX_HEIGHT = 1920;
    /**
     * This is a pixel count (3,686,400) compared with width*height, not a limit on either side.
     */
    public static final int MAX_SIZE  = 1920*1920; // max 1920x1920 pixels

    /**
     * Scales only when the total pixel count exceeds MAX_SIZE, so 2500x1000 (2.5M pixels) is kept
     * as is. When a scaled copy is returned, the argument has been recycled.
     */
    private Bitmap resizeBitmapIfNeeded(Bitmap bitmap) {
        if (bitmap.getHeight() * bitmap.getWidth() > MAX_SIZE) {
            DimeLog.d("Attachment Size too high "+(bitmap.getHeight() * bitmap.getWidth())+" => Reducing it to "+MAX_SIZE);
            bitmap = getResizedBitmap(bitmap, MAX_WIDTH);
        }
        return bitmap;
    }

    /**
     * Sets the longer side to maxSize and keeps the ratio. 4000x3000 gives ratio 1.333, so
     * 1920x1440. A square goes through the else branch to 1920x1920. Callers here pass only images
     * above MAX_SIZE, so this always shrinks.
     */
    private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(image, width, height, true);
        // createScaledBitmap can hand back the same instance. Recycling it then would destroy the
        // result.
        if (newBitmap != image) {
            image.recycle();
        }
        return newBitmap;
    }

    /**
     * Order matters. A null path returns null even when thumbnail bytes exist. Stored thumbnail
     * bytes win over the path. "content:" URIs are resolved through the context. Any other path is
     * read as a file and shrunk above MAX_SIZE.
     */
    @Nullable
    public Bitmap getLocalThumbnailBitmap(Context context) {
        if (this.localImagePath == null || (localImagePath.isEmpty() && thumbnail == null)) {
            return null;
        } else if (thumbnail != null) {
            return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);

        } else if (localImagePath.startsWith("content:")) {
            try {
                return BitmapHelper.getBitmap(context, Uri.parse(localImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        Bitmap maybeTooBig = BitmapHelper.getBitmap(localImagePath);
        if (maybeTooBig != null && maybeTooBig.getHeight() * maybeTooBig.getWidth() > MAX_SIZE) {
            maybeTooBig = getResizedBitmap(maybeTooBig, MAX_WIDTH);
        }
        return maybeTooBig;
    }

    /**
     * Quality 100, unlike the 70 used by the constructor. The passed bitmap may be recycled if it
     * was resized.
     */
    public void setLocalFullSizeBitmap(Bitmap bitmap) {
        this.data = ImageCompressor.compressAsByteArray(
                resizeBitmapIfNeeded(bitmap), Bitmap.CompressFormat.JPEG, 100);
    }

    public void setLocalThumnailBitmap(Bitmap bitmap) {
        this.thumbnail = ImageCompressor.compressAsByteArray(
                resizeBitmapIfNeeded(bitmap), Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Absent keys: uuid, contentType, length, data, thumbnail and syncedWithServer keep their
     * values. previewURL becomes null, and fileName, dataURL and localImagePath become "". A
     * JSONException stops parsing midway, leaving the fields read so far.
     */
    private void update(JSONObject jsonObject) {
        try {
            if (jsonObject.has(JSONField.UUID)) {
                this.uuid = jsonObject.getString(JSONField.UUID);
            }
            if (jsonObject.has(JSONField.CONTENT_TYPE)) {
                this.contentType = jsonObject.getString(JSONField.CONTENT_TYPE);
            }
            if (jsonObject.has(JSONField.PREVIEW_URL) && !jsonObject.isNull(JSONField.PREVIEW_URL)) {
                this.previewURL = jsonObject.getString(JSONField.PREVIEW_URL);
            } else {
                this.previewURL = null;
            }
            if (jsonObject.has(JSONField.FILE_NAME)) {
                this.fileName = jsonObject.getString(JSONField.FILE_NAME);
            } else {
                this.fileName = "";
            }

            // The icon lookup needs contentType set by this point. The first match wins, so
            // "text/plain" gets the docx icon.
            if (isPdf()) {
                this.icon = R.drawable.pdf_icon;
            } else if (isVideo()) {
                this.icon = R.drawable.mp4_icon;
            } else if (isDoc() || isText()) {
                this.icon = R.drawable.docx_icon;
            } else if (isAudio()) {
                this.icon = R.drawable.mp3_icon;
            } else if (isSpreadsheet()) {
                this.icon = R.drawable.xls_icon;
            } else if (isPresentation()) {
                this.icon = R.drawable.ppt_icon;
            } else {
                this.icon = R.drawable.unknown_icon;
            }

            if (jsonObject.has(JSONField.DATA_URL)) {
                this.dataURL = jsonObject.getString(JSONField.DATA_URL);
            } else {
                this.dataURL = "";
            }
            if (jsonObject.has(JSONField.LENGTH)) {
                this.length = jsonObject.getLong(JSONField.LENGTH);
            }
            if (jsonObject.has(JSONField.IMAGE_SIZE)) {
                JSONArray array = jsonObject.getJSONArray(JSONField.IMAGE_SIZE);
                if (this.imageSize == null) this.imageSize = new int[2];
                // Both entries null give 0x0. Otherwise both must be numbers, or getInt throws and
                // the rest of update is skipped.
                if (array.get(WIDTH_IDX) == null && array.get(HEIGHT_IDX) == null) {
                    this.imageSize[WIDTH_IDX] = 0;
                    this.imageSize[HEIGHT_IDX] = 0;
                } else if (array.isNull(WIDTH_IDX) && array.isNull(HEIGHT_IDX)) {
                    this.imageSize[WIDTH_IDX] = 0;
                    this.imageSize[HEIGHT_IDX] = 0;
                } else {
                    this.imageSize[WIDTH_IDX] = array.getInt(WIDTH_IDX);
                    this.imageSize[HEIGHT_IDX] = array.getInt(HEIGHT_IDX);
                }
            }
            if (jsonObject.has(JSONField.LOCAL_IMAGE_PATH)) {
                this.localImagePath = jsonObject.getString(JSONField.LOCAL_IMAGE_PATH);
            } else {
                this.localImagePath = "";
            }
            // DEFAULT flags match toJSON(), whose encoding wraps lines. The decoder accepts those
            // line breaks.
            if (jsonObject.has(JSONField.DATA)) {
                this.data = Base64.decode(jsonObject.getString(JSONField.DATA), Base64.DEFAULT);
            }
            if (jsonObject.has(JSONField.THUMBNAIL)) {
                this.thumbnail = Base64.decode(jsonObject.getString(JSONField.THUMBNAIL), Base64.DEFAULT);
            }
            if (jsonObject.has(JSONField.SYNCED_WITH_SERVER)) {
                this.syncedWithServer = jsonObject.getBoolean(JSONField.SYNCED_WITH_SERVER);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null imageSize, data or thumbnail are left out. put() with a null string removes the key, so
     * a null previewURL reads back as null.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSONField.UUID, 			  uuid);
            jsonObject.put(JSONField.CONTENT_TYPE, 	  contentType);
            jsonObject.put(JSONField.PREVIEW_URL,  	  previewURL);
            jsonObject.put(JSONField.FILE_NAME, 	  fileName);
            jsonObject.put(JSONField.ICON, 			  icon);
            jsonObject.put(JSONField.DATA_URL, 	      dataURL);
            jsonObject.put(JSONField.LENGTH, 		  length);
            if (imageSize != null) {
                JSONArray imageSizeArray = new JSONArray();
                imageSizeArray.put(imageSize[WIDTH_IDX]);
                imageSizeArray.put(imageSize[HEIGHT_IDX]);
                jsonObject.put(JSONField.IMAGE_SIZE,  imageSizeArray);
            }

            jsonObject.put(JSONField.LOCAL_IMAGE_PATH, localImagePath);
            if (data !=null) {
                String dataMessage = Base64.encodeToString(data, Base64.DEFAULT);
                jsonObject.put(JSONField.DATA, dataMessage);
            }
            if (thumbnail != null) {
                String thumbnailMessage = Base64.encodeToString(thumbnail, Base64.DEFAULT);
                jsonObject.put(JSONField.THUMBNAIL, thumbnailMessage);
            }
            jsonObject.put(JSONField.SYNCED_WITH_SERVER, syncedWithServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Carries only the identifier, without the payload.
     */
    public JSONObject uuidToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSONField.UUID,  uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isPdf() {
        return contentType.equals("application/pdf");
    }

    public boolean isVideo() {
        return (contentType.equals("video/mp4") ||
                contentType.equals("video/x-flv") ||
                contentType.equals("video/x-m4v") ||
                contentType.equals("video/x-matroska")||
                contentType.equals("video/quicktime")||
                contentType.equals("video/mpeg") ||
                contentType.equals("audio/x-ms-wmv"));
    }

    public boolean isDoc() {
        return (contentType.equals("application/msword") ||
                contentType.equals("application/vnd.ms-word.document.macroEnabled.12") || // docm
                contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") || // docx
                contentType.equals("application/vnd.ms-word.template.macroEnabled.12") || // dotm
                contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template") || // dotx

                contentType.equals("application/x-iwork-pages") ||

                contentType.equals("application/vnd.oasis.opendocument.text") || // odt
                contentType.equals("application/vnd.oasis.opendocument.text-template"));
    }

    public boolean isAudio() {
        return (contentType.equals("audio/x-aac") || contentType.equals("audio/mpeg"));
    }

    /**
     * contains() covers every spreadsheetml subtype, such as the workbook and template forms.
     */
    public boolean isSpreadsheet() {
        return (contentType.equals("application/excel") ||
                contentType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml")||
                contentType.equals("application/vnd.ms-excel.template.macroEnabled.12"));
    }

    public boolean isPresentation() {
        return (contentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                contentType.equals("application/powerpoint") ||
                contentType.equals("application/x-iwork-keynote"));
    }

    public boolean isText() {
        return (contentType.equals("text/plain") || contentType.equals("text/comma-separated-values"));
    }

    /**
     * contains() matches "image/" anywhere in the type, so any image subtype counts.
     */
    public boolean isImage() {
        return contentType.contains("image/");
    }

    /**
     * Audio is checked before video and image. Anything matching none of them gets the last icon.
     */
    public String getAttachmentsPreviewIcon() {
        if (isAudio()) {
            return "\uD83C\uDFB5";
        }
        if (isVideo()) {
            return "\uD83D\uDCF9";
        }
        if (isImage()) {
            return "\uD83D\uDCF7";
        }
        return "\uD83D\uDCC4";
    }

    public boolean isGif() {
        return contentType.equals("image/gif");
    }

    /**
     * Needs imageSize set. A square image counts as not horizontal.
     */
    public boolean isHorizontalImage() {
        return (imageSize[WIDTH_IDX] > imageSize[HEIGHT_IDX]);
    }


}
