/*
 * Holds the author part of a search reply, with its hit count and raw documents, and converts
 * those documents into Contributor objects for the app's own views.
 */
package com.fenteno.androidapp.connection.colbenson.model;

import com.jalrator.apiclient.model.Contributor;

import java.util.ArrayList;

public class Authors {
    private int numFound;
    private ArrayList<Docs> docs;
    private ArrayList<Contributor> contributors;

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
     * Each call rebuilds the list when docs has entries, which replaces anything passed to
     * setContributors; with null or empty docs it returns the field as it stands, which is null if
     * it was never set.
     */
    public ArrayList<Contributor> getContributors() {
        if (docs != null && !docs.isEmpty()) {
            contributors = new ArrayList<Contributor>(docs.size());
            boolean open = false;
            for (Docs item : docs) {
                // The flag flips before each item, so the first, third and other odd items get
                // photo height 280 and the even ones get 285, all with width 192.
                open = !open;
                Contributor contributor = new Contributor();
                contributor.setId(Integer.valueOf(item.getAuthor_id()));
                // Only the first name in the array is used, so each document must carry at least
                // one name.
                contributor.setName(item.getAuthor_name()[0]);
                contributor.setPhoto(item.getAuthor_image());
                if (open) {
                    contributor.setPhoto_height(280);
                } else {
                    contributor.setPhoto_height(285);
                }
                contributor.setPhoto_widht(192);
                contributors.add(contributor);
            }
        }
        return contributors;
    }

    public void setContributors(ArrayList<Contributor> contributors) {
        this.contributors = contributors;
    }
}
