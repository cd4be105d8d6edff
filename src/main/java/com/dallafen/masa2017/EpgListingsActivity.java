/*
 * Shows the channel's logo, requests its EPG table once in onCreate and fills the list with day
 * headings and programme lines when the reply arrives. The rows vector is shared by the adapter
 * and EpgDateSorter, which rebuilds it in place. Volley delivers the reply on the main thread.
 * Request errors are only logged, so the list then stays empty.
 */
package com.dallafen.masa2017;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.DateStringComparator;
import app.ui.ProgramInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EPG listings of one player-API channel, opened by IjkClassicTvPlayerActivity with the stream id
 * ("chid"), the archive window in hours ("duration") and the logo ("logo"). The programmes of
 * get_simple_data_table that end inside the archive window or later are listed under their day,
 * the days in date order. Back returns to the player, which replays its channel.
 */
public class EpgListingsActivity extends AppCompatActivity {
    public ListView listingsView;
    public Vector<String> rows = new Vector<String>();
    public ArrayAdapter<String> rowAdapter;
    public String chid;
    public int duration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_listings);
        chid = getIntent().getStringExtra("chid");
        // With no "duration" extra the window is 0 hours, so only programmes that have not yet
        // ended are kept.
        duration = getIntent().getIntExtra("duration", 0);
        String logo = getIntent().getStringExtra("logo");
        ImageView logoView = (ImageView) findViewById(R.id.epg_logo);
        if (logo == null || logo.isEmpty()) {
            Picasso.with(this).load(R.drawable.placefinal2).into(logoView);
        } else {
            Picasso.with(this).load(logo).placeholder(R.drawable.placefinal2).into(logoView);
        }
        listingsView = (ListView) findViewById(R.id.epg_listings);
        rowAdapter = new ArrayAdapter<String>(this, R.layout.text_item1, rows);
        listingsView.setAdapter(rowAdapter);

        // The URL starts with AppConstants.expiryDateKey, then the player API path, and passes the
        // current account and the stream id as query parameters.
        String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername
                + "&password=" + AppConstants.currentPassword + "&action=get_simple_data_table&stream_id=" + chid;
        StringRequest request = new StringRequest(Request.Method.GET, url, new EpgDateSorter(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // Without this, Volley could answer from its cache, and reopening the screen would show
        // stale listings.
        request.setShouldCache(false);
        VolleyRequests.newQueue(this).add(request);
    }

    /**
     * Files each programme (times in the device's zone, see ProgramInfo) under its day
     * "dd MMMM yyyy", sorts the days with DateStringComparator and fills the rows: a day, then its
     * programmes "HH:mm - HH:mm  title".
     */
    public class EpgDateSorter implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                JSONArray listings = new JSONObject(response).getJSONArray("epg_listings");
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat day = new SimpleDateFormat("dd MMMM yyyy");
                // The L literal makes the product long, so large hour counts cannot overflow int.
                // For example, a duration of 2 puts the window start 7,200,000 ms before now.
                long windowStart = System.currentTimeMillis() - duration * 3600000L;
                HashMap<String, Vector<String>> programmesByDay = new HashMap<String, Vector<String>>();
                Vector<String> days = new Vector<String>();
                for (int i = 0; i < listings.length(); i++) {
                    ProgramInfo program = ProgramInfo.fromJson(listings.getJSONObject(i));
                    // The start and end strings must match "yyyy-MM-dd HH:mm:ss". A parse failure
                    // jumps to the catch for the whole reply, leaving the earlier rows shown.
                    if (time.parse(program.end).getTime() < windowStart) {
                        continue;
                    }
                    // The day comes from the start time only, so a programme that crosses midnight
                    // is filed under the day it starts.
                    String name = day.format(time.parse(program.start));
                    // days records each day once, in first-seen order. The map keeps each day's
                    // programmes in server order, because only the day names are sorted
                    // afterwards.
                    if (!programmesByDay.containsKey(name)) {
                        programmesByDay.put(name, new Vector<String>());
                        days.add(name);
                    }
                    // Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" are the HH:mm part. A shorter
                    // time string throws here and lands in the catch.
                    programmesByDay.get(name).add(program.start.substring(11, 16) + " - " + program.end.substring(11, 16) + "  " + program.title);
                }
                Collections.sort(days, new DateStringComparator(this));
                // rows is cleared only after the whole reply parsed, so a failing reply never
                // empties the list.
                rows.clear();
                for (String name : days) {
                    rows.add(name);
                    rows.addAll(programmesByDay.get(name));
                }
                // The adapter wraps rows directly, so this call is what makes the ListView redraw
                // the changed rows.
                rowAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(EpgListingsActivity.this, "No Data Available....", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
