package com.renrerix.zhixianzhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.WebViewDebugging.class)
public class AppStartTest {
    @Implements(WebView.class)
    public static class WebViewDebugging extends ShadowWebView {
        static boolean enabled = true;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    private static final String[] METHOD_CHANNELS = {"device_bridge", "push_tap", "settings", "apk_download", "apk_install"};

    @Test
    public void startCreatesTheNotificationChannelsAndEveryChannelAnswers() {
        Host host = new Host();
        assertFalse("WebView debugging in a build that is not debuggable", WebViewDebugging.enabled);
        NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("default_channel").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("tuikit").getImportance());

        assertEquals("", host.call("device_bridge", "queryImei", null).value);
        assertEquals(true, host.call("push_tap", "markTapReady", null).value);
        assertEquals(true, host.call("settings", "queryPushEnabled", null).value);
        assertEquals("EMPTY_URL", host.call("apk_download", "beginDownload", null).errorCode);
        assertEquals("EMPTY_PATH", host.call("apk_install", "runInstall", null).errorCode);
        host.messenger.listenFromDart(Host.PREFIX + "device_bridge_events", null, event -> {});
        host.messenger.listenFromDart(Host.PREFIX + "device_bridge_events", null, null);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        Host host = new Host();
        for (String channel : METHOD_CHANNELS) {
            assertTrue(channel, host.call(channel, "unknownMethod", null).notImplemented);
        }
    }
}
