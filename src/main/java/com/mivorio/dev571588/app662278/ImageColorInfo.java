package com.mivorio.dev571588.app662278;

/**
 * A colour taken from an item's image; 0 means the image gave none.
 */
public class ImageColorInfo {
    public int color;
}
