/*
 * Keeps one Volley RequestQueue for the app in a static field, made lazily from the application
 * context, together with a single VolleyRequests instance. getInstance makes sure the queue exists
 * before returning the instance, which addToRequestQueue relies on. Both factory methods are
 * synchronized, so concurrent first calls make only one queue.
 */
package app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app.
 */
public class VolleyRequests {
    public static VolleyRequests instance;
    public static RequestQueue queue;

    public static synchronized RequestQueue newQueue(Context context) {
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    public static synchronized VolleyRequests getInstance(Context context) {
        newQueue(context);
        if (instance == null)
            instance = new VolleyRequests();
        return instance;
    }

    public void addToRequestQueue(Request<?> request) {
        // Uses the static queue, which is only set by newQueue or getInstance.
        queue.add(request);
    }
}
