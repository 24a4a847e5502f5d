package com.teltabex.bts.ringtones;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: Robolectric boots each of the three launcher screens and writes a
 * picture of each to target/screens (run with mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    File dir = new File("target/screens");
    // The result of mkdirs is ignored, because it is false when the folder already exists.
    dir.mkdirs();
    Host host = new Host();
    for (Class<? extends Activity> screen : new Class[] {Audio504191.class, Audio504208.class, Audio504210.class}) {
      Activity activity = Robolectric.buildActivity(screen).setup().get();
      host.run();
      View root = activity.getWindow().getDecorView();
      // The fixed qualifiers give every picture the same size. At xxhdpi (3x), 411dp is 1233
      // pixels.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
  }
}
