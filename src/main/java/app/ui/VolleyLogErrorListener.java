package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideMobileCatActivity;

/**
 * Logs the error under tag "mylog". The constructor argument is not kept, so this never touches
 * the activity.
 */
public class VolleyLogErrorListener implements b.b.b.o.a {
    public VolleyLogErrorListener(HideMobileCatActivity hideMobileCatActivity) {
    }

    @Override
    public void a(b.b.b.s volleyError) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Volley error : ");
        stringBuilder.append(volleyError);
        Log.d("mylog", stringBuilder.toString());
    }
}
