// Stand-in for the Flutter engine's legacy (v1) registry: the host hands a Registrar to registerWith.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }
}
