package com.renrerix.zhixianzhuan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The start: Robolectric hosts the app as Android would, and this launcher does the host's part.
 * System properties: androidId, maker, extras ("k=v,k=v" on the launch intent), and steps, split
 * by ';': "channel method k=v ...", "listen" (to device_bridge_events), "newIntent k=v ...". In a
 * value, {ext} stands for the app's external files folder (beginDownload saves in its Download/).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Host host;
    private int printedToDart;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String androidId = System.getProperty("androidId");
        if (androidId != null) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }
        if (System.getProperty("maker") != null) ShadowBuild.setManufacturer(System.getProperty("maker"));
        host = new Host(withExtras(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            pairs(System.getProperty("extras", "").split(","))));
        boolean listening = false;
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            if (words[0].equals("listen")) {
                listening = true;
                host.messenger.listenFromDart(Host.PREFIX + "device_bridge_events", null,
                    event -> System.out.println("event device_bridge_events: " + event));
            } else if (words[0].equals("newIntent")) {
                host.controller.newIntent(withExtras(new Intent(), pairs(words)));
            } else {
                Map<String, String> arguments = pairs(words);
                arguments.replaceAll((key, value) -> value.replace("{ext}", host.activity.getExternalFilesDir(null).getPath()));
                System.out.println(words[0] + " " + words[1] + " -> " + host.call(words[0], words[1], arguments));
            }
            host.runDownloads();
            printWhatHappened();
        }
        if (listening) {
            Thread.sleep(600);
            shadowOf(Looper.getMainLooper()).idle();
        }
        printWhatHappened();
    }

    /** The words of the form key=value, as a map. */
    private static Map<String, String> pairs(String[] words) {
        Map<String, String> pairs = new HashMap<>();
        for (String word : words) {
            if (word.contains("=")) pairs.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        }
        return pairs;
    }

    private static Intent withExtras(Intent intent, Map<String, String> extras) {
        extras.forEach(intent::putExtra);
        return intent;
    }

    private void printWhatHappened() {
        for (; printedToDart < host.messenger.sentToDart.size(); printedToDart++) {
            Map.Entry<String, MethodCall> sent = host.messenger.sentToDart.get(printedToDart);
            System.out.println("to Dart on " + sent.getKey() + ": " + sent.getValue());
        }
        for (Intent started = host.nextStartedActivity(); started != null; started = host.nextStartedActivity()) {
            Bundle extras = started.getExtras();
            System.out.println("started activity: " + started.getAction() + " data=" + started.getData()
                + " type=" + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags())
                + " extras=" + (extras == null ? "{}" : extras.keySet().stream().collect(
                    Collectors.toMap(k -> k, k -> String.valueOf(extras.get(k))))));
        }
    }
}
