package com.cocos.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos engine's activity, which hosts the game's renderer and JS engine. The
 * engine is not rebuilt here: this is a plain Activity that AppActivity extends.
 */
public class CocosActivity extends Activity {
}
