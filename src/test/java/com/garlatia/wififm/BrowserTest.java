/*
 * Runs the server from HttpdService against a temporary folder, holding a.txt with "abc" and
 * sub/b.txt. It then makes the requests a browser would: the page, the REST listing and download,
 * a multipart upload, the favicon and the Basic login. open() adds an Authorization header, with
 * android:android by default. A server is started before each test and closed after it.
 */
package com.garlatia.wififm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * What a browser asks of the server that HttpdService starts, with the login on.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestServer server;
    private File file;

    @Before
    public void start() throws Exception {
        file = folder.newFile("a.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        folder.newFolder("sub");
        folder.newFile("sub/b.txt");
        // send(0) starts the server and returns the status it posts.
        server = new TestServer(folder.getRoot().getPath(), false, false);
        assertEquals(0, server.send(0).getState());
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private HttpURLConnection open(String path, String credentials) throws Exception {
        HttpURLConnection connection = server.open("http", path);
        // Encoded in the same way BasicAuthCredentials builds its expected value. The default
        // android:android matches the stored login settings.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    private HttpURLConnection open(String path) throws Exception {
        return open(path, "android:android");
    }

    @Test
    public void pageIsServed() throws Exception {
        HttpURLConnection page = open("/");
        assertEquals("text/html", page.getContentType());
        // The path is relative to the working directory, so the test expects to run from the
        // module root.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), TestServer.bytes(page));
        // A missing asset throws FileNotFoundException in FaviconHandler, which answers 404.
        assertEquals(404, open("/missing.html").getResponseCode());
    }

    @Test
    public void listGivesTheFolderEntries() throws Exception {
        // The expected date uses Locale.US. With the machine set to Germany, a server that used
        // the default locale would fail.
        Locale.setDefault(Locale.GERMANY); // dates follow R.string.locale, not the machine
        JSONArray root = new JSONArray(TestServer.text(open("/rest/list?path=/")));
        // Only a.txt and sub are at the top level, since b.txt sits inside sub.
        assertEquals(2, root.length());
        // listFiles order is not fixed, so each entry is identified by name.
        for (int i = 0; i < 2; i++) {
            JSONObject entry = root.getJSONObject(i);
            boolean isFile = entry.getString("name").equals("a.txt");
            assertEquals(!isFile, entry.getBoolean("folder"));
            if (isFile) {
                assertEquals(3, entry.getLong("size"));
                assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.US)
                        .format(new Date(file.lastModified())), entry.getString("modified"));
            }
        }
        assertTrue(TestServer.text(open("/rest/list?path=/sub")).contains("b.txt"));
        // a.txt is not a directory, so /list answers 404.
        assertEquals(404, open("/rest/list?path=/a.txt").getResponseCode());
    }

    @Test
    public void downloadGivesTheFile() throws Exception {
        HttpURLConnection download = open("/rest/download?path=/a.txt");
        assertEquals("abc", TestServer.text(download));
        // The .txt name maps to text/plain through the servlet MIME map.
        assertEquals("text/plain", download.getContentType());
        assertTrue(download.getHeaderField("Content-Disposition").startsWith("attachment"));
        assertEquals(404, open("/rest/download?path=/none.txt").getResponseCode());
    }

    private HttpURLConnection upload(String path) throws Exception {
        HttpURLConnection connection = open("/upload");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        // A hand-built multipart body with boundary XX: a "path" field, then two file parts, x.txt
        // and y.txt.
        String part = "--XX\r\nContent-Disposition: form-data; name=";
        connection.getOutputStream().write((part + "\"path\"\r\n\r\n" + path + "\r\n"
                + part + "\"file\"; filename=\"x.txt\"\r\n\r\nxx\r\n"
                + part + "\"file\"; filename=\"y.txt\"\r\n\r\nyy\r\n--XX--\r\n").getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    @Test
    public void uploadSavesEachFile() throws Exception {
        assertEquals(200, upload("/sub").getResponseCode());
        assertEquals("xx", new String(Files.readAllBytes(new File(folder.getRoot(), "sub/x.txt").toPath())));
        assertEquals("yy", new String(Files.readAllBytes(new File(folder.getRoot(), "sub/y.txt").toPath())));
        // /none does not exist, so opening x.txt there fails with an IOException. UploadHandler
        // then answers 500 with its error message.
        HttpURLConnection failed = upload("/none");
        assertEquals(500, failed.getResponseCode());
        assertEquals("The file could not be uploaded", TestServer.text(failed));
    }

    @Test
    public void faviconIsTheLauncherIcon() throws Exception {
        HttpURLConnection icon = open("/favicon.ico");
        assertEquals("image/png", icon.getContentType());
        assertArrayEquals(server.service.getResources().openRawResource(R.mipmap.ic_launcher).readAllBytes(),
                TestServer.bytes(icon));
    }

    @Test
    public void loginIsRequired() throws Exception {
        // No Authorization header at all is rejected, as is a wrong password.
        HttpURLConnection anonymous = server.open("http", "/rest/list?path=/");
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        assertEquals(401, open("/", "android:wrong").getResponseCode());
        assertEquals(200, open("/").getResponseCode());
    }
}
