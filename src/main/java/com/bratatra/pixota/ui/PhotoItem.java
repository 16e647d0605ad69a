package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Image;

/**
 * Holds a photo's name with a thumbnail and a preview image; the name and preview are fixed at
 * construction, while the thumbnail can be replaced later through setThumbnail.
 */
public final class PhotoItem {

    private String name;
    private Image thumbnail;
    private Image preview;
 
    public PhotoItem(String name, Image thumbnail, Image preview) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.preview = preview;
    }

    public String getName() {
        return name;
    }

    public Image getThumbnail() {
        return thumbnail;
    }

    public Image getPreview() {
        return preview;
    }
    
    public void setThumbnail(Image thumbnail) {
        this.thumbnail = thumbnail;
    }

}
