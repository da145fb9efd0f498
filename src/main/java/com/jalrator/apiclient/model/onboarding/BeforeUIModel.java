package com.jalrator.apiclient.model.onboarding;

/**
 * One page of the intro shown before sign-in (Gson). text and subtext are HTML;
 * subtext may be absent. Images are URLs.
 */
public class BeforeUIModel {
  private String title;
  private String center_image;
  private String background_image;
  private String text;
  private String subtext;

  public String getTitle() {
    return title;
  }

  public String getCenter_image() {
    return center_image;
  }

  public String getBackground_image() {
    return background_image;
  }

  public String getText() {
    return text;
  }

  public String getSubtext() {
    return subtext;
  }
}
