/*
 * Robolectric tests for setting a track as ringtone, notification sound or alarm. The flow starts
 * in a screen's context menu and passes the WRITE_SETTINGS app op and the storage permission.
 * SetRingtoneService then copies the track's bytes into a new MediaStore row and makes it the
 * type's default. Other tests cover the refusals shown as toasts and call the service directly.
 * setUp grants storage, mounts external storage, attaches capture streams to MediaStore ids 1 to 9
 * and records the service's RINGTONE_SET and ERROR broadcasts in results. assertDefault then
 * checks the default URI, the copied bytes, the last insert's columns and that only RINGTONE_SET
 * was sent.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** A track set as ringtone, notification sound or alarm from the screens' context menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Prefix of the service's action and extra names; the receiver strips it from each action.
   */
  private static final String S = "com.teltabex.bts.ringtones.SetRingtoneService.";
  /**
   * The labels here must equal the context menu entries, which choose looks up by text.
   */
  private static final String RINGTONE = "Set as ringtone";
  private static final String NOTIFICATION = "Set as notification sound";
  private static final String ALARM = "Set as alarm sound";

  private Host host;
  private final List<String> results = new ArrayList<>();
  /** Robolectric has no MediaStore: inserts answer EXTERNAL_CONTENT_URI/1, /2, ...; these receive what is written there. */
  private final Map<Uri, ByteArrayOutputStream> media = new HashMap<>();

  @Before
  public void setUp() {
    host = new Host();
    // Granted by default; the tests that need a denied permission revoke it themselves.
    host.shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Mounted by default; withoutExternalStorageNothingIsSet replaces this with MEDIA_REMOVED.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Ids 1 to 9 get capture streams; a row inserted beyond id 9 would have none.
    for (int id = 1; id < 10; id++) {
      Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
      media.put(uri, new ByteArrayOutputStream());
      shadowOf(host.app.getContentResolver()).registerOutputStream(uri, media.get(uri));
    }
    // The service's two result actions, with the default category for the same matching reason as
    // the manager test.
    IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
    filter.addAction(S + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Leaves "RINGTONE_SET" or "ERROR", the values the assertions compare.
        results.add(intent.getAction().substring(S.length()));
      }
    }, filter);
  }

  // Each type once, from each screen's context menu.

  @Test
  public void ringtoneFromScreen504191() throws Exception {
    // A test's own start, not PlaylistTest.start, so these screens are not torn down by stopAll.
    Activity screen = start(Audio504191.class);
    // Row 0's menu, in order, with all three types listed while the device has telephony.
    assertEquals(Arrays.asList("Track info", RINGTONE, NOTIFICATION, ALARM, "Share"), menu(screen, 0));
    // Row 1 holds the second track, so tone_504191_2.wav is expected below.
    choose(screen, 1, RINGTONE);
    assertDefault(RingtoneManager.TYPE_RINGTONE, "tone_504191_2.wav");
    // getServiceInfo throws if the service is not declared in the manifest.
    assertNotNull(host.app.getPackageManager().getServiceInfo(new ComponentName(host.app, SetRingtoneService.class), 0));
  }

  @Test
  public void notificationFromScreen504208() throws Exception {
    // Row 2 is the third track, tone_504208_3.wav.
    choose(start(Audio504208.class), 2, NOTIFICATION);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, "tone_504208_3.wav");
  }

  @Test
  public void alarmFromScreen504210() throws Exception {
    // Row 0 is the first track, tone_504210_1.wav.
    choose(start(Audio504210.class), 0, ALARM);
    assertDefault(RingtoneManager.TYPE_ALARM, "tone_504210_1.wav");
  }

  // Permissions.

  @Test
  public void writeSettingsIsAskedFirstAndTheFlowResumesOnReturn() throws Exception {
    // The manifest must declare it before the settings screen can grant it.
    assertTrue(requested(Manifest.permission.WRITE_SETTINGS));
    // MODE_ERRORED marks the app as not allowed to write settings, so the screen asks first.
    writeSettings(AppOpsManager.MODE_ERRORED);
    Activity screen = start(Audio504208.class);
    choose(screen, 2, NOTIFICATION);
    android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(host.app.getString(R.string.write_settings_permission_request),
        ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    // Confirming opens the system settings page instead of setting anything.
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.run();
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The settings page is opened for this package by a package: URI, with request code 50.
    assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
    assertEquals(50, settings.requestCode);
    // Nothing is set while the user is away on the settings page.
    assertTrue(results.isEmpty());
    // Allowed before the result comes back, as if the user had granted it there.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // Returning to the screen resumes the chosen notification flow without another tap.
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    host.run();
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, "tone_504208_3.wav");
  }

  @Test
  public void storageIsRequestedAndTheFlowResumesOnTheGrant() throws Exception {
    assertTrue(requested(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    // Denied, so choosing an entry asks for the permission instead of starting the service.
    host.shadow.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Activity screen = start(Audio504191.class);
    choose(screen, 2, ALARM);
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // The screen asks with request code 3 for just the storage permission.
    assertEquals(3, request.requestCode);
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
    // Nothing is set while the request is pending.
    host.run();
    assertTrue(results.isEmpty());
    host.shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Robolectric does not answer the request, so the grant is delivered to the screen by hand.
    screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    host.run();
    assertDefault(RingtoneManager.TYPE_ALARM, "tone_504191_3.wav");
  }

  /** The rationale dialog asks before the request; the list shrinks meanwhile, so no item is left. */
  @Test
  public void rationaleThenRequestAndAVanishedTrackIsRefused() throws Exception {
    host.shadow.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With rationale on, the screen shows a dialog before requesting.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    Activity screen = start(Audio504210.class);
    choose(screen, 2, NOTIFICATION);
    android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(host.app.getString(R.string.file_save_permission_request),
        ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    // Only the positive button leads to the permission request.
    rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.run();
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    // While the request is open, the manager loads a one-track list that replaces the screen's
    // list, so the chosen row 2 no longer exists.
    loadPlaylist(Audio504210_PlaylistManager.createLoadIntent(host.app, "Audio504210_playlist.json"),
        "Audio504210_playlist.json", "tone_504210_1.wav", "ASSET");
    screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    host.run();
    // The grant arrives for a row that is gone, so the screen refuses with a toast and starts
    // nothing.
    assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    assertTrue(results.isEmpty());
  }

  // Refusals.

  @Test
  public void aLiveStreamIsRefused() throws Exception {
    Activity screen = start(Audio504208.class);
    // The screen's list becomes a single STREAM track, the one row 0 now shows.
    loadPlaylist(Audio504208_PlaylistManager.createLoadIntent(host.app, "Audio504208_playlist.json"),
        "Audio504208_playlist.json", "http://radio.invalid/live", "STREAM");
    choose(screen, 0, NOTIFICATION);
    // A STREAM track is refused with a toast naming the chosen type.
    assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    assertTrue(results.isEmpty());
  }

  @Test
  public void withoutTelephonyTheRingtoneIsHiddenAndRefused() throws Exception {
    Activity screen = start(Audio504210.class);
    // The menu is read while telephony is present, so it still lists the ringtone entry clicked
    // next.
    List<String> entries = menu(screen, 0);
    shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries.indexOf(RINGTONE));
    host.run();
    assertEquals("This device cannot make calls, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
    // Reopened, the menu no longer offers the ringtone.
    assertFalse(menu(screen, 0).contains(RINGTONE));
    assertTrue(results.isEmpty());
  }

  @Test
  public void withoutExternalStorageNothingIsSet() throws Exception {
    // Without mounted storage the chosen alarm is refused with a toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(start(Audio504191.class), 0, ALARM);
    assertEquals("Unable to set the alarm sound: external storage is not available", ShadowToast.getTextOfLatestToast());
    assertTrue(results.isEmpty());
  }

  // SetRingtoneService itself.

  @Test
  public void aRemoteFileIsDownloadedAndSet() throws Exception {
    // The served body is an asset's bytes, so the copy can be compared byte for byte.
    final byte[] body = bytes("tone_504208_1.wav");
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Only this path is served; the service must fetch exactly the item's URL.
    server.createContext("/tones/remote.wav", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/tones/remote.wav";
      // A FILE item with an http URL is downloaded; the empty folder plays no part for a remote
      // file.
      setRingtone(new AudioItem(url, "Remote", "", PlayerType.FILE), "", RingtoneManager.TYPE_RINGTONE);
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
      // The new default URI is one of the captured MediaStore rows, holding the downloaded bytes.
      assertArrayEquals(body, media.get(uri).toByteArray());
      // The display name is the last segment of the URL path.
      assertEquals("remote.wav", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    } finally {
      // Stopped in finally so a failed assertion still frees the port.
      server.stop(0);
    }
  }

  /** An asset is read under the playlist folder; a missing one, or a type outside 1, 2, 4, is an ERROR. */
  @Test
  public void failuresAreReportedAsError() throws Exception {
    AudioItem asset = new AudioItem("tone_504191_1.wav", "Tone", "", PlayerType.ASSET);
    // The asset is looked up under the folder "missing", where it does not exist.
    setRingtone(asset, "missing", RingtoneManager.TYPE_NOTIFICATION);
    // Compared as a set, so repeated ERROR broadcasts still pass, but any RINGTONE_SET fails.
    assertEquals(Collections.singleton("ERROR"), new HashSet<>(results));
    results.clear();
    // Type 3 is none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
    setRingtone(asset, "", 3);
    assertEquals(Collections.singleton("ERROR"), new HashSet<>(results));
    // Neither failure left a notification default behind.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  // Helpers.

  private Activity start(Class<? extends Activity> screen) throws Exception {
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    // Runs the work the screen queued at start-up, such as loading its playlist.
    host.run();
    return activity;
  }

  /** Long-presses a row and returns the entries of the context menu it opens. */
  private List<String> menu(Activity screen, int row) {
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    // The long-press opens the context menu as an AlertDialog, the latest one shown.
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    List<String> entries = new ArrayList<>();
    for (int i = 0; i < menu.getListView().getCount(); i++) {
      // Entries are read through the list adapter's items, as the user sees them.
      entries.add(menu.getListView().getAdapter().getItem(i).toString());
    }
    return entries;
  }

  private void choose(Activity screen, int row, String entry) throws Exception {
    // Looked up by label, so the test holds whatever order the menu lists its entries in.
    int index = menu(screen, row).indexOf(entry);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    // Runs the permission checks and the service the click started.
    host.run();
  }

  /** The type's default is a new MediaStore row in its public folder that holds the asset's bytes. */
  private void assertDefault(int type, String asset) throws Exception {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    // The default must be one of the rows set up in setUp, which holds the copied bytes.
    assertTrue("default " + uri, media.containsKey(uri));
    assertArrayEquals(bytes(asset), media.get(uri).toByteArray());
    ContentValues row = lastInsert();
    // Each type goes to its own public folder: ringtones, notifications or alarms.
    String folder = type == RingtoneManager.TYPE_RINGTONE ? "Ringtones/"
        : type == RingtoneManager.TYPE_NOTIFICATION ? "Notifications/" : "Alarms/";
    assertEquals(folder, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(asset, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // Exactly one IS_ flag is true, the one matching the type.
    assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    // Only RINGTONE_SET was broadcast, however many times.
    assertEquals(Collections.singleton("RINGTONE_SET"), new HashSet<>(results));
  }

  private ContentValues lastInsert() {
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
    // The newest insert is the row the last set made.
    ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
    // Rows go to the external audio table, the URI the capture streams hang off.
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
    return insert.getContentValues();
  }

  private void setRingtone(AudioItem item, String folder, int type) throws Exception {
    // The three extras the service reads: the item, the asset folder and the type.
    host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
        .putExtra(S + "AUDIO_FOLDER", folder).putExtra(S + "RINGTONE_TYPE", type));
    host.run();
  }

  /** Saves a one-track playlist file and has the screen's manager load it, as the screen's restart does. */
  private void loadPlaylist(Intent load, String file, String url, String type) throws Exception {
    try (OutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
      // Only a tracks array, with no timestamp, id or modes; the one track takes the given URL and
      // player type.
      out.write(("{\"tracks\":[{\"url\":\"" + url + "\",\"title\":\"One\",\"playerType\":\"" + type + "\"}]}").getBytes("UTF-8"));
    }
    // The load is sent as it would be on a screen restart; the screen then shows the one track.
    host.app.startService(load);
    host.run();
  }

  private byte[] bytes(String asset) throws Exception {
    try (InputStream in = host.app.getAssets().open(asset)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Copies in 8 KB chunks until read returns -1, the end of the asset.
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }

  /** Declared in the manifest, as the system needs before it grants it. */
  private boolean requested(String permission) throws Exception {
    // requestedPermissions lists the uses-permission entries of the manifest.
    return Arrays.asList(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission);
  }

  private void writeSettings(int mode) {
    // Sets the WRITE_SETTINGS app op for this uid and package, the state the screen reads before
    // asking.
    shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
  }
}
