package com.jalrator.apiclient;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int ic_action_search = 2131230991;

    public static final int ic_launcher = 2131230996;

    private drawable() {}
  }

  public static final class string {
    public static final int app_name = 2131689517;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 2131755028;

    private style() {}
  }
}
