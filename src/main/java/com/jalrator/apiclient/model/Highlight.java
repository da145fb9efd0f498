package com.jalrator.apiclient.model;

/**
 * A highlighted passage with an optional note. id is text because highlights made offline carry
 * a temporary id until the server gives theirs. percent is the position inside the chapter
 * (0 to 1), xpath the passage in the chapter's HTML, timestamp epoch seconds (0 = unknown).
 */
public class Highlight {

    private String id;
    private String title;
    private String text;
    private String note;
    private String xpath;
    private double percent;
    private int page;
    private int chapter_index;
    private long timestamp;

    public Highlight() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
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
