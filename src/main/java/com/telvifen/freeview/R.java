package com.telvifen.freeview;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2131689517;

    private string() {}
  }
}
