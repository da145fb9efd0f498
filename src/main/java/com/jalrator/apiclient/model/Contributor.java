/*
 * Holds one contributor's id, name, description, photo URL and photo size as plain fields with
 * getters; every field except description also has a setter.
 */
package com.jalrator.apiclient.model;

/**
 * An author (contributor). photo_height and photo_widht (sic, the JSON key) give the photo's size
 * for the staggered grid.
 */
public class Contributor {

    private int id;
    private String name;
    private String description;
    private String photo;
    /**
     * Both sizes stay 0 when not set, and a ratio built from them is then undefined.
     */
    private int photo_height;
    private int photo_widht;

    public Contributor() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Replaces only the URL; the stored size fields are not adjusted to match.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getPhoto_height() {
        return photo_height;
    }

    public void setPhoto_height(int photo_height) {
        this.photo_height = photo_height;
    }

    public int getPhoto_widht() {
        return photo_widht;
    }

    public void setPhoto_widht(int photo_widht) {
        this.photo_widht = photo_widht;
    }
}
