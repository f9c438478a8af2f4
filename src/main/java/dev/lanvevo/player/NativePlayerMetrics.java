/*
 * Sanitises screen size, density and font scale once at construction, then derives pixel sizes for
 * controls, text and insets from them. The slack methods add up the TV control row, seek bar and
 * vertical stack from the same sizes, so the caller can see whether the layout fits.
 */
package dev.lanvevo.player;

/**
 * Pure display metrics for the native player. Phone playback scales by
 * density; TV playback uses a fixed 1280x720 design grid. No Android views
 * are involved.
 */
public final class NativePlayerMetrics {
  public static final float GRID_WIDTH = 1280f;
  public static final float GRID_HEIGHT = 720f;
  public static final float TV_MAX_FONT_SCALE = 1.3f;
  public static final float TV_SAFE_FRACTION = 0.05f;
  public static final int TV_TARGET = 64;
  public static final int TV_PLAY = 84;
  public static final int TV_TEXT_MIN = 18;
  public static final int TV_BODY = 20;
  public static final int TV_SMALL = 18;
  public static final int TV_TITLE = 26;
  public static final int TV_LABEL = 22;
  public static final int TV_NEXT_CARD_WIDTH = 440;
  public static final int TV_TIME_WIDTH = 92;
  public static final int TV_SLEEP_MENU_WIDTH = 360;

  public final int widthPx;
  public final int heightPx;
  public final float density;
  public final float fontScale;
  public final boolean tv;
  public final float unitPx;

  private NativePlayerMetrics(boolean tv, int widthPx, int heightPx, float density,
      float fontScale) {
    this.tv = tv;
    // Sizes below 1 become 1 so the grid unit never reaches zero.
    this.widthPx = Math.max(1, widthPx);
    this.heightPx = Math.max(1, heightPx);
    this.density = density > 0f && !Float.isNaN(density) && !Float.isInfinite(density)
        ? density : 1f;
    fontScale = fontScale > 0f && !Float.isNaN(fontScale)
        && !Float.isInfinite(fontScale) ? fontScale : 1f;
    // TV font scale is clamped to 1..1.3, so 0.85 becomes 1 and 2.0 becomes 1.3; phones keep any
    // positive finite value.
    this.fontScale = tv ? Math.max(1f, Math.min(TV_MAX_FONT_SCALE, fontScale))
        : fontScale;
    // The smaller axis ratio keeps the grid inside the screen: 1920x1200 gives min(1.5, 1.67) =
    // 1.5.
    this.unitPx = tv ? Math.min(this.widthPx / GRID_WIDTH, this.heightPx / GRID_HEIGHT)
        : this.density;
  }

  public static NativePlayerMetrics of(boolean tv, int widthPx, int heightPx,
      float density, float fontScale) {
    return new NativePlayerMetrics(tv, widthPx, heightPx, density, fontScale);
  }

  /**
   * Spacing/control size. Phones scale the first argument (dp) by density; on
   * TV the second argument is the dimension on the fixed 1280x720 grid.
   */
  public int size(int phoneDp, int tvUnits) {
    return tv ? px(tvUnits) : (int) (phoneDp * density + 0.5f);
  }

  /**
   * Rounds half up, e.g. 64 units at unit 1.5 gives 96.
   */
  public int px(int tvUnits) {
    return (int) (tvUnits * unitPx + 0.5f);
  }

  /** Design text size, at least 18, scaled by the grid unit and the font scale. */
  public float tvTextPx(int designPx) {
    return Math.max(designPx, TV_TEXT_MIN) * unitPx * fontScale;
  }

  /** Converts pixels back to units of the 1280x720 grid. */
  public float toUnits(float px) {
    // Always uses the grid ratio, even on phones where unitPx is the density.
    float base = Math.min(widthPx / GRID_WIDTH, heightPx / GRID_HEIGHT);
    return px / base;
  }

  /** 5% horizontal/vertical safe inset on TV; phones keep their authored inset. */
  public int safeX(int phoneDp, int phoneMarginPx) {
    return tv ? Math.max(phoneMarginPx, Math.round(widthPx * TV_SAFE_FRACTION))
        : size(phoneDp, 0) + phoneMarginPx;
  }

  public int safeY(int phoneDp, int phoneMarginPx) {
    return tv ? Math.max(phoneMarginPx, Math.round(heightPx * TV_SAFE_FRACTION))
        : size(phoneDp, 0) + phoneMarginPx;
  }

  public float tvTextWidthPx(int designPx, int chars) {
    return tvTextPx(designPx) * 0.62f * chars;
  }

  /** Positive means the row fits; negative is the exact horizontal deficit. */
  public int tvControlRowSlackPx(int labelChars) {
    // At 1280x720 with font scale 1: four 64 targets, the 84 play button, four 12 gaps and a label
    // of 80 plus 12.4 per character add to 468 + 12.4n; after 2 x 64 padding, 10 characters leave
    // floor(684 - 124) = 560.
    int gap = px(12);
    float label = px(20) + px(28) + px(10) + tvTextWidthPx(TV_BODY, labelChars) + px(22);
    float children = px(TV_TARGET) + gap + px(TV_PLAY) + gap + px(TV_TARGET) + label
        + gap + px(TV_TARGET) + gap + px(TV_TARGET);
    float padding = safeX(0, 0) * 2f;
    return (int) Math.floor(widthPx - padding - children);
  }

  public int tvSeekWidthPx() {
    // Two time labels, each at least 92 units or 7 characters wide; at 1280x720 that leaves 1280 -
    // 128 - 184 = 968.
    float label = Math.max(px(TV_TIME_WIDTH), tvTextWidthPx(TV_BODY, 7));
    return (int) Math.floor(widthPx - safeX(0, 0) * 2f - label * 2f);
  }

  public int tvVerticalSlackPx() {
    // At 1280x720 the paused block is 64, the controls 156 and the next-card area 208, leaving 720
    // - 72 - 428 = 220.
    float paused = Math.max(px(TV_TARGET),
        tvTextPx(TV_TITLE) * 1.25f + tvTextPx(TV_BODY) * 1.25f + px(2));
    float controls = px(TV_TARGET) + px(8) + px(TV_PLAY);
    float next = px(16) + px(TV_TARGET) + px(12) + tvNextCardHeightPx() + px(16);
    return (int) Math.floor(heightPx - safeY(0, 0) * 2f - paused - controls - next);
  }

  public float tvNextCardHeightPx() {
    return Math.max(px(96), px(14) * 2 + tvTextPx(TV_SMALL) * 1.25f + px(6)
        + tvTextPx(TV_LABEL) * 1.25f + px(10) + px(6));
  }
}
