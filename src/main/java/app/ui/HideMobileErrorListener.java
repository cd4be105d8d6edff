/*
 * Logs Volley request failures under the "mylog" tag; the activity passed to the constructor is
 * not kept.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideCatActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HideMobileErrorListener
implements Response.ErrorListener
{
public HideMobileErrorListener(HideCatActivity paramHideMobileCatActivity) {}

public void onErrorResponse(VolleyError paramRequestError)
{
Log.e("mylog", "Volley error : " + paramRequestError);
}
}
