/*
 * Runs an AuthRunnable built from the stored context and callback on its own thread, and lets the
 * caller stop it and wait for it to finish.
 */
package app.ui;

import android.content.Context;

public class BackgroundWorker {
    public AuthRunnable worker;
    public Thread thread;
    public Context context;
    public AuthCallback callback;

    public BackgroundWorker(Context context, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        worker = new AuthRunnable(context, callback);
        thread = new Thread(worker);
        thread.start();
    }

    /**
     * Requires start to have run first; it sets the stop flag, then blocks the caller until the
     * thread's run returns.
     */
    public void stop() {
        try {
            worker.stopped = true;
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
