/*
 * Empty activity class, with behaviour coming only from android.app.Activity.
 */
package com.dallafen.masa2017;

import android.app.Activity;

public class VlcPlayerActivity extends Activity {
}
