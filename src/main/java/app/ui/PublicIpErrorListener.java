/*
 * Volley error handler for the public IP request that starts the lookup again against a fixed IP
 * service.
 */
package app.ui;

import com.dallafen.masa2017.HomeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PublicIpErrorListener implements Response.ErrorListener {
    public final HomeActivity activity;

    public PublicIpErrorListener(HomeActivity activity){
        this.activity = activity;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        // Every failure starts a new lookup, and each further failure starts another.
        HomeActivity.startPublicIpLookup(activity, "https://api.ipify.org");
    }
}
