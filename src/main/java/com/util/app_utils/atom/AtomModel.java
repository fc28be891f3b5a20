package com.util.app_utils.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and user parameters sent with requests.
 */
public class AtomModel {
    // Read and cleared by reflection under this name.
    private String oaid;
    String uid;
    String sid;
    private final Map<String, String> exParams = new HashMap<>();

    public String getOaid() {
        return oaid;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getExParams() {
        return exParams;
    }
}
