package com.teltabex.bts.ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is ever loaded, so the banner container is hidden and the ad
 * timer does nothing.
 */
public class AdManager {

  private AdManager() {
  }

  /**
   * Only hides the container; the activity is not used, and a null container is skipped.
   */
  public static void loadBanner(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  public static void resetAdTimer() {
  }
}
