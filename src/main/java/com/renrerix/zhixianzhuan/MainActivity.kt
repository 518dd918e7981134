/*
 * Hosts the Flutter UI and bridges it to Android through one event channel and several method
 * channels, all registered when the engine is configured. The channels cover device identifiers,
 * push-tap payloads, notification settings, and APK download and install. A tap payload taken from
 * launch or new intents is held in a single slot until the Dart side signals it is ready, either
 * by pulling it or by asking for a push. Download ids are kept in a companion-level set; the
 * completion receiver removes each id as it handles it, so a completed download can trigger at
 * most one install. The receiver is registered in configureFlutterEngine and unregistered in
 * onDestroy.
 */
package com.renrerix.zhixianzhuan

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MainActivity : FlutterActivity() {

    companion object {
        private const val LOG_TAG = "ZxHost"
        private const val DEVICE_BRIDGE_CHANNEL = "com.renrerix.zhixianzhuan/device_bridge"
        private const val DEVICE_BRIDGE_EVENT_CHANNEL = "com.renrerix.zhixianzhuan/device_bridge_events"
        private const val PUSH_TAP_CHANNEL = "com.renrerix.zhixianzhuan/push_tap"
        private const val SETTINGS_CHANNEL = "com.renrerix.zhixianzhuan/settings"
        private const val APK_DOWNLOAD_CHANNEL = "com.renrerix.zhixianzhuan/apk_download"
        private const val APK_INSTALLER_CHANNEL = "com.renrerix.zhixianzhuan/apk_install"
        /**
         * Shared by every instance in the process. An id is added on enqueue and removed by the
         * first completion broadcast that names it. A later broadcast for the same id, or one for
         * a download started elsewhere, finds nothing to remove and is ignored.
         */
        private val activeDownloadIds = mutableSetOf<Long>() // 追踪进行中任务，防重复安装；重建后的实例接着处理
    }

    private var pushTapChannel: MethodChannel? = null
    /**
     * Holds at most one payload. A newer intent overwrites a payload that has not been sent yet.
     */
    private var queuedTapPayload: HashMap<String, Any?>? = null
    /**
     * Starts false for each activity instance and only ever changes to true, set by either
     * push-tap method.
     */
    private var dartTapHandlerReady = false

    private var apkDownloadChannel: MethodChannel? = null
    /**
     * Kept in a field so onDestroy can unregister the same object.
     */
    private var downloadDoneReceiver: BroadcastReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // ===== 设备桥接通道 =====
        val deviceMethodChannel = MethodChannel(messenger, DEVICE_BRIDGE_CHANNEL)
        deviceMethodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "bootSdk" -> {
                    // The cast is safe: if the application is another class, the SDK start is
                    // skipped, but the call still replies true.
                    val app = applicationContext as? MyApplication
                    app?.startDeviceSdk(this)
                    result.success(true)
                }
                "queryAndroidId" -> {
                    result.success(fetchAndroidId())
                }
                // Android 10+ 无法读取，返回空
                "queryImei" -> {
                    result.success(fetchImei())
                }
                "readVendorToken" -> {
                    // Replies with whatever is cached at the moment, which can be null or empty
                    // before the vendor id has arrived.
                    result.success(MyApplication.cachedVendorAid)
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(messenger, DEVICE_BRIDGE_EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // Belongs to this stream handler, so onCancel can stop the poll that onListen
                // started.
                private var vendorAidPollTimer: Timer? = null

                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    if (events == null) return

                    // Fast path: when the id is already cached, it is emitted once and no timer is
                    // created.
                    val currentAid = MyApplication.cachedVendorAid
                    if (!currentAid.isNullOrEmpty()) {
                        events.success(currentAid)
                        return
                    }

                    // Polls every 500 ms, starting at once, on the timer's own thread. The value
                    // is posted through runOnUiThread because the event sink is used from the main
                    // thread.
                    val timer = Timer()
                    vendorAidPollTimer = timer
                    timer.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            val polledAid = MyApplication.cachedVendorAid
                            if (!polledAid.isNullOrEmpty()) {
                                runOnUiThread {
                                    events.success(polledAid)
                                }
                                // Cancelling inside run lets the current run finish, so the first
                                // non-empty value is sent once and polling stops.
                                vendorAidPollTimer?.cancel()
                            }
                        }
                    }, 0, 500)
                }

                override fun onCancel(arguments: Any?) {
                    vendorAidPollTimer?.cancel()
                    vendorAidPollTimer = null
                }
            })

        // ===== 推送点击通道 =====
        pushTapChannel = MethodChannel(messenger, PUSH_TAP_CHANNEL).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "consumePendingTap" -> {
                        // Pull model: marks Dart ready, then returns the queued payload (or null
                        // if there is none) and clears it, so it cannot also arrive through
                        // onPushTapped.
                        dartTapHandlerReady = true
                        val payload = queuedTapPayload
                        queuedTapPayload = null
                        result.success(payload)
                    }
                    "markTapReady" -> {
                        // Push model: replies first, then delivers any queued payload through
                        // onPushTapped.
                        dartTapHandlerReady = true
                        result.success(true)
                        sendQueuedTapToDart()
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // ===== 系统设置通道 =====
        MethodChannel(messenger, SETTINGS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "jumpPushSettings" -> {
                        openNotificationSettings()
                        result.success(true)
                    }
                    "queryPushEnabled" -> {
                        result.success(isNotificationEnabled())
                    }
                    else -> result.notImplemented()
                }
            }

        // ===== APK 下载通道 =====
        // 用 DownloadManager 原生异步下载，系统级通知栏进度
        apkDownloadChannel = MethodChannel(messenger, APK_DOWNLOAD_CHANNEL).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "beginDownload" -> {
                        // Missing arguments fall back to defaults. For example, with no fileName
                        // and no title, the file is update.apk and the notification title is also
                        // update.apk.
                        val url = call.argument<String>("url") ?: ""
                        val fileName = call.argument<String>("fileName") ?: "update.apk"
                        val title = call.argument<String>("title") ?: fileName
                        if (url.isEmpty()) {
                            result.error("EMPTY_URL", "url 为空", null)
                            return@setMethodCallHandler
                        }
                        try {
                            // A URL the request rejects throws here and is reported as DL_FAILED.
                            val request = DownloadManager.Request(Uri.parse(url)).apply {
                                setTitle(title)
                                setDescription("正在下载...")
                                setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE
                                )
                                // 存到应用外部目录，不需要额外存储权限
                                setDestinationInExternalFilesDir(
                                    this@MainActivity,
                                    Environment.DIRECTORY_DOWNLOADS,
                                    fileName
                                )
                            }
                            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val id = dm.enqueue(request)
                            activeDownloadIds.add(id)
                            Log.d(LOG_TAG, "已入队下载: id=$id, url=$url, active=${activeDownloadIds.size}")
                            // Success means only that the download was queued. Its outcome reaches
                            // Dart later through onDownloadDone.
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e(LOG_TAG, "下载入队失败", e)
                            result.error("DL_FAILED", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // 下载完成广播：防重复安装，每个任务只处理一次
        downloadDoneReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // -1 marks a broadcast that carries no download id.
                val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
                if (completedId == -1L) return
                // 只处理我们自己追踪中的任务
                if (!activeDownloadIds.remove(completedId)) return

                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // If the query finds no row for the id, nothing is sent to Dart, but the id has
                // already been removed from the set.
                val cursor = dm.query(DownloadManager.Query().setFilterById(completedId))
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    )
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val uriStr = cursor.getString(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                        )
                        // Converts the stored local URI to a file path; the result is null if the
                        // URI is null or cannot be resolved.
                        val filePath = uriStr?.let { toRealFilePath(it) }
                        Log.d(LOG_TAG, "下载完成: uri=$uriStr, path=$filePath")
                        // 通知 Dart 侧下载完成
                        apkDownloadChannel?.invokeMethod("onDownloadDone", mapOf("success" to true))
                        // 立即触发安装
                        if (filePath != null) installApkPackage(filePath)
                    } else {
                        // Any status other than successful is reported to Dart as a failure.
                        Log.e(LOG_TAG, "下载失败, status=$status")
                        apkDownloadChannel?.invokeMethod("onDownloadDone", mapOf("success" to false))
                    }
                }
                cursor.close()
            }
        }
        // Registered each time the engine is configured and paired with the unregister in
        // onDestroy.
        registerReceiver(
            downloadDoneReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED
        )

        // ===== APK 安装通道 =====
        // 供 Dart 侧主动触发安装
        MethodChannel(messenger, APK_INSTALLER_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "runInstall" -> {
                        val filePath = call.argument<String>("path") ?: ""
                        if (filePath.isEmpty()) {
                            result.error("EMPTY_PATH", "path 为空", null)
                            return@setMethodCallHandler
                        }
                        installApkPackage(filePath)
                        // Replies true after the install attempt. A missing file is only logged
                        // inside installApkPackage and does not change the reply.
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any extras on the launch intent are queued here. Dart has not marked itself ready yet,
        // so the payload waits in the slot.
        captureLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent replaces any payload still waiting and is sent right away if Dart is
        // already ready.
        captureLaunchIntent(intent)
    }

    override fun onDestroy() {
        downloadDoneReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    private fun captureLaunchIntent(intent: Intent) {
        // An intent without extras leaves the current queued payload untouched.
        val extras = intent.extras ?: return
        val dataMap = hashMapOf<String, Any?>()
        // Every value is turned into a string; null values stay null.
        extras.keySet().forEach { key ->
            dataMap[key] = extras[key]?.toString()
        }
        Log.d(LOG_TAG, "收到推送点击数据: $dataMap")
        queuedTapPayload = dataMap
        sendQueuedTapToDart()
    }

    // ===== 工具方法 =====

    private fun installApkPackage(path: String) {
        val apkFile = File(path)
        if (!apkFile.exists()) {
            Log.e(LOG_TAG, "安装文件不存在: $path")
            return
        }
        
        // 用 FileProvider 包装文件引用
        val apkUri = FileProvider.getUriForFile(this, "$packageName.fileProvider", apkFile)
        
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { startActivity(it) }
    }

    private fun fetchAndroidId(): String {
        return try {
            // A null result or any exception becomes an empty string, so Dart always receives a
            // String.
            android.provider.Settings.Secure.getString(
                contentResolver, android.provider.Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (_: Exception) { "" }
    }

    private fun fetchImei(): String {
        return try {
            // From Android 10 on, returns an empty string without asking the telephony service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ""
            } else {
                @Suppress("DEPRECATION")
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                tm?.deviceId ?: ""
            }
        } catch (_: Exception) { "" }
    }

    private fun isNotificationEnabled(): Boolean {
        return try {
            // If the check throws, notifications are treated as enabled.
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        } catch (_: Exception) { true }
    }

    private fun openNotificationSettings() {
        try {
            // If the chosen settings screen cannot be opened, falls back to the app's details
            // page.
            startActivity(buildNotificationSettingsIntent())
        } catch (_: Exception) {
            startActivity(Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            ).apply { data = Uri.parse("package:$packageName") })
        }
    }

    private fun buildNotificationSettingsIntent(): Intent {
        val maker = Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty()
        return when {
            // Branches are tested in order and the first match wins. Most build the same
            // app-notification-settings intent with the package extra; one adds NEW_TASK, and one
            // opens the app details page instead.
            maker.contains("huawei") || maker.contains("honor") -> Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("android.provider.extra.APP_PACKAGE", packageName)
            }
            maker.contains("xiaomi") || maker.contains("redmi") -> Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("android.provider.extra.APP_PACKAGE", packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // This branch does not open the notification screen; it opens the app details page for
            // the package.
            maker.contains("oppo") || maker.contains("vivo") -> Intent().apply {
                action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:$packageName")
            }
            maker.contains("samsung") || maker.contains("oneplus") -> Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("android.provider.extra.APP_PACKAGE", packageName)
            }
            maker.contains("meizu") -> Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("android.provider.extra.APP_PACKAGE", packageName)
            }
            else -> Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("android.provider.extra.APP_PACKAGE", packageName)
            }
        }
    }

    private fun sendQueuedTapToDart() {
        // Dart 侧就绪前保留在队列里，由 consumePendingTap 或 markTapReady 取走
        if (!dartTapHandlerReady) return
        // Sends nothing until Dart is ready and a payload exists. The slot is cleared only after
        // the invoke.
        val payload = queuedTapPayload ?: return
        pushTapChannel?.invokeMethod("onPushTapped", payload)
        queuedTapPayload = null
    }

    /// 把 file:// 或 content:// URI 解析成真实文件路径。file:// 直接取 path；content:// 走 _data 查询。
    private fun toRealFilePath(uriStr: String): String? {
        return try {
            val uri = Uri.parse(uriStr)
            if (uri.scheme == "file") return uri.path
            // content:// 从 DownloadProvider 查询实际物理路径
            contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // A null cursor or an empty result yields null. A missing _data column throws,
                    // and the exception is caught below.
                    c.getString(c.getColumnIndexOrThrow("_data"))
                } else null
            }
        } catch (e: Exception) {
            // Every failure is logged and returns null, and the completion receiver then skips the
            // install.
            Log.e(LOG_TAG, "解析路径失败: $uriStr", e)
            null
        }
    }
}
