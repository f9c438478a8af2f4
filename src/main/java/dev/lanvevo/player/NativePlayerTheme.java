/*
 * Maps a stored accent setting to one of five fixed ARGB palettes, and offers helpers that apply
 * an alpha, composite a colour over an opaque one, and measure the contrast between two colours
 * from their relative luminance.
 */
package dev.lanvevo.player;

/** Pure colour roles for the native player. */
public final class NativePlayerTheme {
  public static final String DEFAULT_ACCENT = "mono";
  public static final int BACKGROUND = 0xFF0E0F10;
  public static final int PANEL = 0xF01C1D1F;
  public static final int PANEL_SOFT = 0x8C1C1D1F;
  public static final int PANEL_FOCUS = 0xF50E0F10;
  public static final int TEXT = 0xFFEEEEEF;
  public static final int TEXT_2 = 0xFFCFD0D3;
  public static final int LINE = 0x40FFFFFF;
  public static final int LINE_HI = 0x59FFFFFF;
  public static final int TRACK = 0x4dffffff;
  public static final int SCRIM = 0x66000000;
  public static final int GAP = 0xD90E0F10;

  public final String accentName;
  public final int accent, accentHi, onAccent, ring;

  private NativePlayerTheme(String accentName, int accent, int accentHi,
      int onAccent, int ring) {
    this.accentName = accentName;
    this.accent = accent;
    this.accentHi = accentHi;
    this.onAccent = onAccent;
    this.ring = ring;
  }

  /**
   * Non-strings, null, and unknown or differently cased names such as "Blue" fall back to mono.
   */
  public static String cleanAccent(Object value) {
    if (!(value instanceof String)) return DEFAULT_ACCENT;
    switch ((String) value) {
      case "blue": case "violet": case "mint": case "amber": return (String) value;
      default: return DEFAULT_ACCENT;
    }
  }

  public static NativePlayerTheme of(Object value) {
    switch (cleanAccent(value)) {
      case "blue": return new NativePlayerTheme("blue", 0xff6aaefc,
          0xff8cc2ff, 0xff03162c, 0xff6aaefc);
      case "violet": return new NativePlayerTheme("violet", 0xffb5a0fb,
          0xffc8b8ff, 0xff190f35, 0xffb5a0fb);
      case "mint": return new NativePlayerTheme("mint", 0xff63d2b5,
          0xff7fe0c6, 0xff04221a, 0xff63d2b5);
      case "amber": return new NativePlayerTheme("amber", 0xfff0b44a,
          0xfff6c76c, 0xff2a1a00, 0xfff0b44a);
      // Mono uses the dark background as the on-accent colour against its near-white accent.
      default: return new NativePlayerTheme("mono", 0xfff2f2f3,
          0xffffffff, BACKGROUND, 0xffffffff);
    }
  }

  /**
   * Alpha is clamped to 0..255 and replaces the accent's own alpha byte; 300 gives 0xFF, 128 gives
   * 0x80.
   */
  public int accentAlpha(int alpha) {
    return (Math.max(0, Math.min(255, alpha)) << 24) | (accent & 0xffffff);
  }

  /**
   * The result does not depend on argument order and ignores alpha; it ranges from 1 for equal
   * colours to 21 for black against white.
   */
  public static double contrast(int left, int right) {
    double a = luminance(left), b = luminance(right);
    return (Math.max(a, b) + .05) / (Math.min(a, b) + .05);
  }

  public static int over(int source, int opaqueTarget) {
    // The target's alpha is ignored and the result is opaque; white at 0x80 over black gives
    // 0xFF808080.
    double alpha = (source >>> 24 & 0xff) / 255d;
    int red = (int) Math.round((source >> 16 & 0xff) * alpha
        + (opaqueTarget >> 16 & 0xff) * (1 - alpha));
    int green = (int) Math.round((source >> 8 & 0xff) * alpha
        + (opaqueTarget >> 8 & 0xff) * (1 - alpha));
    int blue = (int) Math.round((source & 0xff) * alpha
        + (opaqueTarget & 0xff) * (1 - alpha));
    return 0xff000000 | red << 16 | green << 8 | blue;
  }

  private static double luminance(int color) {
    return .2126 * channel(color >> 16 & 0xff)
        + .7152 * channel(color >> 8 & 0xff)
        + .0722 * channel(color & 0xff);
  }

  private static double channel(int value) {
    double c = value / 255d;
    // Converts an sRGB channel value to linear light before it is weighted.
    return c <= .03928 ? c / 12.92 : Math.pow((c + .055) / 1.055, 2.4);
  }
}
