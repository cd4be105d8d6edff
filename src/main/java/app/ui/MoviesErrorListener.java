package app.ui;

import b.b.a.a.a;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MoviesErrorListener implements Response.ErrorListener {
    /**
     * The activity is not stored, and no UI reacts to the failure.
     */
    public MoviesErrorListener(MoviesOneRunTimeActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        a.a(error, a.a("Volley error : "), "mylog");
    }
}
