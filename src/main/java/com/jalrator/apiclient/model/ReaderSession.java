package com.jalrator.apiclient.model;

/**
 * Where the user left an edition: chapter index (0-based) and the start and end offsets inside it.
 * Gson hands it to the reader's JavaScript, so the keys are the reader's own location keys.
 */
public class ReaderSession {

    private int chapterIndex;
    private double startOffset;
    private double endOffset;

    public ReaderSession() {
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public double getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(double startOffset) {
        this.startOffset = startOffset;
    }

    public double getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(double endOffset) {
        this.endOffset = endOffset;
    }
}
