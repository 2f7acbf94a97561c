package com.garlatia.wififm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, which the normal test run leaves out: the app in Robolectric, its
 * Start button pressed, serving -Dfolder on -Dport until the process is ended.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void serve() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_custom_uri", System.getProperty("folder"))
                .putString("pref_port", System.getProperty("port")).commit();
        MainActivity activity = MainActivityTest.open(Robolectric.buildActivity(MainActivity.class));
        activity.findViewById(R.id.start_stop).performClick();
        // The host's part: the service is started with each intent that the screen sent.
        HttpdService service = Robolectric.setupService(HttpdService.class);
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        TextView state = activity.findViewById(R.id.state);
        String shown;
        while ((shown = state.getText().toString()).isEmpty()
                || shown.equals(activity.getString(R.string.state_stopped))) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(shown);
        assertTrue(shown.contains("://"));
        Thread.currentThread().join();
    }
}
