package com.xiaomi.ad.common.util;

/**
 * Stand-in for the Xiaomi ad SDK's logger: prints the line.
 */
public class MLog {

    public static void d(String tag, String message) {
        System.out.println(tag + " " + message);
    }
}
