/*
 * Groups the models for the onboarding screens: one splash, one login and one premium model, plus
 * lists of before and welcome models. It is a plain holder; the setters store the lists they are
 * given and the getters return them directly, and an unset field stays null.
 */
package com.jalrator.apiclient.model.onboarding;

import java.util.ArrayList;

public class Onboarding {

  private SplashUIModel splash;
  private LoginUIModel login;
  private PremiumUIModel premium;
  private ArrayList<BeforeUIModel> before;
  private ArrayList<WelcomeUIModel> welcome;

  public SplashUIModel getSplash() {
    return splash;
  }

  public void setSplash(SplashUIModel splash) {
    this.splash = splash;
  }

  public LoginUIModel getLogin() {
    return login;
  }

  public void setLogin(LoginUIModel login) {
    this.login = login;
  }

  public PremiumUIModel getPremium() {
    return premium;
  }

  public void setPremium(PremiumUIModel premium) {
    this.premium = premium;
  }

  public ArrayList<BeforeUIModel> getBefore() {
    return before;
  }

  public void setBefore(ArrayList<BeforeUIModel> before) {
    this.before = before;
  }

  public ArrayList<WelcomeUIModel> getWelcome() {
    return welcome;
  }

  public void setWelcome(ArrayList<WelcomeUIModel> welcome) {
    this.welcome = welcome;
  }
}
