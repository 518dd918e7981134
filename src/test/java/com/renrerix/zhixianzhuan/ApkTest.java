package com.renrerix.zhixianzhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkTest {
    private HttpServer server;
    private String serverUrl;

    /**
     * FileProvider keeps each authority's roots in a static cache, which Robolectric keeps between
     * tests, with the folders of the test that filled it; and a loopback server that has /app.apk.
     */
    @Before
    public void clearRootsAndStartServer() throws IOException {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            byte[] body = "PK apk".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadGoesToTheExternalDownloadsFolderAndIsInstalledWhenDone() {
        Host host = new Host();
        assertEquals(true, host.call("apk_download", "beginDownload",
            Map.of("url", serverUrl + "/app.apk", "fileName", "app.apk", "title", "Update")).value);
        DownloadManager manager = host.activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        File target = new File(host.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        assertEquals(Uri.fromFile(target), request.getDestination());
        assertEquals("Update", request.getTitle().toString());

        host.runDownloads();
        assertEquals(Map.of("success", true), host.lastSentToDart("apk_download").arguments);
        assertEquals("content://com.renrerix.zhixianzhuan.fileProvider/external_files/Download/app.apk",
            host.nextStartedActivity().getDataString());
    }

    @Test
    public void failuresInstallNothingAndOnlyOwnDownloadsCountOnce() {
        Host host = new Host();
        assertEquals("EMPTY_URL", host.call("apk_download", "beginDownload", Map.of()).errorCode);
        DownloadManager manager = host.activity.getSystemService(DownloadManager.class);
        manager.enqueue(new DownloadManager.Request(Uri.parse(serverUrl + "/app.apk"))
            .setDestinationInExternalFilesDir(host.activity, Environment.DIRECTORY_DOWNLOADS, "other.apk"));
        host.call("apk_download", "beginDownload", Map.of("url", serverUrl + "/missing.apk"));

        host.runDownloads();
        assertEquals(1, host.messenger.sentToDart.size());
        assertEquals(Map.of("success", false), host.lastSentToDart("apk_download").arguments);
        host.reportComplete(1);
        assertEquals(1, host.messenger.sentToDart.size());
        assertNull(host.nextStartedActivity());
    }

    @Test
    public void installOpensTheInstallerThroughTheFileProvider() throws IOException {
        Host host = new Host();
        File apk = new File(host.activity.getFilesDir(), "app.apk");
        Files.write(apk.toPath(), new byte[] {1});
        assertEquals(true, host.call("apk_install", "runInstall", Map.of("path", apk.getPath())).value);
        Intent installer = host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.renrerix.zhixianzhuan.fileProvider/files/app.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installWithoutPathOrFileOpensNothing() {
        Host host = new Host();
        assertEquals("EMPTY_PATH", host.call("apk_install", "runInstall", Map.of()).errorCode);
        host.call("apk_install", "runInstall", Map.of("path", "/no/such/app.apk"));
        assertNull(host.nextStartedActivity());
    }
}
