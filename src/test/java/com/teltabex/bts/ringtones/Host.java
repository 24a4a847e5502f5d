package com.teltabex.bts.ringtones;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the device does for the app under Robolectric: binds the screens to live AudioService and
 * AudioCacheService instances, and runs every service the app starts through onStartCommand
 * (IntentServices then handle it on their worker thread), until nothing is left to run.
 */
final class Host {
  /**
   * The prefix of every action, extra and broadcast name in the app.
   */
  static final String P = "com.teltabex.bts.ringtones.";

  final Application app = RuntimeEnvironment.getApplication();
  final ShadowApplication shadow = shadowOf(app);
  /**
   * One instance per service class, keyed by class name. Bound and started intents reach the same
   * object, so both see the same state.
   */
  final Map<String, Service> services = new HashMap<>();
  /** Robolectric lists bind intents among the started ones; these two are only ever bound. */
  private final Intent[] bindOnly;
  private int startId;

  Host() {
    // The support library's LocalBroadcastManager is one static instance, which would still hold
    // the receivers of screens that earlier tests left started.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Every data source plays: 1.5 s, prepared at once.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(1500, 0);
      }
    });
    AudioService audio = (AudioService) service(AudioService.class);
    AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
    // PLAY is bound but is not in bindOnly. A started PLAY intent is therefore still delivered to
    // onStartCommand.
    bind(audio, new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
    bindOnly = new Intent[] {
        bind(audio, new Intent(P + "audio.action.START", null, app, AudioService.class)),
        bind(cache, new Intent(app, AudioCacheService.class))};
  }

  AudioService audio() {
    return (AudioService) services.get(AudioService.class.getName());
  }

  AudioCacheService cache() {
    return (AudioCacheService) services.get(AudioCacheService.class.getName());
  }

  private Intent bind(Service service, Intent intent) {
    // Binding returns the live service's binder, so screens call the very instances that the tests
    // inspect.
    shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, service.getClass()), service.onBind(intent));
    return intent;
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
    // The 50 rounds are a cap against services that keep starting each other. When the cap is
    // reached, run returns without error.
    for (int round = 0; round < 50; round++) {
      // Idling the main looper first queues any intents that main-thread work started before the
      // next one is taken.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadow.getNextStartedService();
      if (intent == null) {
        return;
      }
      // filterEquals compares action, data, type, component and categories, but not extras. Every
      // START or plain cache intent is therefore skipped.
      if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
        continue;
      }
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      Service service = service(type);
      // startIds rise across every delivery and are never reused.
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        // Its intents are handled on its own worker thread: wait until that is done with them.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      }
    }
  }

  /** Runs the host until the condition holds, for work done on worker threads. */
  void await(Callable<Boolean> done) throws Exception {
    // The 10 s limit is wall-clock time, since the work waited for runs on real threads.
    long end = System.currentTimeMillis() + 10000;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      run();
      // This gives worker threads and the HTTP server time to progress between polls.
      Thread.sleep(20);
    }
    // A last run delivers whatever the work that met the condition has started or posted.
    run();
  }

  /**
   * Robolectric's ShadowActivity keeps dialogs in a map of its own: showDialog prepares a dialog
   * only when it creates it, removeDialog leaves it on screen, and no dialog is saved across a
   * restart. The screens rest on Android's managed dialogs, so these two run Android's code
   * (robolectric.properties names this shadow for every test).
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      return reflector(AndroidDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
      reflector(AndroidDialogs.class, realActivity).removeDialog(id);
    }
  }

  @ForType(Activity.class)
  interface AndroidDialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void removeDialog(int id);
  }

}
