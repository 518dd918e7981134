package com.renrerix.zhixianzhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Does the host's part around the app, for the tests and the start: Android launches MainActivity
 * under Robolectric, and this class stands for the Dart side (calls by channel name) and for the
 * system download service.
 */
final class Host {
    static final String PREFIX = "com.renrerix.zhixianzhuan/";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BinaryMessenger messenger;

    Host(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    Host() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Dart calls a method on a channel named without its prefix; runs what the call posted. */
    Reply call(String channel, String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        messenger.callFromDart(PREFIX + channel, new MethodCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The last message sent to Dart on a channel named without its prefix, or null. */
    MethodCall lastSentToDart(String channel) {
        MethodCall last = null;
        for (Map.Entry<String, MethodCall> sent : messenger.sentToDart) {
            if (sent.getKey().equals(PREFIX + channel)) last = sent.getValue();
        }
        return last;
    }

    /** Android's download service: fetches every queued download and reports it complete. */
    void runDownloads() {
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                DownloadManager.Request request = shadowOf(manager).getRequest(id);
                ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
                if (shadow.getStatus() != 0) continue;
                int status = DownloadManager.STATUS_SUCCESSFUL;
                File target = new File(shadow.getDestination().getPath());
                try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    status = DownloadManager.STATUS_FAILED;
                }
                shadow.setStatus(status);
                reportComplete(id);
            }
        }
    }

    void reportComplete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    Intent nextStartedActivity() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** What a method call answered to Dart. */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            value = message;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : errorCode != null ? "error " + errorCode + ": " + value : "success: " + value;
        }
    }
}
