/*
 * An activity subclass with an empty body, adding no behaviour.
 */
package com.dallafen.masa2017;

import android.app.Activity;

public class VlcTvPlayerActivity extends Activity {
}
