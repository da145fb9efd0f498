/*
 * Plain holder of four strings declared on one line. Unlike the other models it does not extend
 * Petition, and every field stays null until its setter is called.
 */
package com.jalrator.apiclient.model;

public class FormInfo {
    private String showUser,formCode,chapterForm, baseUrl;

    public String getShowUser() {
        return showUser;
    }

    public void setShowUser(String showUser) {
        this.showUser = showUser;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public String getChapterForm() {
        return chapterForm;
    }

    public void setChapterForm(String chapterForm) {
        this.chapterForm = chapterForm;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
