/*
 * Wraps an image as a Bitmap, its raw bytes, or both, together with a format tag. The two-argument
 * constructor takes the format from the first raw byte, and the three-argument one takes it from
 * the caller. The ImageType then drives the MIME string from contentType and the Bitmap format
 * from toCompressFormat. The static helpers classify a byte array by the same first-byte rule
 * without building an instance.
 */
package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

public class ImageData {

    public enum ImageType {
        png, jpeg, gif, unknown;

        /**
         * unknown maps to null rather than a name, so string concatenation with it yields "null".
         */
        @Override
        public String toString() {
            switch (this) {
                case png:
                    return "png";
                case jpeg:
                    return "jpeg";
                case gif:
                    return "gif";
                case unknown:
                default:
                    return null;
            }
        }

        /**
         * Only png and jpeg have a compression format here; gif and unknown return null, so
         * callers re-encoding a bitmap must handle null.
         */
        public Bitmap.CompressFormat toCompressFormat() {
            switch (this) {
                case png:
                    return Bitmap.CompressFormat.PNG;
                case jpeg:
                    return Bitmap.CompressFormat.JPEG;
                case gif:
                case unknown:
                default:
                    return null;
            }
        }
    }


    public Bitmap bitmap;
    public byte[] raw;
    public ImageType type;

    //==============================================================================================
    // Life cycle Methods
    //==============================================================================================
    public ImageData(Bitmap bitmap, byte[] raw) {
        this.bitmap = bitmap;
        this.raw = raw;
        if (this.raw != null) {
            this.type = contentTypeForImageData(this.raw);
        }
        // Fallback when raw is absent or not recognised: an image with a bitmap is tagged jpeg,
        // and one without a bitmap is unknown. Example: raw starting with 0x00 plus a bitmap gives
        // jpeg, and raw null with bitmap null gives unknown.
        if ((this.type == null) || (this.type == ImageType.unknown)) {
            if (this.bitmap != null) {
                this.type = ImageType.jpeg;

            } else {
                this.type = ImageType.unknown;
            }
        }
    }

    public ImageData(Bitmap bitmap, byte[] raw, ImageType type) {
        this.bitmap = bitmap;
        this.raw = raw;
        // The given type is kept only when raw is non-null. Otherwise type stays null, whereas the
        // two-argument constructor always sets it.
        if (this.raw != null) {
            this.type = type;
        }
    }

    //==============================================================================================
    // Methods
    //==============================================================================================
    public boolean hasData() {
        // True if either form is present; the bytes and the bitmap are not compared with each
        // other.
        return (this.bitmap != null) || (this.raw != null);
    }

    public String contentType() {
        // Requires type to be set, since switching on a null enum throws NullPointerException; the
        // three-argument constructor leaves type null when raw is null.
        switch (this.type) {
            case png:
                return "image/png";
            case jpeg:
                return "image/jpeg";
            case gif:
                return "image/gif";
            case unknown:
                return null;
            default:
                return null;
        }
    }

    public boolean isGif() {
        return (this.type == ImageType.gif);
    }

    public boolean isPng() {
        return (this.type == ImageType.png);
    }

    public boolean isJpeg() {
        return (this.type == ImageType.jpeg);
    }

    public boolean isUnknown() {
        return (this.type == ImageType.unknown);
    }

    public static ImageType contentTypeForImageData(byte[] data) {
        // An empty array is unknown; a null array throws NullPointerException when its length is
        // read.
        if (data.length == 0) {
            return ImageType.unknown;
        }
        // Only the first byte is examined, so any array whose first byte matches a case is
        // classified by that byte regardless of the rest. Example: {0x47, 0x00} returns gif.
        byte firstByte = data[0];

        switch(firstByte) {
            case (byte)0xFF:
                return ImageType.jpeg;
            case (byte)0x89:
                return ImageType.png;
            case (byte)0x47:
                return ImageType.gif;
            default:
                return ImageType.unknown;
        }
    }

    /**
     * Same first-byte rule as contentTypeForImageData, but this returns the MIME string directly,
     * with null where that method gives unknown.
     */
    public static String stringContentTypeForImageData(byte[] data) {
        if (data.length == 0) {
            return null;
        }
        byte firstByte = data[0];

        switch(firstByte) {
            case (byte)0xFF:
                return "image/jpeg";
            case (byte)0x89:
                return "image/png";
            case (byte)0x47:
                return "image/gif";
            default:
                return null;
        }
    }
}
