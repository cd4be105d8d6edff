package com.dallafen.masa2017;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.MovieDramaDetailFragment;

/**
 * Hosts MovieDramaDetailFragment (a title with a series list) in channel_detail_container, as
 * MoviesSingleActivity hosts MoviesDetailFragment. The fragment reads AppState.selectedEntry.
 */
public class MoviesDramaDetailActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_single);
        HomeActivity.hideSystemUi(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.channel_detail_container, new MovieDramaDetailFragment()).commit();
    }
}
