/*
 * Handles a Volley string response that carries image data for the movie detail screen. It parses
 * the "backdrops" array out of the JSON body and loads the first backdrop into the activity's
 * mainImg view with Picasso. An empty body, a body of "[]" or an HTML page is ignored, and any
 * parse or load error is printed and swallowed.
 */
package app.ui;

import android.widget.ImageView;

import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;
import com.dallafen.masa2017.R;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;
import com.squareup.picasso.Picasso;

public class BackdropResponseListener implements Response.Listener {
    public final MoviesVivaDramaDetailActivity activity;

    public BackdropResponseListener(MoviesVivaDramaDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String images = (String) response;
        try {
            if (!images.trim().equals("[]") && !images.isEmpty()) {
                // A body that opens with "<!DOCTYPE" is an HTML page rather than JSON, so it is
                // skipped before parsing.
                if (!images.startsWith("<!DOCTYPE")) {
                    JSONArray backdrops = new JSONObject(images).getJSONArray("backdrops");
                    if (backdrops != null && backdrops.length() > 0) {
                        // Only entry 0 is used, and the base URL and file_path are joined with no
                        // separator added: a base B and a path "/x.jpg" give B + "/x.jpg".
                        String imagesURL = AppConstants.tmdbImageBaseUrl + backdrops.getJSONObject(0).getString("file_path");
                        ImageView mainImg = this.activity.findViewById(R.id.mainImg);
                        Picasso.with(this.activity).load(imagesURL).into(mainImg, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
