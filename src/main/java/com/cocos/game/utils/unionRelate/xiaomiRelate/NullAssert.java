package com.cocos.game.utils.unionRelate.xiaomiRelate;

/**
 * XiaomiHelper uses this in its state loops to require null entries.
 */
public abstract class NullAssert {

    /**
     * Lets only null pass; any other object fails with a ClassCastException.
     */
    public static void assertNull(Object o) {
        if (o != null) throw new ClassCastException();
    }
}
