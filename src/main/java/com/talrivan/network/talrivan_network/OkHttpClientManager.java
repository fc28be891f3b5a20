/*
 * Builds the shared OkHttpClient lazily with double-checked locking; after that every caller gets
 * the same client.
 */
package com.talrivan.network.talrivan_network;

import okhttp3.OkHttpClient;

/**
 * The one shared client, built on first use from FlutterHttp's builder.
 */
public class OkHttpClientManager {
    private static volatile OkHttpClient sClient;

    private OkHttpClientManager() {}

    public static OkHttpClient getClient() {
        // The volatile field lets the fast path skip the lock once the client exists; the second
        // check stops two racing threads from building two clients.
        if (sClient == null) {
            synchronized (OkHttpClientManager.class) {
                if (sClient == null) {
                    // Read only once: a supplier that changes later no longer affects the client.
                    sClient = FlutterHttp.DEFAULT_CLIENT_BUILDER_SUPPLIER.get().build();
                }
            }
        }
        return sClient;
    }
}
