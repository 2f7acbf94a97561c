package com.garlatia.wififm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.bitmap.BitmapConverter;
import app.qrcode.QrCodeWriter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import com.garlatia.wififm.common.AppGlobals;
import com.garlatia.wififm.common.BasicAuthCredentials;
import com.garlatia.wififm.common.FaviconHandler;
import com.garlatia.wififm.common.FileResourceHandler;
import com.garlatia.wififm.common.HashUtils;
import com.garlatia.wififm.common.IoUtils;
import com.garlatia.wififm.common.RestHandler;
import com.garlatia.wififm.common.ServerCommand;
import com.garlatia.wififm.common.ServerStatus;
import com.garlatia.wififm.common.StreamCopier;
import com.garlatia.wififm.common.UploadHandler;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.FileResource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import javax.servlet.DispatcherType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
    This is the service that runs in the background and starts the
    HTTP Server
*/
public class HttpdService extends Service {
    private Server server;
    private boolean running = false;
    private NotificationCompat.Builder builder;

    // Used to handle requests to the service
    private ThreadPoolExecutor executor;

    // Wifi lock to allow the service to access Wifi
    private WifiManager.WifiLock wifiLock;

    /**
     * Together with running, this selects the state that broadcastStatus reports: 0 running, 1
     * stopped, 2 failed to start.
     */
    private boolean startFailed = false;

    /**
     * Set only after a successful start, so a failed start leaves the last good value here.
     */
    private int port;

    private boolean https;

    /**
     * The cached QR image of the server URL.
     */
    String qrCodePath;

    /**
     * Start or stop the server as requested
     *
     * @param command contains the command to the webserver
     */
    private synchronized void handleCommand(ServerCommand command) {
        // Built once and reused for every later start.
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(),"Pro_FT_Channel")
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Command types are 0 start, 1 stop and 2 status. Commands run on executor threads, so
        // this never runs on the main thread, and one at a time.
        switch (command.getType()) {
            case 0: // start server
                if (running) {
                    // Server already running, just broadcast current status
                    broadcastStatus("com.garlatia.testwebserver.HTTP_SERVICE");
                    return;
                }
                // Cleared so that an earlier failure is not reported once this attempt succeeds.
                startFailed = false;

                try {
                    // Get the port number to use from the preferences
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String portStr = prefs.getString("pref_port", "8080");
                    // This local shadows the port field. A non-numeric preference keeps 8080.
                    int port = 8080;
                    try {
                        port = Integer.parseInt(portStr);
                    } catch (NumberFormatException e) { //NaN so take the default
                    }

                    https = prefs.getBoolean("pref_https", false);

                    String mountType = prefs.getString("pref_mount", "0");
                    String rootDir = "";
                    // Below Android 10 and not custom mount, set root dir to
                    // the primary external storage
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && mountType.equals("0")) {
                        rootDir = "/storage/emulated/0";
                    } else {
                        rootDir = prefs.getString("pref_custom_uri","");
                    }

                    // When HTTPS is on, the block below replaces this server's connectors with a
                    // single TLS connector, so no plain HTTP listener remains.
                    server = new Server(port);

                    // Setup SSL if requested
                    if (https) {
                        // Copy the server keystore to a location where Jetty can access them
                        String keyStorePath = this.copyKeystore();
                        // Jetty loads the keystore from a file, so the raw resource is first
                        // copied into the cache directory.
                        FileResource keyStoreResource = new FileResource(new File(keyStorePath).toURI());
                        SslContextFactory sslCtxfactory =  new SslContextFactory();
                        sslCtxfactory.setKeyStoreResource(keyStoreResource);
                        // The same decoded password opens both the store and its key entry.
                        String pw = new String(Base64.decode(AppGlobals.KEYSTORE_PASSWORD,Base64.DEFAULT));

                        sslCtxfactory.setKeyStorePassword(pw);
                        sslCtxfactory.setKeyManagerPassword(pw);
                        sslCtxfactory.setKeyStoreType("BKS");
                        sslCtxfactory.setTrustStoreType("BKS");

                        HttpConfiguration httpConfig = new HttpConfiguration();
                        httpConfig.setSecurePort(port);
                        httpConfig.setSecureScheme("https");

                        httpConfig.setOutputBufferSize(32768);
                        httpConfig.addCustomizer(new SecureRequestCustomizer());


                        // The TLS layer hands decrypted bytes to the next protocol, HTTP/1.1. This
                        // is why sslFactory must come before httpFactory in the connector.
                        SslConnectionFactory sslFactory = new SslConnectionFactory(sslCtxfactory, HttpVersion.HTTP_1_1.asString());

                        HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);

                        ServerConnector connector = new ServerConnector(server, sslFactory, httpFactory);
                        connector.setPort(port);
                        // 500000 ms is 500 seconds.
                        connector.setIdleTimeout(500000);

                        server.setConnectors(new Connector[] { connector });
                    }

                    // Create a new FileResourceHandler.
                    FileResourceHandler frh = new FileResourceHandler(this,rootDir);

                    // Get the address of the server socket
                    String address = "http://" + command.getHost() + ":" + port;
                    // The host comes from the command. The port is the one parsed above, which may
                    // be the 8080 fallback.
                    if (https) {
                        address = "https://" + command.getHost() + ":" + port;
                    }

                    // The QR image is cached under a hash of the URL, so an unchanged URL reuses
                    // the existing image.
                    this.qrCodePath = getQrCodePath(address);


                    ServletContextHandler context = new ServletContextHandler();
                    context.setContextPath("/");

                    // Get username and password from prefs
                    boolean anonymous = prefs.getBoolean("pref_anon", true);
                    if (!anonymous) {
                        String user = prefs.getString("pref_userid", "android");
                        String pass = prefs.getString("pref_password", "android");
                        EnumSet<DispatcherType> all = EnumSet.of(DispatcherType.REQUEST);
                        // The filter covers every path, but only for REQUEST dispatches.
                        context.addFilter(new FilterHolder(new BasicAuthCredentials(user,pass)), "/*", all);
                    }

                    // Create a new RestHandler to handle REST API calls
                    RestHandler restHandler = new RestHandler(frh, getResources().getString(R.string.locale));
                    context.addServlet(new ServletHolder(restHandler), "/rest/*");

                    // Create a new UploadHandler to handle file uploads
                    UploadHandler uploadHandler = new UploadHandler(frh);
                    uploadHandler.setErrorMessage(getString(R.string.err_file_upload));
                    context.addServlet(new ServletHolder(uploadHandler),"/upload");

                    FaviconHandler favHandler = new FaviconHandler(this);
                    ServletHolder holder = new ServletHolder(favHandler);
                    context.addServlet(holder,"/favicon.ico");
                    // The same holder is used for two mappings, so both share one servlet
                    // instance.
                    context.addServlet(holder, "/*");

                    this.server.setHandler(context);

                    // This stops the Jetty version being sent in responses. It must run after the
                    // connectors are final and before start.
                    for (Connector connector : this.server.getConnectors()) {
                        for (ConnectionFactory c : connector.getConnectionFactories()) {
                            if (c instanceof HttpConnectionFactory) {
                                ((HttpConnectionFactory)c).getHttpConfiguration().setSendServerVersion(false);
                            }
                        }
                    }

                    // Any failure from here on, such as the port being in use, lands in the catch.
                    // The status is broadcast after both success and failure.
                    this.server.start();
                    running = true;
                    this.port = port;
                    // Set notification to foreground
                    PendingIntent appIntent = PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                    // The notification's stop action sends command 1 back to this service through
                    // onStartCommand.
                    Intent serverIntent = new Intent(this, HttpdService.class);
                    ServerCommand comm = new ServerCommand();
                    comm.setType(1); // stop server
                    serverIntent.putExtra("request", comm);

                    PendingIntent serIntent = PendingIntent.getService(this, 0, serverIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.note_server_running))
                            .setSmallIcon(R.drawable.not)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                            .setContentIntent(appIntent)
                            .addAction(R.drawable.ic_exit_to_app_white_24dp,getString(R.string.stop),serIntent);
                    Notification n = builder.build();
                    // This assignment replaces whatever flags the builder set, leaving only the
                    // ongoing flag.
                    n.flags = Notification.FLAG_ONGOING_EVENT;
                    // Uses a fixed id so that startForeground and stopForeground refer to the same
                    // notification.
                    int notificationId = 1593;
                    startForeground(notificationId, n);

                    WifiManager wifiMgr = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // A new high-performance lock is created on every start. The stop command
                    // releases it.
                    wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FileSharePro");
                    wifiLock.acquire();
                } catch (Exception e) {
                    Log.e("HttpdService","Error starting server",e);
                    startFailed = true;
                }

                finally {
                    // Broadcast current status
                    broadcastStatus("com.garlatia.testwebserver.HTTP_SERVICE");
                }

            break;

            case 1: // stop server
                // Only a held lock is released, because releasing a lock that is not held throws.
                if (this.wifiLock != null) {
                    if (this.wifiLock.isHeld()) {
                        this.wifiLock.release();
                    }
                }

                try {
                    if (this.server != null) {
                        server.stop();
                    }

                } catch (Exception e) {
                    Log.e("HttpdService", "Error stopping server", e);
                }
                // Cleared even if stop threw, so the service reports itself as stopped.
                running = false;
                // Broadcast current status
                broadcastStatus("com.garlatia.testwebserver.HTTP_SERVICE");
                stopForeground(true);

                // Stop the service and foreground mode
                stopSelf();

            break;

            // A status query on a service with nothing running also ends the service, so the query
            // alone does not keep it alive.
            case 2: // server status
                // Broadcast current status
                broadcastStatus("com.garlatia.testwebserver.HTTP_SERVICE");
                // Stop the service if the service is not running
                if (!running) {
                    stopSelf();
                }

            break;
        }
    }

    /**
     * Copies the keystore to the app cache directory
     * @return The path the file was copied to
     */
    private String copyKeystore() {
        // Copied only once. An existing file is reused as is. The path is returned whether or not
        // the copy succeeded.
        String path = getCacheDir().getAbsolutePath()+"/store";

        // Check if file exists
        if (!new File(path).exists()) {
            try (InputStream in = getResources().openRawResource(R.raw.store)) {
                StreamCopier.copy(in, new FileOutputStream(path));
            } catch (IOException e) {
                // Copy errors are ignored
            }
        }

        return path;
    }

    /*
        Generate a QR code for the address string.
     */
    private String getQrCodePath(final String key) {
        // Files are named by a hash of the URL plus .webp, so each distinct address gets its own
        // cached image.
        String digest = HashUtils.hash(key);
        String directoryName = getCacheDir().getAbsolutePath();
        String path = directoryName+"/"+digest+".webp";
        // Check to see if there is a cached image
        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        // Generate the QR code
        QrCodeWriter writer = new QrCodeWriter();
        // The path is returned even when encoding or writing fails, so the file may be missing or
        // incomplete.
        FileOutputStream fos = null;
        try {
            BitMatrix matrix = writer.encode(key,BarcodeFormat.QR_CODE,700, 700);
            Bitmap bit = new BitmapConverter().toBitmap(matrix);
            fos = new FileOutputStream(path);
            // Output the QR code
            bit.compress(Bitmap.CompressFormat.WEBP,90,fos);

        } catch (WriterException | FileNotFoundException e) {
            Log.e("HttpdService","Error creating QR code", e);
        } finally {
            IoUtils.closeQuietly(fos);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't support bind
        return null;
    }

    /**
     * Uses 2 core and 5 maximum threads with a queue of 50. Threads beyond 2 start only once the
     * queue is full. After that, execute throws RejectedExecutionException.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create executor that handles requests in the background
        this.executor = new ThreadPoolExecutor(2,5,5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50));
    }

    @Override
    public void onDestroy() {
        // Already queued commands still run. Shutdown does not wait for them.
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a sticky restart the intent is null. It is ignored, so the server is not restarted
        // automatically. The command is handled on the executor.
        if (intent != null) {
            if (intent.getExtras().containsKey("request")) {
                ServerCommand command = (ServerCommand)intent.getExtras().get("request");
                this.executor.execute(new CommandTask(command));
            }
        }
        // Service should be started sticky
        return START_STICKY;
    }

    class CommandTask implements Runnable {
        private final ServerCommand command;

        public CommandTask(ServerCommand cmd) {
            this.command = cmd;
        }

        @Override
        public void run() {
            handleCommand(this.command);
        }
    }

    /**
     * Port, address and HTTPS are filled in only while the server is running. Otherwise only the
     * state code is sent.
     */
    protected void broadcastStatus(String action) {
        ServerStatus status = new ServerStatus();



        if (running) {
            status.setState(0); // running
            status.setPort(port);
            status.setQrCodePath(this.qrCodePath);
            status.setHttps(this.https);
        } else {
            // 2: error while starting, 1: not running
            status.setState(
                    startFailed ?
                            2 :
                            1
            );
        }
        AppGlobals.statusBus.post(status);
    }

}
