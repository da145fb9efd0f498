/*
 * Holds the book part of a search reply, with its hit count and raw documents, and converts those
 * documents into Book objects with Cover details.
 */
package com.fenteno.androidapp.connection.colbenson.model;

import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Cover;

import java.util.ArrayList;

public class Books {
    private int numFound;
    private ArrayList<Docs> docs;
    private ArrayList<Book> books;

    public int getNumFound() {
        return numFound;
    }

    public void setNumFound(int numFound) {
        this.numFound = numFound;
    }

    public ArrayList<Docs> getDocs() {
        return docs;
    }

    public void setDocs(ArrayList<Docs> docs) {
        this.docs = docs;
    }

    /**
     * Rebuilds the list on every call when docs has entries, overwriting what setBooks stored;
     * otherwise it returns the field unchanged, which is null if it was never set.
     */
    public ArrayList<Book> getBooks() {
        if (docs != null && !docs.isEmpty()) {
            books = new ArrayList<Book>(docs.size());
            boolean open = false;
            for (Docs item : docs) {
                // Cover heights alternate: odd items get 550 and even items get 560, all with
                // width 350.
                open = !open;
                Book book = new Book();
                book.setTitle(item.getBook_title());
                book.setDescription(item.getBook_description());
                book.setId(Integer.valueOf(item.getBook_id()));
                if (item.getBook_author() != null) {
                    // Only the first listed author is kept; a document without authors leaves the
                    // book's authors unset.
                    book.setAuthors(item.getBook_author()[0]);
                }
                if (item.getBook_category() != null) {
                    // The scan stops at the first category containing "AAC" and sets the flag
                    // true, while each earlier non-match sets it false. So ["X", "AAC1"] ends true
                    // and ["X", "Y"] ends false, and a null or empty array leaves the flag unset.
                    for (String category : item.getBook_category()) {
                        if (category.contains("AAC")) {
                            book.setAdult_content(true);
                            break;
                        } else {
                            book.setAdult_content(false);
                        }
                    }
                }

                Cover cover = new Cover();
                cover.setList(item.getBook_image());
                if (open) {
                    cover.setHeight(550);
                } else {
                    cover.setHeight(560);
                }
                cover.setWidth(350);
                book.setCover(cover);
                books.add(book);
            }
        }
        return books;
    }

    public void setBooks(ArrayList<Book> books) {
        this.books = books;
    }
}
