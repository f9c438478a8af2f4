package dev.lanvevo.player;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f040006;
    public static int ic_launcher_background = 0x7f040007;
    public static int ic_launcher_foreground = 0x7f040008;
    public static int ic_launcher_monochrome = 0x7f040009;
    public static int lanvevo_tv_banner = 0x7f04000a;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f090000;
  }
  public static final class xml {
    private xml() {}
    public static int update_paths = 0x7f0b0000;
  }
}
