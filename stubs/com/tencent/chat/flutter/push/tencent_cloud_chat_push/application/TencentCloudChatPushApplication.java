// Stand-in for the chat push plugin's Application (a push service, not served here): a plain
// Application that the app's own class extends.
package com.tencent.chat.flutter.push.tencent_cloud_chat_push.application;

import android.app.Application;

public class TencentCloudChatPushApplication extends Application {
}
