package com.jalrator.apiclient.model.onboarding;

/**
 * Texts and images of the premium upsell screen (Gson): one button to subscribe, one to go on without.
 */
public class PremiumUIModel {
  private String disclaimer;
  private String logo;
  private String background_image;
  private String button_text_premium;
  private String button_text_no_premium;

  public String getDisclaimer() {
    return disclaimer;
  }

  public String getLogo() {
    return logo;
  }

  public String getBackground_image() {
    return background_image;
  }

  public String getButton_text_premium() {
    return button_text_premium;
  }

  public String getButton_text_no_premium() {
    return button_text_no_premium;
  }
}
