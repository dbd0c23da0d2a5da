package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's helper. There is no separate game thread here, so a task handed
 * to the game thread runs at once on the caller's thread.
 */
public class CocosHelper {

    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
