/*
 * Wraps the onboarding models under a single data field.
 */
package com.jalrator.apiclient.model.onboarding;

public class OnboardingResponse {

  private Onboarding data;

  public Onboarding getData() {
    return data;
  }

  public void setData(Onboarding data) {
    this.data = data;
  }
}
