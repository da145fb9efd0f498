package com.fenteno.androidapp.connection.colbenson.model;

/**
 * One raw search hit (Gson). Author hits fill the author_* keys and book hits the book_* keys;
 * ids come as text, names, book authors and categories as arrays.
 */
public class Docs {

    private String author_id;
    private String[] author_name;
    private String author_image;

    private String book_id;
    private String book_title;
    private String book_description;
    private String[] book_author;
    private String[] book_category;
    private String book_image;

    public Docs() {
    }

    public String getAuthor_id() {
        return author_id;
    }

    public String[] getAuthor_name() {
        return author_name;
    }

    public String getAuthor_image() {
        return author_image;
    }

    public String getBook_id() {
        return book_id;
    }

    public String getBook_title() {
        return book_title;
    }

    public String getBook_description() {
        return book_description;
    }

    public String[] getBook_author() {
        return book_author;
    }

    public String[] getBook_category() {
        return book_category;
    }

    public String getBook_image() {
        return book_image;
    }
}
