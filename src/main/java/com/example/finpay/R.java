package com.example.finpay;

/** Android resource identifiers. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int payyer_splash_logo = 2131230857;
    public static int launch_background = 2131230843;
  }

  public static final class string {
    private string() {}
    public static int payyer_hce_aid_group = 2131624003;
    public static int payyer_hce_service_description = 2131624004;
    public static int app_name = 2131623964;
  }

  public static final class xml {
    private xml() {}
    public static int payyer_apduservice = 2131820544;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int launcher_icon = 2131558401;
  }

  public static final class style {
    private style() {}
    public static int LaunchTheme = 2131689633;
    public static int NormalTheme = 2131689634;
  }
}
