package com.renrerix.zhixianzhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String[] METHOD_CHANNELS = {"device_bridge", "push_tap", "settings", "apk_download", "apk_install"};

    @Test
    public void startCreatesTheNotificationChannelsAndEveryChannelAnswers() {
        Host host = new Host();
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
