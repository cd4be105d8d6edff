/*
 * Dialog for adding or editing a portal in a ServerConfig. onCreate chooses a layout from a
 * per-URL preference, binds and pre-fills the views from config, wires the listeners, and reads
 * the device MAC. On connect, it checks that name and host are present and that the host is a
 * valid URL, and blocks duplicates when portalIndex is 0. It then writes the fields into config
 * and passes that same object to listener.onResult before dismissing.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.database.ServerDatabase;
import app.ui.models.ServerConfig;

import com.dallafen.masa2017.R;

import java.util.Vector;

/**
 * The config passed in is edited in place, so the caller sees the changes even without the
 * callback.
 */
public class PortalDialog extends Dialog {

    public Context context;
    public ProgramCallback listener;
    public EditText portalUser, portalPassword, portalName, portalHost;
    public CheckBox useCredential;
    public ServerConfig config;
    public View credentialGroup;
    public TextView portalNameIs;
    public Button connectButton;
    public String macAddress;
    /**
     * When 0, connect is rejected if the URL is already stored in ServerDatabase.
     */
    public int portalIndex;

    public PortalDialog(Context context, ServerConfig config, ProgramCallback listener, String macAddress, int portalIndex, boolean hide) {
        super(context);
        this.config = config;
        this.listener = listener;
        this.context = context;
        this.portalIndex = portalIndex;
    }

    /**
     * Returns false when no URLs are stored, and also when the lookup throws.
     */
    private boolean portalExists(String portalUrl) {

        try {
            Vector<String> urls = ServerDatabase.instance.getServerUrls();
            return !urls.isEmpty() && urls.contains(portalUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int layoutId;
        // The preference key is the portal URL. Only the exact value "yeshide" selects the hide
        // layout, and a missing key gives "nohide".
        String hideServer = context.getSharedPreferences("hidePortalPreferences", Context.MODE_PRIVATE)
                .getString(config.url, "nohide");

        layoutId = hideServer.equals("yeshide") ? R.layout.hide_server_dialog : R.layout.pure_server_dialog;

        // The layout must be set before bindViews, which looks up views in it. bindViews must run
        // before setUpListeners, which uses the bound fields.
        setContentView(layoutId);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        bindViews();
        setUpListeners();

        // Overwrites macAddress with the first entry, which later becomes config.mac. An
        // empty array throws here.
        macAddress = DeviceIdUtil.getUniqueMacAddresses(getContext())[0];
    }

    private void setUpListeners() {
        useCredential.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the credential fields' visibility and config.useCredentials in step with
                // the checkbox.
                credentialGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                config.useCredentials = isChecked;
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both fields are checked after trimming, but the untrimmed text is what gets
                    // saved.
                    if (!portalName.getText().toString().trim().isEmpty() && !portalHost.getText().toString().trim().isEmpty()) {
                        String portalname1 = portalName.getText().toString();
                        String portalUrl = portalHost.getText().toString();

                        Log.d("TAG", "onClick: " + portalIndex);
                        // Validate the portal URL before proceeding
                        if (isValidUrl(portalUrl)) {
                            // Check for a duplicate portal only when portalIndex is 0
                            if (portalIndex == 0 && portalExists(portalUrl)) {
                                Toast.makeText(context, "Portal Already Exists...", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Update config with valid data
                            config.name = portalname1;
                            config.url = portalUrl;
                            // This is the value set in onCreate from DeviceIdUtil, not the
                            // constructor argument.
                            config.mac = macAddress;
                            // Handle credentials if "use credential" is checked
                            if (useCredential.isChecked()) {
                                config.username = portalUser.getText().toString();
                                config.password = portalPassword.getText().toString();
                                config.useCredentials = true;
                            } else {
                                config.useCredentials = false;
                            }
                            // Callback listener for handling portal result
                            if (listener != null) {
                                // The listener receives the same config object that was edited
                                // above.
                                listener.onResult(config);
                            }
                            // The dialog closes only after a successful save. Validation errors
                            // keep it open.
                            dismiss();
                            return;  // Exit after dismissing
                        } else {
                            portalHost.setError("Please enter valid url...");
                            portalHost.setHint("Enter Portal Address");
                            portalHost.requestFocus();
                        }
                    } else {
                        // When both fields are empty, both get errors and focus ends on the host
                        // field, because its check runs last.
                        if (portalName.getText().toString().trim().isEmpty()) {
                            portalName.setError("Portal name cannot be empty");
                            portalName.setHint("Enter Portal Name");
                            portalName.requestFocus();
                        }
                        if (portalHost.getText().toString().trim().isEmpty()) {
                            portalHost.setError("Portal address cannot be empty");
                            portalHost.setHint("Enter Portal Address");
                            portalHost.requestFocus();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the views from config. It must run after setContentView, or findViewById returns null.
     */
    private void bindViews() {
        portalName = findViewById(R.id.portal_name);
        portalHost = findViewById(R.id.portal_host);
        portalNameIs = findViewById(R.id.portal_name_is);
        portalName.setText(config.name);
        portalNameIs.setText(config.name);
        if(config.url == null || config.url.isEmpty()) {
            portalHost.setText("http://");
            try {
                portalHost.requestFocus();
                portalHost.setSelection(portalHost.getText().length());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            portalHost.setText(config.url);
            try {
                portalHost.requestFocus();
                portalHost.setSelection(portalHost.getText().length());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        useCredential = findViewById(R.id.use_credential);
        if (config.useCredentials) {
            useCredential.setChecked(true);
        } else {
            useCredential.setChecked(false);
        }

        credentialGroup = findViewById(R.id.credential_group);
        // Only the visible case is set here. Otherwise the group keeps the visibility from the
        // layout until the checkbox changes.
        if (useCredential.isChecked()) {
            credentialGroup.setVisibility(View.VISIBLE);
        }

        portalUser = findViewById(R.id.portal_user);
        // config.username and config.password must not be null, because isEmpty would throw.
        if (!config.username.isEmpty()) {
            portalUser.setText(config.username);
        }
        portalUser.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        portalPassword = findViewById(R.id.portal_password);
        if (!config.password.isEmpty()) {
            portalPassword.setText(config.password);
        }
        // Masks the password and turns off suggestions.
        portalPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        connectButton = findViewById(R.id.button_connect);
    }

    private boolean isValidUrl(String url2) {
        return Patterns.WEB_URL.matcher(url2).matches();
    }

}
