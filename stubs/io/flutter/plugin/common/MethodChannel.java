// Stand-in for Flutter's method channel (not served here), over the stand-in messenger.
package io.flutter.plugin.common;

import java.util.AbstractMap;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodHandlers.put(name, handler);
    }

    /**
     * Only appends the unencoded call to sentToDart, where Flutter encodes and sends it.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sentToDart.add(new AbstractMap.SimpleImmutableEntry<>(name, new MethodCall(method, arguments)));
    }
}
