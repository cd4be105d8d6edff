package com.dallafen.masa2017;

import android.app.Activity;

/**
 * Empty subclass; nothing beyond the inherited PlayerActivity behaviour runs here.
 */
public class VlcNewMoviesPlayerActivity extends PlayerActivity {
}
