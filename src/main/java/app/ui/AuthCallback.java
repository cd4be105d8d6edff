package app.ui;

/**
 * Told when the background portal login of AuthRunnable has ended.
 */
public interface AuthCallback {
    void onComplete(boolean complete);
}
