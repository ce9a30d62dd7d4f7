package com.prinetro.fire233.sdk;

import android.app.Activity;

/**
 * The plain Activity base of the game's screens.
 */
public class GameBaseActivity extends Activity {
}
