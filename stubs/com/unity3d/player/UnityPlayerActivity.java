/*
 * Stand-in for Unity's player activity, which the game's engine provides: a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty: unlike Unity's activity, it starts no player.
 */
public class UnityPlayerActivity extends Activity {
}
