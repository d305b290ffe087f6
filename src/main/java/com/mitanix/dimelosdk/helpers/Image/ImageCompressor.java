package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Encodes bitmaps to JPEG or PNG bytes for upload.
 */
public class ImageCompressor {

    /**
     * quality is 0-100; PNG ignores it.
     */
    public static byte[] compressAsByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Re-encodes the image in place: raw becomes the bitmap encoded with format and quality, and
     * type follows the new bytes. A GIF keeps its raw bytes, since re-encoding would keep only its
     * first frame, and an ImageData without a bitmap is left as it is.
     */
    public static void compress(ImageData imageData, Bitmap.CompressFormat format, int quality) {
        if (imageData.bitmap == null || imageData.isGif()) {
            return;
        }
        imageData.raw = compressAsByteArray(imageData.bitmap, format, quality);
        imageData.type = ImageData.contentTypeForImageData(imageData.raw);
    }
}
