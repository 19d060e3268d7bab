/*
 * Jackson bean holding the crop offsets, crop width, cropping flag and url that
 * createFromTemporary posts when an avatar is made from a temporary upload.
 */
package it.com.tormevex.servicedesk.client.requesttype.icon;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Jackson finds the properties through the public getters and setters below, so renaming an
 * accessor renames its JSON key.
 */
@JsonAutoDetect
public class AvatarStoreData {
    private int cropperOffsetY;
    private int cropperOffsetX;
    private boolean needsCropping;
    private int cropperWidth;
    private String url;

    /**
     * The Y offset comes before the X offset in the argument list, so positional calls must follow
     * that order.
     */
    public AvatarStoreData(int cropperOffsetY, int cropperOffsetX, boolean needsCropping, int cropperWidth, String url) {
        this.cropperOffsetY = cropperOffsetY;
        this.cropperOffsetX = cropperOffsetX;
        this.needsCropping = needsCropping;
        this.cropperWidth = cropperWidth;
        this.url = url;
    }

    public int getCropperOffsetY() {
        return cropperOffsetY;
    }

    public void setCropperOffsetY(int cropperOffsetY) {
        this.cropperOffsetY = cropperOffsetY;
    }

    public int getCropperOffsetX() {
        return cropperOffsetX;
    }

    public void setCropperOffsetX(int cropperOffsetX) {
        this.cropperOffsetX = cropperOffsetX;
    }

    public boolean isNeedsCropping() {
        return needsCropping;
    }

    public void setNeedsCropping(boolean needsCropping) {
        this.needsCropping = needsCropping;
    }

    public int getCropperWidth() {
        return cropperWidth;
    }

    public void setCropperWidth(int cropperWidth) {
        this.cropperWidth = cropperWidth;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Shared default with both offsets 0, cropping off and crop width 256. It is a single static
     * mutable instance, so a setter called on it changes it for every later user.
     */
    public static AvatarStoreData DEFAULT = new AvatarStoreData(0, 0, false, 256, "");
}
