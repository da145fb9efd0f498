package com.jalrator.apiclient.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of a publisher's categories, read with Gson:
 * {"status":200,"data":{"categories":[{"id":1,"name":"..."}]}}.
 */
public class PublisherCategoriesData {

    @SerializedName("data")
    private CategoriesData categoriesData;

    public PublisherCategoriesData() {
    }

    public CategoriesData getCategoriesData() {
        return categoriesData;
    }

    /**
     * The "data" object.
     */
    public static class CategoriesData {

        private List<Categories> categories;

        public CategoriesData() {
        }

        public List<Categories> getCategories() {
            return categories;
        }
    }

    /**
     * One category of the publisher; its id builds the category's books URL.
     */
    public static class Categories {

        private int id;
        private String name;

        public Categories() {
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
