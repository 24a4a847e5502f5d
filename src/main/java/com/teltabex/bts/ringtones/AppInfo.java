package com.teltabex.bts.ringtones;

import android.content.Context;

/** The app's label, named in the "Listening to …" share text. */
public class AppInfo {

  private AppInfo() {
  }

  /** String resource id of the application label, 0 if the label is not a resource. */
  public static int getLabelId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getLabel(Context context, int labelId) {
    // Label id 0 means the manifest label is a literal string, so the package manager supplies it.
    return labelId != 0 ? context.getString(labelId)
        : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
  }
}
