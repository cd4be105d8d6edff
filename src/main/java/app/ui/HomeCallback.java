package app.ui;

import com.dallafen.masa2017.HomeActivity;

/**
 * Accepts a response and does nothing with it.
 */
public class HomeCallback implements b.b.b.o.b_2 {

    public HomeCallback(HomeActivity activity) {
    }

    @Override
    public void a(Object response) {
        // The cast still throws ClassCastException if the response is not a String.
        String response1 = (String) response;
    }
}
