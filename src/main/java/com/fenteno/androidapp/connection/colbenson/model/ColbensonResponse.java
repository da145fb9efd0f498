package com.fenteno.androidapp.connection.colbenson.model;

/**
 * Answer of the Colbenson search service (Gson, Retrofit 1): one section of matching authors and
 * one of matching books.
 */
public class ColbensonResponse {

    private Authors authors;
    private Books books;

    public ColbensonResponse() {
    }

    public Authors getAuthors() {
        return authors;
    }

    public Books getBooks() {
        return books;
    }
}
