/*
 * Declares an empty activity that adds nothing to android.app.Activity.
 */
package com.dallafen.masa2017;

import android.app.Activity;

public class VlcClassicTvActivity extends Activity {
}
