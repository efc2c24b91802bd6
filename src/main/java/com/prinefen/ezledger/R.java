package com.prinefen.ezledger;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070072;
    public static int ic_launcher_foreground = 0x7f070073;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001e;

    private string() {}
  }

  public static final class color {
    public static int brand_brown = 0x7f050021;
    public static int brand_orange = 0x7f050022;
    public static int launcher_background = 0x7f050042;

    private color() {}
  }

  public static final class style {
    public static int Theme_EzLedger = 0x7f0e010e;

    private style() {}
  }
}
