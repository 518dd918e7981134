/*
 * Boots the app process. After the push-enabled parent application initialises, it sets WebView
 * debugging from the build's debuggable flag, registers two high-importance notification channels,
 * and initialises the ZX SDK with its permission dialog turned off. Later, startDeviceSdk runs one
 * permission check per application instance and then fetches the device ID whatever the outcome. A
 * successful fetch stores the "venderAid" value in the static cachedVendorAid, which Companion
 * reads and writes, and logs the full result.
 */
package com.renrerix.zhixianzhuan;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.webkit.WebView;

import com.tencent.chat.flutter.push.tencent_cloud_chat_push.application.TencentCloudChatPushApplication;
import com.zx.sdk.api.PermissionCallback;
import com.zx.sdk.api.ZXID;
import com.zx.sdk.api.ZXIDListener;
import com.zx.sdk.api.ZXManager;

import org.json.JSONObject;

public final class MyApplication extends TencentCloudChatPushApplication {

    public static final Companion Companion = new Companion();

    private static final String LOG_TAG = "ZxBoot";

    /**
     * Null until a successful fetch stores a value; static, so every caller in the process sees
     * the same one.
     */
    static String cachedVendorAid;

    /** 防止重复启动设备 SDK */
    private boolean isSdkStarted = false;

    @Override
    public void onCreate() {
        // Parent push setup runs first, before the channels and the SDK below.
        super.onCreate();

        // Enable WebView debugging in debuggable builds only
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Runs at every launch; re-creating a channel with an existing ID keeps any settings the
        // user changed.
        createNotificationChannels();

        Log.d(LOG_TAG, "应用启动，初始化卓信 SDK");
        // The SDK is only initialised here; no ID is requested until startDeviceSdk runs.
        ZXManager.init(this);
        ZXManager.allowPermissionDialog(false);
    }

    /**
     * 创建通知渠道，确保系统通知能正常发送
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        // 默认通知渠道
        NotificationChannel defaultChannel = new NotificationChannel(
            "default_channel",
            "默认通知",
            NotificationManager.IMPORTANCE_HIGH
        );
        defaultChannel.setDescription("应用默认通知");
        defaultChannel.enableVibration(true);
        defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(defaultChannel);

        // 聊天消息通知渠道
        NotificationChannel chatChannel = new NotificationChannel(
            "tuikit",
            "聊天消息",
            NotificationManager.IMPORTANCE_HIGH
        );
        chatChannel.setDescription("聊天消息通知");
        chatChannel.enableVibration(true);
        chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(chatChannel);
    }

    public void startDeviceSdk(Activity hostActivity) {
        if (isSdkStarted) {
            return;
        }
        // The flag is set before the asynchronous check starts, so a second call made while the
        // check is pending also returns early. It is never reset, so a denied permission is not
        // asked again in this process.
        isSdkStarted = true;
        ZXManager.checkPermission(hostActivity, new PermissionCallback() {
            @Override
            public void onAuthorized() {
                Log.d(LOG_TAG, "权限已授予");
                fetchVendorAid();
            }

            @Override
            public void onUnauthorized() {
                Log.e(LOG_TAG, "权限被拒绝");
                // Denial still leads to a fetch, so the ID is requested either way.
                fetchVendorAid();
            }
        });
    }

    private void fetchVendorAid() {
        ZXManager.getZXID(new ZXIDListener() {
            @Override
            public void onFailed(int code, String errorMessage) {
                Log.e("VendorAid-err",
                    "获取失败 code=" + code
                        + " msg=" + errorMessage
                        + " ver=" + ZXManager.getVersion()
                );
            }

            @Override
            public void onSuccess(ZXID zxResult) {
                JSONObject aids   = zxResult.getAids();
                // optString with a null fallback yields null when aids is null or the key is
                // missing, so this can overwrite the cache with null.
                String vendorAid  = aids != null ? aids.optString("venderAid", null) : null;
                Companion.setCachedVendorAid(vendorAid);

                // Builds one log line per field as "label = value"; null values print as "null".
                StringBuilder sb = new StringBuilder();
                sb.append("ZX ID = ").append(zxResult.getValue()).append('\n');
                sb.append("appAid = ").append(aids != null ? aids.optString("appAid", null) : null).append('\n');
                sb.append("vendorToken = ").append(vendorAid).append('\n');
                sb.append("openid = ").append(zxResult.getOpenid()).append('\n');
                sb.append("tags = ").append(zxResult.getTags()).append('\n');
                sb.append("expireAt = ").append(zxResult.getExpiredTime()).append('\n');
                sb.append("sdkVer = ").append(ZXManager.getVersion()).append('\n');
                sb.append("aids = ").append(aids).append('\n');

                Log.d("VendorAid-ok", sb.toString());
            }
        });
    }

    public static final class Companion {
        private Companion() {}

        public String getCachedVendorAid() {
            return MyApplication.cachedVendorAid;
        }

        public void setCachedVendorAid(String value) {
            MyApplication.cachedVendorAid = value;
        }
    }
}
