package com.teltabex.bts.ringtones;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens: sets the content view, installs the support Toolbar as the
 * action bar, shows Up when a parent screen is reachable, and passes the toolbar colour to the
 * screen once the views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Sets the screen's layout; called from onCreate. */
  protected abstract void setContentView();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout is set after super.onCreate so the toolbar lookup below finds the inflated view.
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout without R.id.toolbar keeps the theme's own action bar.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    // Up is shown only when the subclass reports a reachable parent and some action bar exists,
    // which may be the theme's bar when the toolbar is disabled.
    if (isParentReachable() && getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Runs after the subclass's onCreate has inflated its views (the music controls replace their
   * ViewStub there), so the swatch can paint them.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The background is the theme's colorPrimary; foreground -1 leaves the text colour to the
    // toolbar theme.
    onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), -1);
  }

  /** backgroundColor -1 = none; foregroundColor -1 = take it from the toolbar theme. */
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
  }

  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Called by the subclasses' onCreateOptionsMenu(Menu) after they have filled the menu. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
    // The inflater and handled flag are ignored; the platform default decides for the filled menu.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only Up is handled here; any other item, or Up with no parent found, goes to the default
    // handling.
    String parent = item.getItemId() == android.R.id.home ? ParentLookup.findParent(this) : null;
    if (parent != null) {
      Intent intent = new Intent().setClassName(this, parent);
      // CLEAR_TOP with SINGLE_TOP returns to a parent already on the back stack instead of
      // stacking a new copy; this screen then finishes.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Tells whether a screen has a parent screen to go Up to; the answer is kept once found. */
  public static class ParentLookup {

    /**
     * Null until the first isReachable call; the result is then kept for the life of this object.
     */
    private Boolean reachable;

    /** The style is not used. */
    public boolean isReachable(AndromoActivity activity, String style) {
      if (reachable == null) {
        reachable = findParent(activity) != null;
      }
      return reachable;
    }

    /**
     * First entry of the parent list that is another class, an Activity and declared in the
     * manifest; null if none.
     */
    static String findParent(AndromoActivity activity) {
      // List order is priority: the first entry that passes all checks wins.
      for (String name : activity.getParentClassNamesArray()) {
        // A screen listed as its own parent is skipped, so Up never restarts the same screen.
        if (name.equals(activity.getClass().getName())) {
          continue;
        }
        try {
          if (Activity.class.isAssignableFrom(Class.forName(name))) {
            // Throws NameNotFoundException for a class not declared in the manifest, which moves
            // on to the next name.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
            return name;
          }
        } catch (ClassNotFoundException e) {
          // not a class of this app
        } catch (PackageManager.NameNotFoundException e) {
          // not in the manifest
        }
      }
      return null;
    }
  }
}
