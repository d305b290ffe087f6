package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

public class ImageData {
    public Bitmap bitmap;
    public byte[] raw;

    public enum ImageType {
        png,
        jpeg,
        gif,
        unknown;

        /**
         * unknown maps to null rather than to a name.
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
                    return null;
            }

            return null;
        }

        /**
         * gif and unknown have no compress format and return null.
         */
        public Bitmap.CompressFormat toCompressFormat() {
            switch (this) {
                case png:
                    return Bitmap.CompressFormat.PNG;
                case jpeg:
                    return Bitmap.CompressFormat.JPEG;
            }
            return null;
        }
    }

    public ImageType type;

    /**
     * The type comes from the first byte of raw. If raw is null or unrecognised, a bitmap makes it
     * jpeg and no bitmap makes it unknown. Example: raw null with a bitmap gives jpeg; both null
     * give unknown.
     */
    public ImageData(Bitmap bitmap, byte[] raw) {
        this.bitmap = bitmap;
        this.raw = raw;

        if (this.raw != null) {
            this.type = ImageData.contentTypeForImageData(raw);
        }

        if (this.type == null || this.type == ImageType.unknown) {
            if (this.bitmap != null) {
                this.type = ImageType.jpeg;
            } else {
                this.type = ImageType.unknown;
            }
        }
    }

    public boolean hasImage() {
        return bitmap != null || raw != null;
    }

    public String contentType() {
        switch (type) {
            case png:
                return "image/png";
            case jpeg:
                return "image/jpeg";
            case gif:
                return "image/gif";
            case unknown:
                return null;
        }

        return null;
    }

    public boolean isGif() {
        return type == ImageType.gif;
    }

    public boolean isPng() {
        return type == ImageType.png;
    }

    public boolean isJpeg() {
        return type == ImageType.jpeg;
    }

    public boolean isUnknown() {
        return type == ImageType.unknown;
    }

    /**
     * Only the first byte is checked. An empty array gives unknown, and a null array throws
     * NullPointerException.
     */
    public static ImageType contentTypeForImageData(byte[] imageData) {
        if (imageData.length == 0) {
            return ImageType.unknown;
        }
        byte c = imageData[0];
        switch (c) {
            case (byte) 0xFF:
                return ImageType.jpeg;
            case (byte) 0x89:
                return ImageType.png;
            case (byte) 0x47:
                return ImageType.gif;
        }
        return ImageType.unknown;
    }

    /**
     * Uses the same first-byte rule as contentTypeForImageData but returns the MIME string. Empty
     * or unmatched input gives null.
     */
    public static String stringContentTypeForImageData(byte[] imageData) {
        if (imageData.length == 0) {
            return null;
        }
        byte c = imageData[0];
        switch (c) {
            case (byte) 0xFF:
                return "image/jpeg";
            case (byte) 0x89:
                return "image/png";
            case (byte) 0x47:
                return "image/gif";
        }
        return null;
    }
}
