package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import app.database.PlayerServerDatabase;
import app.ui.models.Portal;
import app.network.VolleyRequests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.dallafen.masa2017.R;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalDialog2 extends Dialog  {
    public EditText usernameInput,passwordInput,hostInput;
    public Portal portal;
    public TextView portalNameText;
    public PortalSelectionListener callback;
    public CheckBox credentialCheckBox;
    public View credentialGroup;
    public Button connectButton;
    /**
     * Set at the end of onCreate from the first address DeviceIdUtil returns, and stored as the
     * portal's mac on connect.
     */
    public String deviceId;
    public Context context;
    /**
     * 0 turns on the check that refuses an address already saved; any other value skips that
     * check.
     */
    public int mode;

    public  PortalDialog2(Context context, Portal portal, PortalSelectionListener callback, boolean canceledOnTouchOutside, int mode) {
        super(context);

        this.portal = portal;
        this.callback = callback;
        this.context = context;
        this.mode=mode;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        SharedPreferences hideM3uPortalPref  = context.getSharedPreferences("hideM3uPortalPref", Context.MODE_PRIVATE);
        // The preference is keyed by the portal address. Only the value "yesm3uhide" selects the
        // hide layout; anything else, including no entry, gives the plain one.
        String isHideM3uPref = hideM3uPortalPref.getString(portal.url, "nom3uhide");

        if(isHideM3uPref.equals("yesm3uhide")){
            setContentView(R.layout.hide_player_server_dialog);
        }else{
            setContentView(R.layout.pure_player_server_dialog);
        }

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        portalNameText = (TextView) findViewById(R.id.portal_name);
        portalNameText.setText(portal.name);
        credentialCheckBox = (CheckBox)findViewById(R.id.use_credential);
        if(portal.useCredentials) {
            credentialCheckBox.setChecked(true);
        } else {
            credentialCheckBox.setChecked(false);
        }
        // Only the checked case is set here. When unchecked, the group keeps the visibility from
        // the layout until the box is toggled.
        credentialGroup = findViewById(R.id.credential_group);
        // The box shows the username and password group, as in PortalDialog.
        if(credentialCheckBox.isChecked()) {
            credentialGroup.setVisibility(View.VISIBLE);
        }
        credentialCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                credentialGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Toggling writes straight into the portal object, even before connect is pressed.
                portal.useCredentials = isChecked;
            }
        });
        usernameInput = (EditText)findViewById(R.id.portal_username);
        // portal.username and portal.password must not be null, since isEmpty is called on them.
        if(!portal.username.isEmpty()) {
            usernameInput.setText(portal.username);
        }
        usernameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordInput = (EditText)findViewById(R.id.portal_pass);
        if(!portal.password.isEmpty()) {
            passwordInput.setText(portal.password);
        }
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hostInput = (EditText)findViewById(R.id.portal_host);

        if(portal.url != null && !portal.url.isEmpty()) {
            hostInput.setText(portal.url);
            try {
                hostInput.requestFocus();
                int position = hostInput.getText().length();
                hostInput.setSelection(position);
            }catch (Exception e){ e.printStackTrace(); }
        }else {
            hostInput.setText("http://");
            try {
                hostInput.requestFocus();
                int position = hostInput.getText().length();
                hostInput.setSelection(position);
            }catch (Exception e){e.printStackTrace();}

        }
        connectButton = (Button)findViewById(R.id.button_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Emptiness is judged on the trimmed text, while the address check and the
                    // stored values below read the fields untrimmed.
                    String mUsername = usernameInput.getText().toString().trim();
                    boolean isUserNameEmpty = mUsername.isEmpty();
                    String mPassword = passwordInput.getText().toString().trim();
                    boolean isPasswordEmpty = mPassword.isEmpty();
                    String mHostUrl = hostInput.getText().toString().trim();
                    boolean isHostUrlEmpty = mHostUrl.isEmpty();
                    boolean isValidUrl = false;
                    if (!isUserNameEmpty && !isPasswordEmpty) {
                        if (isHostUrlEmpty) {
                            testConnection(PortalDialog2.this);
                            return;
                        }
                        if (mHostUrl.equals("http://")) {
                            testConnection(PortalDialog2.this);
                            return;
                        }
                        Log.d("TAG", "onClick: "+mode);
                        isValidUrl = isValidUrl(hostInput.getText().toString());
                        if (isValidUrl) {

                            if(mode==0 && isPortalExists(PortalDialog2.this, hostInput.getText().toString())){
                                Toast.makeText(PortalDialog2.this.context, "Portal Already Exists....", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            portal.mac = deviceId;
                            portal.url = hostInput.getText().toString();
                            portal.username = usernameInput.getText().toString();
                            portal.password = passwordInput.getText().toString();
                            // Set to true whatever the box shows, since this path needs both a
                            // username and a password.
                            portal.useCredentials = true;

                            if (callback != null) {
                                callback.onPortalSelected(portal);
                            }
                            dismiss();
                        }else{
                            hostInput.setError("Please enter valid url...");
                            hostInput.setHint("Enter Portal Address");
                            hostInput.requestFocus();
                            return;
                        }

                    } else {
                        // Only the first empty field gets an error; the password is flagged only
                        // once the username is filled.
                        if (isUserNameEmpty) {
                            usernameInput.setError("Username cannot be empty");
                            usernameInput.setHint("Enter username");
                            usernameInput.requestFocus();
                        } else if (isPasswordEmpty) {
                            passwordInput.setError("Password cannot be empty");
                            passwordInput.setHint("Enter Password");
                            passwordInput.requestFocus();
                        }
                    }
                }catch (Exception e){e.printStackTrace();}


            }
        });
        // Runs after the listeners are set but before any click can be handled, so deviceId is
        // ready when connect copies it.
        deviceId = DeviceIdUtil.getUniqueMacAddresses(getContext())[0];
    }


    /**
     * Sends an uncached GET to AppConstants.connectionTestUrl with a 10-second timeout, one retry and a backoff
     * multiplier of 1.0. The outcome goes to the connect listeners.
     */
    public static  void testConnection(final PortalDialog2 dialog){
        // Each call builds a new request queue from the dialog's context.
        RequestQueue requestQueue = VolleyRequests.newQueue(dialog.context);
        Request request = new StringRequest(Request.Method.GET, AppConstants.connectionTestUrl, new PortalConnectListener(dialog), new PortalConnectErrorListener(dialog));
        request.setRetryPolicy (new DefaultRetryPolicy(10000,1, 1.0f));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Reads all saved URLs from the shared PlayerServerDatabase instance. Any exception while
     * reading is printed and counts as not saved, so the duplicate check then lets the address
     * through.
     */
    public final boolean isInSavedPortals(String url){
       boolean isExists=false;
       try {
           Vector<String> serverUrls = PlayerServerDatabase.instance.getServerUrls();
           if (!serverUrls.isEmpty() && serverUrls.contains(url)) {
               isExists = true;
           }
       }catch (Exception e){
           e.printStackTrace();
       }
       return  isExists;
    }

    /**
     * check valid url
     */
    public final boolean isValidUrl(String url){
        // matches() needs the whole text to fit the pattern, not just part of it, so trailing
        // words or spaces fail.
        Pattern p = android.util.Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * Check server url if already exists
     */

    public static boolean isPortalExists(PortalDialog2 dialog,String url){
        // Static entry point used by the connect handler; it only forwards to the dialog's own
        // saved-portal check.
        return dialog.isInSavedPortals(url);
    }
}
