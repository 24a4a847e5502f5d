package com.teltabex.bts.ringtones;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme ids from theme attributes. */
public class ThemeAttributes {

  private ThemeAttributes() {
  }

  /** Resource id the attribute points to, 0 if the theme does not set it. */
  public static int resolveThemeId(Context context, int attr) {
    TypedValue tv = new TypedValue();
    // Resolving references yields the final resource id, not an intermediate attribute.
    return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
  }

  /** A context that applies the given theme on top of the context's own. */
  public static Context resolveTheme(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** Primary text colour of the themed context, 0xDFFFFFFF if it has none. */
  public static int resolveColorFromTheme(Context themed) {
    int color = resolveColor(themed, android.R.attr.textColorPrimary);
    // 0 stands for "unresolved", so a theme colour of fully transparent black also gets the
    // fallback.
    return color != 0 ? color : 0xDFFFFFFF;
  }

  /** Secondary text colour of the themed context, else the fallback with halved alpha. */
  public static int resolveTintColor(Context themed, int fallback) {
    int color = resolveColor(themed, android.R.attr.textColorSecondary);
    // The alpha is halved and RGB kept: 0xFF336699 gives 0x7F336699. The >>> stops the sign bit
    // spreading into the alpha.
    return color != 0 ? color : (fallback & 0x00FFFFFF) | (((fallback >>> 24) / 2) << 24);
  }

  /** Colour value of the attribute (a colour or a colour resource), 0 if absent. */
  public static int resolveColor(Context context, int attr) {
    TypedValue tv = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, tv, true)) {
      return 0;
    }
    // An inline colour literal is returned as is. Otherwise the attribute points to a colour
    // resource, which is looked up.
    if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return tv.data;
    }
    return tv.resourceId != 0 ? ContextCompat.getColor(context, tv.resourceId) : 0;
  }
}
