/*
 * Volley listener whose handler only casts the response to a String; the constructor keeps
 * nothing.
 */
package app.ui;

import com.dallafen.masa2017.HomeActivity;
import com.android.volley.Response;

public class HomeCallback implements Response.Listener {

    public HomeCallback(HomeActivity activity) {
    }

    @Override
    public void onResponse(Object response) {
        String response1 = (String) response;
    }
}
