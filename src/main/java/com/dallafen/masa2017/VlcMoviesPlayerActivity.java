package com.dallafen.masa2017;

import android.app.Activity;

/**
 * Has no body; all behaviour is inherited from Activity unchanged.
 */
public class VlcMoviesPlayerActivity extends Activity {
}
