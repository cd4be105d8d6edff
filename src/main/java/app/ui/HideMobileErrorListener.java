package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideMobileCatActivity;

public class HideMobileErrorListener
implements b.b.b.o.a
{
public HideMobileErrorListener(HideMobileCatActivity paramHideMobileCatActivity) {}

/**
 * Only logs the error under the "mylog" tag. The activity argument is not kept.
 */
public void a(b.b.b.s paramRequestError)
{
Log.e("mylog", "Volley error : " + paramRequestError);
}
}
