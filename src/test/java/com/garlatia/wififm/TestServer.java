/*
 * Drives HttpdService the way tests need it. The constructor picks a free port, writes the port,
 * root and the HTTPS and anonymous flags to the default preferences, and subscribes to the status
 * bus. Each send passes an intent carrying a ServerCommand to onStartCommand, then waits on the
 * queue that onStatus fills. open connects to that port over HTTP or HTTPS, and bytes or text read
 * the body of any response. close leaves the bus; without it, the instance goes on receiving
 * statuses.
 */
package com.garlatia.wififm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.garlatia.wififm.common.AppGlobals;
import com.garlatia.wififm.common.ServerCommand;
import com.garlatia.wififm.common.ServerStatus;
import com.squareup.otto.Subscribe;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends HttpdService the intents that MainActivity sends, reads the statuses it posts, and asks
 * its server over HTTP(S) on localhost.
 */
class TestServer {
    final HttpdService service = Robolectric.setupService(HttpdService.class);
    final BlockingQueue<ServerStatus> statuses = new LinkedBlockingQueue<>();
    final int port;

    TestServer(String root, boolean https, boolean anonymous) throws IOException {
        // Binding to port 0 gets a free port from the system; the socket is closed at once so the
        // port is free again for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit writes synchronously, so the settings are stored before any command reaches the
        // service.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("pref_port", String.valueOf(port)).putString("pref_custom_uri", root)
                .putBoolean("pref_https", https).putBoolean("pref_anon", anonymous).commit();
        AppGlobals.statusBus.register(this);
    }

    @Subscribe
    public void onStatus(ServerStatus status) {
        // Statuses may be posted from another thread, so a blocking queue lets send wait for them
        // in the order they were posted.
        statuses.add(status);
    }

    ServerStatus send(int type) throws InterruptedException {
        return send(intent(type));
    }

    Intent intent(int type) {
        ServerCommand command = new ServerCommand();
        command.setType(type);
        // Every command names localhost, the host that open connects to.
        command.setHost("localhost");
        return new Intent(service, HttpdService.class).putExtra("request", command);
    }

    ServerStatus send(Intent intent) throws InterruptedException {
        service.onStartCommand(intent, 0, 1);
        // This returns null if no status arrives within 30 seconds.
        return statuses.poll(30, TimeUnit.SECONDS);
    }

    /**
     * The service stops itself after it posts its status, so this waits for it.
     */
    boolean stoppedBySelf() throws InterruptedException {
        // This polls up to 100 times, 50 ms apart, so it waits about 5 seconds at most.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        return shadowOf(service).isStoppedBySelf();
    }

    void close() throws InterruptedException {
        // This sends command type 1 and waits for its status before leaving the bus.
        send(1);
        AppGlobals.statusBus.unregister(this);
    }

    /**
     * @param scheme "https" trusts any certificate, for the app's self-signed one
     */
    HttpURLConnection open(String scheme, String path) throws Exception {
        URL url = new URL(scheme + "://localhost:" + port + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        return connection;
    }

    static byte[] bytes(HttpURLConnection connection) throws IOException {
        // For codes of 400 and above, getInputStream would throw, so the body is read from the
        // error stream, which can be null when there is no body.
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }

    static String text(HttpURLConnection connection) throws IOException {
        // The body is decoded as UTF-8.
        return new String(bytes(connection), StandardCharsets.UTF_8);
    }
}
