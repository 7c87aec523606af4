/*
 * Sends messages to Android's verbose log under a fixed tag while enabled is true, keeping the
 * last one sent in lastMessage.
 */
package com.zalletia;

import android.util.Log;

public class MyLog {
    private String tag;
    public boolean enabled = true;
    String lastMessage = null;

    public MyLog(String tag) {
        this.tag = tag;
    }
    public void log(String text) {
        if(enabled) {
            this.lastMessage = text;
            Log.v(tag, text);
        }
    }
}
