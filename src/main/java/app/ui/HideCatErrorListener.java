package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideCatActivity;

public class HideCatErrorListener implements b.b.b.o.a {
    public HideCatErrorListener(HideCatActivity activity){}

    @Override
    public void a(b.b.b.s error) {
        // Errors are only logged. The activity gets no signal and nothing is retried here.
        Log.e("mylog", "Volley error : " + error);
    }
}
