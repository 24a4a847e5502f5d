/*
 * Opens each of the three screens in turn and checks its title, that its list has three items, and
 * that clicking the second row plays it and shows its title. The screen id is the class's simple
 * name after its first five characters, so Audio504191 gives 504191, which appears in both the
 * title and the track name.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void eachScreenShowsItsTitleAndTracks() throws Exception {
    Host host = new Host();
    Class<?>[] screens = {Audio504191.class, Audio504208.class, Audio504210.class};
    for (Class<?> screen : screens) {
      AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity((Class) screen).setup().get();
      // host.run() follows both setup and the click, before any check reads what they started.
      host.run();
      String id = screen.getSimpleName().substring(5);
      assertEquals("Ringtones " + id, activity.getSupportActionBar().getTitle());
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      assertEquals(3, list.getAdapter().getCount());
      list.getChildAt(1).performClick();
      host.run();
      assertEquals("Tone 2 (" + id + ")", ((TextView) activity.findViewById(R.id.track_title)).getText());
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      activity.finish();
    }
  }
}
