/*
 * A PIN entry dialog. It reports the typed PIN or a cancel to its PinDialogCallback, and it closes
 * itself after either button is pressed.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dallafen.masa2017.R;

public class UnlockDialog extends Dialog {

    /**
     * The callback may be null. Each button checks for that first, so with no callback the dialog
     * just closes.
     */
    public PinDialogCallback callback;
    public EditText pinText;
    public Button okButton;
    public Button cancelButton;

    public UnlockDialog(Context context, PinDialogCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(1);
        setContentView(R.layout.unlock_dialog);
        this.pinText = (EditText) findViewById(R.id.pin_text);

        // On every focus change the soft keyboard is asked to show for the focused view. The
        // cursor is shown only while the PIN field has focus.
        pinText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view.findFocus(), 0);
                }
                pinText.setCursorVisible(hasFocus);
            }
        });
        Button button = (Button) findViewById(R.id.button_ok);
        this.okButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN is passed exactly as typed, with no trimming or checks; an empty field
                // gives "".
                String pin = pinText.getText().toString();
                PinDialogCallback pinDialogCallback = callback;
                if (pinDialogCallback != null) {
                    pinDialogCallback.onSubmit(pin);
                }
                // dismiss runs after the callback returns, unless the callback throws.
                dismiss();
            }
        });
        Button button2 = (Button) findViewById(R.id.button_cancel);
        this.cancelButton = button2;
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinDialogCallback pinDialogCallback = callback;
                if (pinDialogCallback != null) {
                    pinDialogCallback.onCancel();
                }
                // Cancel closes the dialog in the same way, after the callback is told.
                dismiss();
            }
        });
    }
}
