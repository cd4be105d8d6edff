/*
 * Declares an activity with no members beyond those android.app.Activity provides.
 */
package com.dallafen.masa2017;

import android.app.Activity;

public class VlcTvGridPlayerActivity extends Activity {
}
