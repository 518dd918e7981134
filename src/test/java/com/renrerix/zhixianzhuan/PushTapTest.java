package com.renrerix.zhixianzhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTapTest {
    @Test
    public void extrasOfTheLaunchWaitForDartAndANewIntentThenReachesDartAsStrings() {
        Host host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("msgId", 7).putExtra("from", "bob"));
        assertTrue(host.messenger.sentToDart.isEmpty());
        assertEquals(true, host.call("push_tap", "markTapReady", null).value);
        MethodCall tap = host.lastSentToDart("push_tap");
        assertEquals("onPushTapped", tap.method);
        assertEquals(Map.of("msgId", "7", "from", "bob"), tap.arguments);

        host.controller.newIntent(new Intent().putExtra("chatId", "c1"));
        assertEquals(Map.of("chatId", "c1"), host.lastSentToDart("push_tap").arguments);
    }

    @Test
    public void intentWithoutExtrasSendsNothingAndATapIsHandedOverOnce() {
        Host host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("msgId", 7));
        assertEquals(Map.of("msgId", "7"), host.call("push_tap", "consumePendingTap", null).value);
        assertNull(host.call("push_tap", "consumePendingTap", null).value);
        host.controller.newIntent(new Intent());
        assertEquals(true, host.call("push_tap", "markTapReady", null).value);
        assertTrue(host.messenger.sentToDart.isEmpty());
    }
}
