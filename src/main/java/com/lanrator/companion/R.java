package com.lanrator.companion;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int lanrator_primary = 2130837506;
    public static int ic_launcher_background = 2130837520;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968606;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296259;
  }

  public static final class style {
    private style() {}

    public static int Theme_Lanrator = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;
    public static int data_extraction_rules = 2131492865;
    public static int network_security_config = 2131492866;
  }
}
