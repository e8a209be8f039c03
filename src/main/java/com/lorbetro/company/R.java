package com.lorbetro.company;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static final int bg = 0x7f010000;
    public static final int gold = 0x7f010001;
  }
  public static final class mipmap {
    private mipmap() {}
    public static final int ic_launcher = 0x7f020000;
  }
  public static final class string {
    private string() {}
    public static final int app_name = 0x7f030000;
  }
  public static final class style {
    private style() {}
    public static final int AppTheme = 0x7f040000;
  }
}
