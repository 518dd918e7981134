// Stand-in for Flutter's Dart executor (not served here): it hands out the channel messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
