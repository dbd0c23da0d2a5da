package com.cocos.lib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Cocos engine's Java-to-JS bridge. There is no JS engine here: evalString prints
 * the script it is handed and keeps it, so that a caller playing the JS side (a test or the
 * example) can wait for the next one.
 */
public class CocosJavascriptJavaBridge {

    private static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

    public static void evalString(String script) {
        System.out.println("[JS] " + script);
        SCRIPTS.add(script);
    }

    /**
     * Returns the oldest script not yet taken, waiting up to timeoutMillis for one; null if none
     * came.
     */
    public static String waitForScript(long timeoutMillis) throws InterruptedException {
        return SCRIPTS.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
