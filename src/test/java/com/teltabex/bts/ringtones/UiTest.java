/*
 * Checks each screen's frame around the track list: the go-to-current-track and share menu items,
 * the shuffle and repeat indicators and their submenus, and how modes and the list position
 * survive a recreate or a fresh start. It also checks the blinking current time and the status
 * icon on the playing row. Every test repeats its checks for the three screens in turn and
 * destroys each screen at the end. Modes are read back from the shared preferences held in modes.
 * Menus are prepared afresh through toolbarMenu() before each look.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screens' own frame: options menu, mode indicators, restart, time blinker, list rows. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {

  /**
   * The three screens that every test loops over.
   */
  private static final Class<?>[] SCREENS = {Audio504191.class, Audio504208.class, Audio504210.class};

  private final Host host = new Host();
  /**
   * The screens store PLAYLIST_MODE and REPEAT_MODE in this preferences file; tests clear it so
   * each screen starts from the same modes.
   */
  private final SharedPreferences modes =
      host.app.getSharedPreferences("com.teltabex.bts.ringtones.AudioActivity", Context.MODE_PRIVATE);

  @SuppressWarnings({"unchecked", "rawtypes"})
  private ActivityController<AppCompatActivity> start(Class<?> screen) throws Exception {
    // The raw cast lets one helper start any screen class typed as AppCompatActivity.
    ActivityController<AppCompatActivity> c = Robolectric.buildActivity((Class) screen).setup();
    host.run();
    return c;
  }

  private static void tap(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  /** Picks an options-menu item (also a submenu item) as the toolbar's menu does. */
  private void menu(Activity a, int id) throws Exception {
    // performIdentifierAction runs the item with this id even inside a submenu; host.run() follows
    // it before any check.
    toolbarMenu(a).performIdentifierAction(id, 0);
    host.run();
  }

  /** The toolbar's options menu, prepared afresh as when it opens. */
  private static Menu toolbarMenu(Activity a) {
    // Invalidating and then idling 20 ms lets the menu rebuild run on the main looper, so the
    // checked states reflect the current modes.
    a.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
  }

  private static void tick(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static View row(Activity a, int i) {
    // The 20 ms idle lets pending layout and row updates land before the child is read.
    tick(20);
    return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i);
  }

  private static int icon(ImageView v) {
    // Icons are compared by the drawable resource they were created from.
    return shadowOf(v.getDrawable()).getCreatedFromResId();
  }

  /**
   * On this small screen, setSelection(2) moves the first visible row past 0, which the scroll
   * checks below require.
   */
  @Test
  @Config(qualifiers = "w320dp-h300dp")
  public void optionsMenuGoToCurrentTrackAndShareWithNothingPlaying() throws Exception {
    for (Class<?> screen : SCREENS) {
      ActivityController<AppCompatActivity> c = start(screen);
      AppCompatActivity a = c.get();
      String id = screen.getSimpleName().substring(5);
      // The parent list is empty: no Up arrow.
      assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

      // The shipped lists are not expandable: no refresh item.
      assertEquals(null, toolbarMenu(a).findItem(R.id.refresh));

      menu(a, R.id.goto_current_track);
      // With nothing playing, going to the current track only shows a toast.
      assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

      menu(a, R.id.share);
      Intent share = shadowOf(host.app).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertEquals("text/plain", share.getType());
      // Nothing plays: the list's current track (the first) is shared.
      assertEquals(a.getString(R.string.listening_to, "Tone 1 (" + id + ")"),
          share.getStringExtra(Intent.EXTRA_TEXT));

      // While this list plays, the item brings the playing row back into view.
      row(a, 0).performClick();
      host.run();
      RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
      // The list is scrolled away from the playing row first, so the menu item has to bring that
      // row back.
      list.setSelection(2);
      tick(20);
      assertTrue(list.getFirstVisiblePosition() > 0);
      menu(a, R.id.goto_current_track);
      tick(20);
      assertEquals(0, list.getFirstVisiblePosition());
      // Stopping here leaves the next screen with nothing playing.
      menu(a, R.id.stop);
      c.pause().stop().destroy();
    }
  }

  @Test
  public void shuffleAndRepeatIndicatorsAndSubmenusSetTheModes() throws Exception {
    for (Class<?> screen : SCREENS) {
      // Cleared before each screen, so shuffle starts off and the repeat cycle starts from its
      // first step.
      modes.edit().clear().commit();
      ActivityController<AppCompatActivity> c = start(screen);
      AppCompatActivity a = c.get();
      ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
      ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
      // The play button's tint serves as the active tint. The shuffle indicator's starting tint,
      // which must differ, serves as the inactive one.
      Object active = ((ImageView) a.findViewById(R.id.play)).getColorFilter();
      Object inactive = shuffle.getColorFilter();
      assertNotEquals(active, inactive);

      // Each tap flips shuffle between SHUFFLE and SEQUENTIAL; a toast, the tint and the checked
      // submenu item follow.
      tap(a, R.id.indicator_shuffle);
      assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
      assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      assertEquals(active, shuffle.getColorFilter());
      assertTrue(toolbarMenu(a).findItem(R.id.shuffle_mode_on).isChecked());
      tap(a, R.id.indicator_shuffle);
      assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
      assertEquals(inactive, shuffle.getColorFilter());
      assertTrue(toolbarMenu(a).findItem(R.id.shuffle_mode_off).isChecked());

      String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
      int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
          R.drawable.ic_repeat_black_24dp};
      int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
      // From the cleared state, each repeat tap moves through ONE_TRACK, ALL_TRACKS and OFF. OFF
      // keeps the repeat-all icon but takes the inactive tint.
      for (int i = 0; i < 3; i++) {
        tap(a, R.id.indicator_repeat);
        assertEquals(cycle[i], modes.getString("REPEAT_MODE", null));
        assertEquals(icons[i], icon(repeat));
        assertEquals(i < 2 ? active : inactive, repeat.getColorFilter());
        assertTrue(toolbarMenu(a).findItem(items[i]).isChecked());
      }

      // The submenu items set the modes directly from OFF and SEQUENTIAL, without going through
      // the cycle.
      menu(a, R.id.repeat_mode_all);
      menu(a, R.id.shuffle_mode_on);
      assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
      assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
      assertEquals(active, repeat.getColorFilter());
      assertEquals(active, shuffle.getColorFilter());
      c.pause().stop().destroy();
    }
  }

  @Test
  @Config(qualifiers = "w320dp-h300dp")
  public void modesAndListPositionSurviveRestart() throws Exception {
    for (Class<?> screen : SCREENS) {
      modes.edit().clear().commit();
      ActivityController<AppCompatActivity> c = start(screen);
      // One tap on each indicator leaves shuffle on and repeat at ONE_TRACK, the states checked
      // after each restart.
      tap(c.get(), R.id.indicator_shuffle);
      tap(c.get(), R.id.indicator_repeat);
      RecyclerView list = (RecyclerView) c.get().findViewById(R.id.recycler);
      list.setSelection(2);
      tick(20);
      int top = list.getFirstVisiblePosition();
      assertTrue(top > 0);

      // The first pass recreates the screen and the second destroys it and starts a new one. Both
      // must keep the modes and the first visible row.
      for (int restart = 0; restart < 2; restart++) {
        if (restart == 0) {
          c.recreate();
        } else {
          c.pause().stop().destroy();
          c = start(screen);
        }
        host.run();
        tick(20);
        AppCompatActivity a = c.get();
        // The play button's tint is again the active reference.
        Object active = ((ImageView) a.findViewById(R.id.play)).getColorFilter();
        assertEquals(active, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            icon((ImageView) a.findViewById(R.id.indicator_repeat)));
        Menu m = toolbarMenu(a);
        assertTrue(m.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(m.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(top, ((RecyclerView) a.findViewById(R.id.recycler)).getFirstVisiblePosition());
      }
      c.pause().stop().destroy();
    }
  }

  @Test
  public void playPauseStopShowInTimeBlinkerAndRowIcon() throws Exception {
    for (Class<?> screen : SCREENS) {
      ActivityController<AppCompatActivity> c = start(screen);
      AppCompatActivity a = c.get();
      View time = a.findViewById(R.id.time_current);
      // Clicking row 1 plays it: its status icon shows the volume icon and the row is activated,
      // while row 0 has no icon.
      row(a, 1).performClick();
      host.run();
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      ImageView status = (ImageView) row(a, 1).findViewById(R.id.status_icon);
      assertEquals(View.VISIBLE, status.getVisibility());
      assertEquals(R.drawable.ic_volume_up_black_24dp, icon(status));
      assertEquals(View.GONE, row(a, 0).findViewById(R.id.status_icon).getVisibility());
      assertTrue(row(a, 1).isActivated());
      assertFalse(row(a, 0).isActivated());
      // While playing, the current time stays visible over two 500 ms ticks.
      for (int i = 0; i < 2; i++) {
        tick(500);
        assertEquals(screen.getSimpleName(), View.VISIBLE, time.getVisibility());
      }

      tap(a, R.id.pause);
      host.run();
      assertEquals(AudioService.PlaybackState.Paused, host.audio().getPlaybackState());
      status = (ImageView) row(a, 1).findViewById(R.id.status_icon);
      assertEquals(R.drawable.ic_pause_black_24dp, icon(status));
      // While paused it blinks: hidden after 500 ms, then shown again after another 500 ms.
      tick(500);
      assertEquals(screen.getSimpleName(), View.INVISIBLE, time.getVisibility());
      tick(500);
      assertEquals(View.VISIBLE, time.getVisibility());

      // A new start while paused blinks too (the service connection).
      c.pause().stop().destroy();
      c = start(screen);
      a = c.get();
      time = a.findViewById(R.id.time_current);
      assertEquals(R.drawable.ic_pause_black_24dp,
          icon((ImageView) row(a, 1).findViewById(R.id.status_icon)));
      tick(500);
      assertEquals(screen.getSimpleName(), View.INVISIBLE, time.getVisibility());

      // Stop hides the row icon and leaves the time shown, with no blink after 500 ms.
      menu(a, R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
      assertEquals(View.GONE, row(a, 1).findViewById(R.id.status_icon).getVisibility());
      assertEquals(View.VISIBLE, time.getVisibility());
      tick(500);
      assertEquals(View.VISIBLE, time.getVisibility());
      c.pause().stop().destroy();
    }
  }
}
