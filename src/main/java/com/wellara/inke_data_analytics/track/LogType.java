/*
 * Event types, each carrying the lowercase name that is sent for it, such as Action as "action".
 */
package com.wellara.inke_data_analytics.track;

public enum LogType {
    Action("action");

    private final String mName;

    LogType(String name) {
        mName = name;
    }

    /**
     * The name sent as md_etype.
     */
    public static String getName(LogType type) {
        return type.mName;
    }
}
