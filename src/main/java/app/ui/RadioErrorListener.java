package app.ui;

import b.b.a.a.a;

import com.dallafen.masa2017.RadioPlayerActivity;

public class RadioErrorListener implements b.b.b.o.a {
    /**
     * The activity is not stored, and no UI reacts to the failure.
     */
    public RadioErrorListener(RadioPlayerActivity activity) {
    }

    @Override
    public void a(b.b.b.s error) {
        a.a(error, a.a("Volley error : "), "mylog");
    }
}
