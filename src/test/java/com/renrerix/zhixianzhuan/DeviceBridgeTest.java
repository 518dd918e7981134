package com.renrerix.zhixianzhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.zx.sdk.api.ZXID;
import com.zx.sdk.api.ZXIDListener;
import com.zx.sdk.api.ZXManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {
    private static final String EVENTS = Host.PREFIX + "device_bridge_events";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetCacheAndSetAndroidId() {
        MyApplication.Companion.setCachedVendorAid(null);
        setAndroidId("5f3c9a1e7d2b4c60");
    }

    private void setAndroidId(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** The vendor ID that the SDK gives for this device now. */
    private static String vendorIdOfDevice() {
        String[] vendorId = new String[1];
        ZXManager.getZXID(new ZXIDListener() {
            @Override
            public void onSuccess(ZXID zxid) {
                vendorId[0] = zxid.getAids().optString("venderAid");
            }

            @Override
            public void onFailed(int code, String errorMessage) {}
        });
        return vendorId[0];
    }

    @Test
    public void bootSdkCachesTheVendorId() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Host host = new Host();
        assertEquals(null, host.call("device_bridge", "readVendorToken", null).value);
        assertEquals(true, host.call("device_bridge", "bootSdk", null).value);
        String vendorId = vendorIdOfDevice();
        assertNotNull(vendorId);
        assertEquals(vendorId, host.call("device_bridge", "readVendorToken", null).value);
    }

    @Test
    public void refusedPermissionStillFetchesAndASecondBootFetchesNoMore() {
        Host host = new Host();
        host.call("device_bridge", "bootSdk", null);
        String first = vendorIdOfDevice();
        setAndroidId("0a0b0c0d0e0f1011");
        host.call("device_bridge", "bootSdk", null);
        assertEquals(first, host.call("device_bridge", "readVendorToken", null).value);
    }

    @Test
    public void failedFetchKeepsTheEarlierValue() {
        MyApplication.Companion.setCachedVendorAid("earlier");
        setAndroidId(null);
        Host host = new Host();
        host.call("device_bridge", "bootSdk", null);
        assertEquals("earlier", host.call("device_bridge", "readVendorToken", null).value);
    }

    @Test
    public void queriesAnswerTheAndroidIdAndNoImeiOnAndroid10On() {
        Host host = new Host();
        assertEquals("5f3c9a1e7d2b4c60", host.call("device_bridge", "queryAndroidId", null).value);
        assertEquals("", host.call("device_bridge", "queryImei", null).value);
    }

    @Test
    public void eventsSendTheVendorIdAtOnceOrWhenItArrivesUntilCancelled() throws InterruptedException {
        Host host = new Host();
        List<Object> cancelled = new CopyOnWriteArrayList<>();
        List<Object> waiting = new CopyOnWriteArrayList<>();
        host.messenger.listenFromDart(EVENTS, null, cancelled::add);
        host.messenger.listenFromDart(EVENTS, null, null);
        host.messenger.listenFromDart(EVENTS, null, waiting::add);
        host.call("device_bridge", "bootSdk", null);
        for (int i = 0; i < 40 && waiting.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String vendorId = vendorIdOfDevice();
        assertEquals(List.of(vendorId), waiting);
        assertTrue(cancelled.isEmpty());

        List<Object> later = new CopyOnWriteArrayList<>();
        host.messenger.listenFromDart(EVENTS, null, later::add);
        assertEquals(List.of(vendorId), later);
    }
}
