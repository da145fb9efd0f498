/*
 * Read-only holder whose fields are filled only by deserialization, as there are no setters; any
 * key missing from the JSON leaves its getter returning null.
 */
package com.jalrator.apiclient.model.onboarding;

/**
 * Texts and logo URL of the e-mail sign-in screen (Gson); email and password are the field hints.
 */
public class LoginUIModel {
  private String disclaimer;
  private String text;
  private String logo;
  private String email;
  private String password;
  /**
   * Gson matches these field names to the JSON keys, so renaming one breaks that key's mapping.
   */
  private String login_button;
  private String or;
  private String facebook_button;
  private String google_button;

  public String getDisclaimer() {
    return disclaimer;
  }

  public String getText() {
    return text;
  }

  public String getLogo() {
    return logo;
  }

  public String getEmail() {
    return email;
  }

  public String getPassword() {
    return password;
  }

  public String getLogin_button() {
    return login_button;
  }

  public String getOr() {
    return or;
  }

  public String getFacebook_button() {
    return facebook_button;
  }

  public String getGoogle_button() {
    return google_button;
  }
}
