/*
 * Holds a key string, a MyLog named Coder, and an enabled flag starting false.
 */
package com.zalletia;

public class Coder {

    private String key = "YOUR_16_BYTE_KEY";

    MyLog logger = new MyLog("Coder");
    private boolean enabled = false;

}
