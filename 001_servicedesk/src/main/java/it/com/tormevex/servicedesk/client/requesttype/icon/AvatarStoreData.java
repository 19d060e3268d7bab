/*
 * Jackson-serialised body describing a stored avatar image: crop offsets, crop width, whether
 * cropping is needed, and the image URL; the icons client posts it when it turns a temporary
 * upload into an avatar.
 */
package it.com.tormevex.servicedesk.client.requesttype.icon;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class AvatarStoreData
{
    private int cropperOffsetY;
    private int cropperOffsetX;
    private boolean needsCropping;
    private int cropperWidth;
    private String url;

    /**
     * The Y offset is the first argument and the X offset the second, so callers must pass the
     * vertical offset first.
     */
    public AvatarStoreData(int y, int x, boolean needsCropping, int width, String url)
    {
        this.cropperOffsetY = y;
        this.cropperOffsetX = x;
        this.needsCropping = needsCropping;
        this.cropperWidth = width;
        this.url = url;
    }

    public int getCropperOffsetY()
    {
        return cropperOffsetY;
    }

    public void setCropperOffsetY(int cropperOffsetY)
    {
        this.cropperOffsetY = cropperOffsetY;
    }

    public int getCropperOffsetX()
    {
        return cropperOffsetX;
    }

    public void setCropperOffsetX(int cropperOffsetX)
    {
        this.cropperOffsetX = cropperOffsetX;
    }

    public boolean isNeedsCropping()
    {
        return needsCropping;
    }

    public void setNeedsCropping(boolean needsCropping)
    {
        this.needsCropping = needsCropping;
    }

    public int getCropperWidth()
    {
        return cropperWidth;
    }

    public void setCropperWidth(int cropperWidth)
    {
        this.cropperWidth = cropperWidth;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Zero offsets, no cropping, width 256 and an empty URL; the one instance is shared and has
     * setters, so a change to it reaches every later user.
     */
    public static AvatarStoreData DEFAULT = new AvatarStoreData(0, 0, false, 256, "");

}
