package com.jalrator.apiclient.model;

/**
 * A bookmark: its chapter title and index, position inside the chapter (percent, 0 to 1), page,
 * and when it was made (epoch seconds, 0 = unknown).
 */
public class Bookmark {

    private String title;
    private double percent;
    private int page;
    private int chapter_index;
    private long timestamp;

    public Bookmark() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getChapter_index() {
        return chapter_index;
    }

    public void setChapter_index(int chapter_index) {
        this.chapter_index = chapter_index;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
