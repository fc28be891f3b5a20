package com.talrivan.reshape;

import android.content.Context;

/** Keeps the context the beauty plugin was created with. */
public class PluginContext {
    private static Context sContext;

    public static void setPluginContext(Context context) {
        sContext = context;
    }
}
