package com.fenlalor.storesystem;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_bg = 0x7f030004;
  }

  public static final class drawable {
    private drawable() {}

    public static int fenlalor_brand_logo = 0x7f050000;
    public static int ic_launcher_fenlalor = 0x7f050007;
    public static int ic_launcher_logo_fg = 0x7f050008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_FenlalorStore = 0x7f0c000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;
    public static int network_security_config = 0x7f0e0001;
  }
}
