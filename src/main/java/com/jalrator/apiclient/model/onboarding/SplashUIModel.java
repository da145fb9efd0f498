/*
 * Holds seven text values for the splash screen, among them the disclaimer, the logo, the
 * background image and the labels of the login buttons. Each field has a plain getter and setter,
 * with no checks or defaults, so any value that is never set stays null.
 */
package com.jalrator.apiclient.model.onboarding;

public class SplashUIModel {
  private String disclaimer;
  private String logo;
  private String background_image;
  private String login_button;
  /**
   * Kept with the name or as it stands; it is a plain string like the rest.
   */
  private String or;
  private String facebook_button;
  private String google_button;

  public String getDisclaimer() {
    return disclaimer;
  }

  public void setDisclaimer(String disclaimer) {
    this.disclaimer = disclaimer;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public String getBackground_image() {
    return background_image;
  }

  public void setBackground_image(String background_image) {
    this.background_image = background_image;
  }

  public String getLogin_button() {
    return login_button;
  }

  public void setLogin_button(String login_button) {
    this.login_button = login_button;
  }

  public String getOr() {
    return or;
  }

  public void setOr(String or) {
    this.or = or;
  }

  public String getFacebook_button() {
    return facebook_button;
  }

  public void setFacebook_button(String facebook_button) {
    this.facebook_button = facebook_button;
  }

  public String getGoogle_button() {
    return google_button;
  }

  public void setGoogle_button(String google_button) {
    this.google_button = google_button;
  }
}
