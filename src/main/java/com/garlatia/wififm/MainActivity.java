/*
 * Runs the file server from one screen. Each button press, and each resume, sends a ServerCommand
 * in an intent to HttpdService. The service answers by posting ServerStatus objects on
 * AppGlobals.statusBus. The screen listens only between onResume and onPause, so every resume asks
 * for the status again (type 2) to redraw the current state. show() turns a status into the URL
 * text, the QR image and the button label. The running flag it sets decides whether the next press
 * sends start (0) or stop (1).
 */
package com.garlatia.wififm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlatia.wififm.common.AppGlobals;
import com.garlatia.wififm.common.ServerCommand;
import com.garlatia.wififm.common.ServerStatus;
import com.squareup.otto.Subscribe;

/**
 * Starts and stops HttpdService and shows the server's state, address and QR code.
 */
public class MainActivity extends Activity {
    private TextView state;
    private ImageView qr;
    private Button startStop;
    private boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        state = findViewById(R.id.state);
        qr = findViewById(R.id.qr);
        startStop = findViewById(R.id.start_stop);
        // running holds the last status shown and is false until a status arrives, so a press
        // before any status sends start (0).
        startStop.setOnClickListener(v -> send(running ? 1 : 0));
        findViewById(R.id.settings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Only the write permission is checked, but read and write are requested together with
        // request code 1.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before send(2) means the status the service posts in reply cannot arrive
        // before the screen is listening.
        AppGlobals.statusBus.register(this);
        send(2);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the register in onResume, so a paused screen gets no
        // statuses and the static bus does not keep holding it.
        AppGlobals.statusBus.unregister(this);
        super.onPause();
    }

    /**
     * Statuses are posted from the service's executor threads.
     */
    @Subscribe
    public void onStatus(ServerStatus status) {
        // The bus delivers on the thread that posts, so the views are touched only through
        // runOnUiThread.
        runOnUiThread(() -> show(status));
    }

    private void show(ServerStatus status) {
        running = status.getState() == 0;
        if (running) {
            state.setText((status.isHttps() ? "https://" : "http://") + host() + ":" + status.getPort());
            // decodeFile gives null for a path it cannot decode, which leaves the image empty.
            qr.setImageBitmap(BitmapFactory.decodeFile(status.getQrCodePath()));
        } else {
            // State 2 shows the failure text, and every other non-zero state shows stopped.
            state.setText(status.getState() == 2 ? R.string.state_failed : R.string.state_stopped);
            qr.setImageDrawable(null);
        }
        startStop.setText(running ? R.string.stop : R.string.start);
    }

    private void send(int type) {
        ServerCommand command = new ServerCommand();
        command.setType(type);
        command.setHost(host());
        startService(new Intent(this, HttpdService.class).putExtra("request", command));
    }

    /**
     * @return the phone's WiFi IPv4 address, dotted
     */
    private String host() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
    }
}
