/*
 * Checks that the notification channel "Pro_FT_Channel" already exists once Robolectric has
 * created the application.
 */
package com.garlatia.wififm;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpFMAppTest {
    @Test
    public void startCreatesTheServiceChannel() {
        NotificationManager manager =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Pro_FT_Channel"));
    }
}
