// Stand-in for Flutter's messenger (not served here): it keeps each channel's handler under the
// channel's name, so that a caller standing for Dart can call methods, listen to event channels
// and read what native code sent to Dart. Messages are passed as objects, with no byte codec.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    /** What native code sent to Dart with invokeMethod, each with its channel's name. */
    public final List<Map.Entry<String, MethodCall>> sentToDart = new CopyOnWriteArrayList<>();

    /**
     * Dart calls a method; with no handler on the channel the call is not implemented, and an
     * exception that the handler throws answers an error, as Flutter does.
     */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart listens to an event channel; a null sink cancels the listening. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (events == null) {
            handler.onCancel(arguments);
        } else {
            handler.onListen(arguments, events);
        }
    }
}
