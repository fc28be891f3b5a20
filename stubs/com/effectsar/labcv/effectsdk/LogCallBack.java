// Stand-in for the effect SDK's log callback: gets each message of the renderer with its level.
package com.effectsar.labcv.effectsdk;

public interface LogCallBack {
    void callback(int level, String message);
}
