package com.jalrator.apiclient.model;

import java.util.List;

/**
 * A book as listed by the API (inside lists, editions and subscriptions). Gson also writes it to
 * internal storage as {book: ...} and JSONParser reads it back as type "Book", so field names are
 * the JSON keys both ways. downloaded and percentDownloaded are local state of the lists.
 */
public class Book {

    public static final String TAG = "Book";

    private int id;
    private String title;
    private String description;
    /**
     * Authors as one display text; authors_info holds them one by one.
     */
    private String authors;
    private List<AuthorsInfo> authors_info;
    private Cover cover;
    private PublisherInfo publisher;
    /**
     * Ids of the categories of the book.
     */
    private List<Integer> categories;
    private String isbn;
    private String language;
    private int likes;
    private int reads;
    private int comments;
    private String number_pages;
    /**
     * Epoch seconds; 0 when unknown.
     */
    private long real_publishing_date;
    /**
     * Words of the description shown before "more"; 0 or less shows all of it.
     */
    private int summary_max_length;
    /**
     * Fractions from 0 to 1.
     */
    private double percent_read;
    private double percent_available;
    private boolean free;
    private boolean adult_content;
    private boolean social_action_enabled;
    private boolean audioBook;
    private String share_link;
    private Path paths;

    /** False only while the book's download is under way, so listed books show no download overlay. */
    private boolean downloaded = true;
    private String percentDownloaded;

    public Book() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public List<AuthorsInfo> getAuthors_info() {
        return authors_info;
    }

    public Cover getCover() {
        return cover;
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    public PublisherInfo getPublisher() {
        return publisher;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getLanguage() {
        return language;
    }

    public int getLikes() {
        return likes;
    }

    public int getReads() {
        return reads;
    }

    public int getComments() {
        return comments;
    }

    public String getNumber_pages() {
        return number_pages;
    }

    public long getReal_publishing_date() {
        return real_publishing_date;
    }

    public int getSummary_max_length() {
        return summary_max_length;
    }

    public double getPercent_read() {
        return percent_read;
    }

    public double getPercent_available() {
        return percent_available;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isAdult_content() {
        return adult_content;
    }

    public void setAdult_content(boolean adult_content) {
        this.adult_content = adult_content;
    }

    public boolean isSocial_action_enabled() {
        return social_action_enabled;
    }

    public boolean isAudioBook() {
        return audioBook;
    }

    public String getShare_link() {
        return share_link;
    }

    public Path getPaths() {
        return paths;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getPercentDownloaded() {
        return percentDownloaded;
    }

    public void setPercentDownloaded(String percentDownloaded) {
        this.percentDownloaded = percentDownloaded;
    }
}
