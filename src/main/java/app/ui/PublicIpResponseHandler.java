package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HomeActivity;

public class PublicIpResponseHandler implements b.b.b.o.b_2 {
    public final HomeActivity activity;

    public PublicIpResponseHandler(HomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void a(Object response) {
        String publicIp = (String)response;
        try {
            // The response is the bare address. Trimming strips surrounding whitespace before it
            // is appended to the lookup URL.
            HomeActivity.fetchGeoLocation(activity, "http://ip-api.com/json/" + publicIp.trim());
        }
        catch (Exception e) {
            Log.d("Alex", "Exception in onPublicIpPostConcluded " +e.getLocalizedMessage());
        }
    }
}
