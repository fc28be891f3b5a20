/*
 * Serializes objects to JSON with one shared Gson, which can be reused across threads.
 */
package com.util.app_utils.utils;

import com.google.gson.Gson;

public class Jsons {
    private static final Gson GSON = new Gson();

    private Jsons() {}

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }
}
