/*
 * Receives the result of a PIN prompt: either a cancel or the entered PIN.
 */
package app.ui;

public interface PinDialogCallback {
    void onCancel();

    void onSubmit(String pin);
}
