package com.teltabex.bts.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the device does for the app under Robolectric: binds the screens to live AudioService and
 * AudioCacheService instances, and runs every service the app starts (IntentServices on this
 * thread, the others through onStartCommand), until nothing is left to run.
 */
final class Host {
  static final String P = "com.teltabex.bts.ringtones.";

  final Application app = RuntimeEnvironment.getApplication();
  final ShadowApplication shadow = shadowOf(app);
  final Map<String, Service> services = new HashMap<>();
  private final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();
  /** Robolectric lists bind intents among the started ones; these two are only ever bound. */
  private final Intent[] bindOnly;
  private int startId;

  Host() {
    // Every data source plays: 1.5 s, prepared at once.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(1500, 0);
      }
    });
    AudioService audio = (AudioService) service(AudioService.class);
    AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
    bind(audio, new Intent(P + "audio.action.START", null, app, AudioService.class));
    bind(audio, new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
    bind(cache, new Intent(app, AudioCacheService.class));
    bindOnly = new Intent[] {bindIntents.get(0), bindIntents.get(2)};
  }

  AudioService audio() {
    return (AudioService) services.get(AudioService.class.getName());
  }

  AudioCacheService cache() {
    return (AudioCacheService) services.get(AudioCacheService.class.getName());
  }

  private void bind(Service service, Intent intent) {
    bindIntents.add(intent);
    shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, service.getClass()), service.onBind(intent));
  }

  Service service(Class<? extends Service> type) {
    Service service = services.get(type.getName());
    if (service == null) {
      service = Robolectric.setupService(type);
      services.put(type.getName(), service);
    }
    return service;
  }

  /** Runs the started services and the main looper until both are quiet. */
  @SuppressWarnings("unchecked")
  void run() throws Exception {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadow.getNextStartedService();
      if (intent == null) {
        return;
      }
      if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
        continue;
      }
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
            .startCommand(0, ++startId).destroy();
      } else {
        service(type).onStartCommand(intent, 0, ++startId);
      }
    }
  }

  /** Runs the host until the condition holds, for work done on worker threads. */
  void await(Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      run();
      Thread.sleep(20);
    }
    run();
  }
}
