package com.renrerix.zhixianzhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void jumpOpensTheAppNotificationSettingsAndQueryFollowsTheManager() {
        Host host = new Host();
        assertEquals(true, host.call("settings", "jumpPushSettings", null).value);
        Intent settings = host.nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.renrerix.zhixianzhuan", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertEquals(true, host.call("settings", "queryPushEnabled", null).value);
        shadowOf(host.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, host.call("settings", "queryPushEnabled", null).value);
    }

    @Test
    public void oppoGetsTheDetailsScreenAndXiaomiANewTask() {
        ShadowBuild.setManufacturer("OPPO");
        Host host = new Host();
        host.call("settings", "jumpPushSettings", null);
        Intent oppo = host.nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, oppo.getAction());
        assertEquals("package:com.renrerix.zhixianzhuan", oppo.getDataString());

        ShadowBuild.setManufacturer("Redmi");
        host.call("settings", "jumpPushSettings", null);
        Intent xiaomi = host.nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, xiaomi.getAction());
        assertTrue((xiaomi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
