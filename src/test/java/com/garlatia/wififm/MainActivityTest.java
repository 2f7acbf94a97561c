/*
 * Tests MainActivity under Robolectric with loopback set as the WiFi address, so host() gives
 * 127.0.0.1. It checks that the commands sent to HttpdService read status, then start or stop, and
 * that posted statuses set the URL, QR image and button label. It also checks that the settings
 * screen stores the defaults the service reads. Each test opens the screen and pauses it
 * afterwards.
 */
package com.garlatia.wififm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlatia.wififm.common.AppGlobals;
import com.garlatia.wififm.common.ServerCommand;
import com.garlatia.wififm.common.ServerStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new controller is built for each test instance, so no activity is shared between tests.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;

    /**
     * Gives the phone a WiFi address, then opens the screen.
     */
    static MainActivity open(ActivityController<MainActivity> controller) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        // setup runs create, start and resume, so onResume has already sent a status command (2).
        return controller.setup().get();
    }

    @Before
    public void setUp() {
        activity = open(controller);
    }

    @After
    public void tearDown() {
        // Pausing unregisters the activity from the static bus, so later tests do not deliver
        // statuses to it.
        controller.pause();
    }

    private ServerCommand sent() {
        // Started services come back in the order they were started, one per call.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(HttpdService.class.getName(), intent.getComponent().getClassName());
        return (ServerCommand) intent.getSerializableExtra("request");
    }

    @Test
    public void startSendsTheWifiAddress() {
        // onCreate asked for the storage permissions.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, sent().getType());
        // No status has arrived yet, so running is false and the press sends start (0).
        activity.findViewById(R.id.start_stop).performClick();
        ServerCommand start = sent();
        assertEquals(0, start.getType());
        assertEquals("127.0.0.1", start.getHost());
    }

    @Test
    public void statusesShowTheServerState() throws Exception {
        File qr = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(qr)) {
            // A real 4 by 4 PNG lets decodeFile return a bitmap.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView state = activity.findViewById(R.id.state);
        ImageView image = activity.findViewById(R.id.qr);
        Button button = activity.findViewById(R.id.start_stop);
        // A new status has state 0, which means running.
        ServerStatus status = new ServerStatus();
        status.setPort(8443);
        status.setHttps(true);
        status.setQrCodePath(qr.getPath());
        // Posted on the main thread, so runOnUiThread calls show at once and the checks below see
        // its result.
        AppGlobals.statusBus.post(status);
        assertEquals("https://127.0.0.1:8443", state.getText().toString());
        assertNotNull(image.getDrawable());
        assertEquals("Stop", button.getText().toString());
        // Takes the status command (2) still queued from onResume.
        sent();
        // The screen now shows running, so the press sends stop (1).
        button.performClick();
        assertEquals(1, sent().getType());

        // The same object is reposted with a new state. Failure clears the image and the button
        // returns to Start.
        status.setState(2);
        AppGlobals.statusBus.post(status);
        assertEquals("The server could not start", state.getText().toString());
        assertNull(image.getDrawable());
        assertEquals("Start", button.getText().toString());
        status.setState(1);
        AppGlobals.statusBus.post(status);
        assertEquals("The server is stopped", state.getText().toString());
    }

    @Test
    public void settingsScreenKeepsWhatTheServiceReads() {
        activity.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Setting up the settings screen loads the preferences. The values below are the ones
        // expected to be stored after it.
        Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The port is stored as text, not as a number.
        assertEquals("8080", preferences.getString("pref_port", null));
        assertEquals("0", preferences.getString("pref_mount", null));
        assertEquals("android", preferences.getString("pref_userid", null));
        assertEquals("android", preferences.getString("pref_password", null));
        assertTrue(preferences.getBoolean("pref_anon", false));
        assertFalse(preferences.getBoolean("pref_https", true));
    }
}
