/*
 * Hosts the movie detail fragment in full-screen mode. onCreate hides the support action bar,
 * copies the "mIndex" and "catIndex" extras into a new argument bundle, and puts a
 * MoviesDetailFragment with those arguments into the channel detail container. A fragment created
 * again later can read the indexes from its arguments. The launching intent must carry extras, or
 * the lookups here fail before the fragment is created.
 */
package com.dallafen.masa2017;

import androidx.appcompat.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.MoviesDetailFragment;

public class MoviesSingleActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_single);
        Log.d("MoviesSingleActivity", "onCreate: movies single activity");
        //add fullscreen flag
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
            actionBar.hide();
        Bundle arguments = new Bundle();
        arguments.putInt("mIndex", getIntent().getExtras().getInt("mIndex"));
        arguments.putInt("catIndex", getIntent().getExtras().getInt("catIndex"));
        MoviesDetailFragment fragment = new MoviesDetailFragment();
        fragment.setArguments(arguments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, so the container holds this
        // detail fragment alone.
        fragmentTransaction.replace(R.id.channel_detail_container, fragment);
        fragmentTransaction.commit();
    }
}
