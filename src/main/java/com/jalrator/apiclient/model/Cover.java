package com.jalrator.apiclient.model;

/**
 * Cover images of a book: list (grid size) and detail URLs, with the list image's size in pixels.
 * Callers scale by height / width, so both must be non-zero for a drawn cover.
 */
public class Cover {

    private String list;
    private String detail;
    private int width;
    private int height;

    public Cover() {
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public String getDetail() {
        return detail;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
