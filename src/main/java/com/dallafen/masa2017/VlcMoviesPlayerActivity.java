package com.dallafen.masa2017;

import android.app.Activity;

/**
 * Has no body; all behaviour is inherited from PlayerActivity unchanged.
 */
public class VlcMoviesPlayerActivity extends PlayerActivity {
}
