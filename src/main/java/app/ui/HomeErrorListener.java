/*
 * Prints the stack trace of a failed home-screen Volley request; the activity passed in is not
 * kept.
 */
package app.ui;

import com.dallafen.masa2017.HomeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HomeErrorListener implements Response.ErrorListener {

    public HomeErrorListener(HomeActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
