/*
 * Drives HttpdService through TestServer. It covers starting, serving and the QR file, then
 * stopping through the foreground notification's action and the port being freed. It also covers
 * two quick starts, a start on a busy port, a status request with nothing running, and HTTPS.
 * Freeing the port is checked by binding a new ServerSocket to it, which throws while the port is
 * still in use.
 */
package com.garlatia.wififm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.garlatia.wififm.common.ServerCommand;
import com.garlatia.wififm.common.ServerStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpdServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startServesAndTheNotificationStops() throws Exception {
        folder.newFile("one.txt");
        folder.newFile("two.txt");
        // The folder is given as a file: URI, which exercises the URI branch of
        // FileResourceHandler.
        TestServer server = new TestServer(folder.getRoot().toURI().toString(), false, true);
        ServerStatus status = server.send(0);
        assertEquals(0, status.getState());
        assertEquals(server.port, status.getPort());
        assertFalse(status.isHttps());
        File qr = new File(status.getQrCodePath());
        // The QR image is written to the service's cache folder and is not empty.
        assertEquals(server.service.getCacheDir(), qr.getParentFile());
        assertTrue(qr.length() > 0);
        String list = TestServer.text(server.open("http", "/rest/list?path=/"));
        assertTrue(list.contains("one.txt") && list.contains("two.txt"));

        Notification notification = shadowOf(server.service).getLastForegroundNotification();
        assertEquals("WiFi File Manager", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The file server is running", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);
        // The notification's one action holds a stop command (type 1).
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(1, ((ServerCommand) stop.getSerializableExtra("request")).getType());

        // Sending the action's own intent stops the server and the service stops itself.
        assertEquals(1, server.send(stop).getState());
        new ServerSocket(server.port).close();
        assertTrue(server.stoppedBySelf());
    }

    @Test
    public void twoQuickStartsStartOneServer() throws Exception {
        TestServer server = new TestServer(folder.getRoot().getPath(), false, true);
        // The first start goes straight to onStartCommand without waiting. The second, through
        // send, must still report running.
        server.service.onStartCommand(server.intent(0), 0, 1);
        assertEquals(0, server.send(0).getState());
        // Waits up to 30 seconds for the status of the first start.
        assertEquals(0, server.statuses.poll(30, TimeUnit.SECONDS).getState());
        // Only one notification with one action means one server was started.
        assertEquals(1, shadowOf(server.service).getLastForegroundNotification().actions.length);
        server.close();
        new ServerSocket(server.port).close();
    }

    @Test
    public void startOnABusyPortFails() throws Exception {
        TestServer server = new TestServer(folder.getRoot().getPath(), false, true);
        // Holding the port open makes the start fail with state 2.
        try (ServerSocket busy = new ServerSocket(server.port)) {
            assertEquals(2, server.send(0).getState());
        }
        server.close();
    }

    @Test
    public void statusWithNothingRunningStopsTheService() throws Exception {
        TestServer server = new TestServer(folder.getRoot().getPath(), false, true);
        // Asking for status with no server running reports stopped (1) and ends the service.
        assertEquals(1, server.send(2).getState());
        assertTrue(server.stoppedBySelf());
        server.close();
    }

    @Test
    public void httpsServesOverTlsOnly() throws Exception {
        folder.newFile("one.txt");
        TestServer server = new TestServer(folder.getRoot().getPath(), true, true);
        ServerStatus status = server.send(0);
        assertEquals(0, status.getState());
        assertTrue(status.isHttps());
        assertTrue(TestServer.text(server.open("https", "/rest/list?path=/")).contains("one.txt"));
        // A plain request to the TLS port must not return the listing. It may answer something
        // else or fail.
        try {
            assertFalse(TestServer.text(server.open("http", "/rest/list?path=/")).contains("one.txt"));
        } catch (IOException refused) {
            // A plain request to the TLS port may also just fail
        }
        server.close();
    }
}
