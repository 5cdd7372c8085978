/*
 * Holds an image index and its thumbnail URL as a plain mutable bean; the setters store values as
 * given, without checks.
 */
package com.zalrivel.topviewer.model;

public class StillImageItem {

    private int idx;
    private String thumbnailUrlString;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getThumbnailUrlString() {
        return thumbnailUrlString;
    }

    public void setThumbnailUrlString(String thumbnailUrlString) {
        this.thumbnailUrlString = thumbnailUrlString;
    }

    public void StillItem(){};
}
