package com.jalrator.apiclient.model;

import java.util.ArrayList;

/**
 * The catalogue of categories. The answer's root carries {"items":{"categories":[...]}}, read
 * through getItems().getCategories(); each element is a Categories with id, name, image URL and
 * the host-relative path of its books.
 */
public class Categories extends Petition {

    public static final String TAG = "Categories";

    private int id;
    private String name;
    private String image;
    private String category_path;
    private Items items;

    public Categories() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getCategory_path() {
        return category_path;
    }

    public Items getItems() {
        return items;
    }

    /**
     * The "items" object of the catalogue answer.
     */
    public static class Items {

        private ArrayList<Categories> categories;

        public Items() {
        }

        public ArrayList<Categories> getCategories() {
            return categories;
        }
    }
}
