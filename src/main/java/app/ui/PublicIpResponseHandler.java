/*
 * Takes the public IP text from Volley and passes it on to the activity's geolocation request.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HomeActivity;
import com.android.volley.Response;

public class PublicIpResponseHandler implements Response.Listener {
    public final HomeActivity activity;

    public PublicIpResponseHandler(HomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String publicIp = (String)response;
        try {
            // The address is trimmed so surrounding whitespace or a newline does not end up in the
            // URL. Any exception is only logged.
            HomeActivity.fetchGeoLocation(activity, "http://ip-api.com/json/" + publicIp.trim());
        }
        catch (Exception e) {
            Log.d("Alex", "Exception in onPublicIpPostConcluded " +e.getLocalizedMessage());
        }
    }
}
