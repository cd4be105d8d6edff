package app.ui;

import com.dallafen.masa2017.HomeActivity;

/**
 * Errors are only printed, and the given activity is not kept.
 */
public class HomeErrorListener implements b.b.b.o.a {

    public HomeErrorListener(HomeActivity activity) {
    }

    @Override
    public void a(b.b.b.s error) {
        error.printStackTrace();
    }
}
