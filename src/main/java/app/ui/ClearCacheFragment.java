/*
 * Provides a screen where entering a fixed code wipes locally stored data. It deletes the app's
 * cache directory, .apk files in the external download folder, and the top-level entries of the
 * app's files directory. The layout is chosen by device type. After deletion, a progress dialog
 * runs for three seconds before toasts confirm completion and advise a restart. Wrong or empty
 * input clears the field, shows an error and raises the keyboard. The cache and download stages
 * each have their own catch, so a failure in one does not stop the other.
 */
package app.ui;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

import java.io.File;

public class ClearCacheFragment extends Fragment {
    public EditText passwordField;
    public Button clearButton;
    public InputMethodManager inputMethodManager;
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * Deletes depth-first, removing each child before its parent, because File.delete only removes
     * empty directories. Returns false at the first child that fails and leaves the remaining
     * entries in place. A null or nonexistent path also gives false. For cache/a/b.txt, the order
     * is b.txt, then a, then cache.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Read from a boolean resource, so resource qualifiers decide it per device configuration.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        // TV mode is tested first, so a TV device whose resources also mark it as a tablet still
        // gets the TV layout.
        if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            view = inflater.inflate(R.layout.fragment_clear_cache_tv, container, false);
        } else if (isTablet) {
            view = inflater.inflate(R.layout.fragment_clear_cache, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_clear_cache_mobile, container, false);
        }


        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        passwordField =(EditText) view.findViewById(R.id.clearcache_et);
        clearButton=(Button) view.findViewById(R.id.clear_cache_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    String enteredPassword = passwordField.getText().toString();

                    // Whitespace counts as input here, so a field of spaces goes to the mismatch
                    // branch, not the empty one.
                    if(enteredPassword != null && !enteredPassword.isEmpty() && enteredPassword.length() != 0) {
                        if (enteredPassword == "0000" || enteredPassword.equals("0000")) {

                            Context context = ClearCacheFragment.this.getActivity();
                            try {
                                // Removes the cache directory itself as well as its contents; the
                                // boolean result is ignored.
                                deleteRecursive(context.getCacheDir());
                            } catch (Exception e) {
                            }

                            try {
                                // If the folder does not exist it is only created, and nothing is
                                // deleted on that call.
                                String fileDirectory = Environment.getExternalStorageDirectory() + "/download/";
                                File myNewFolder = new File(fileDirectory);
                                if (myNewFolder.exists() == false) {
                                    myNewFolder.mkdirs();
                                }
                                else {
                                    File[] files = myNewFolder.listFiles();

                                    if (files != null) {
                                        for (int i = 0; i < files.length; i++) {
                                            String name = files[i].getName();

                                            // The match is case-sensitive: "a.apk" is deleted but
                                            // "A.APK" is kept.
                                            if (name.endsWith(".apk")) {
                                                files[i].delete();
                                            }
                                        }
                                    }
                                }
                            }catch (Exception e){
                            }

                            // Deletes only direct children. A non-empty subdirectory stays,
                            // because File.delete fails on it and the result is not checked.
                            File mFile = new File(getActivity().getFilesDir().getAbsolutePath());
                            if (mFile.exists()) {   //first check if directory is exists or not
                                File[] listFile = mFile.listFiles();
                                if (listFile != null) {
                                    for (int i = 0; i < listFile.length; i++) {
                                        listFile[i].delete();
                                    }
                                }
                            }

                            // The dialog is only a timed pause. All deletion has already finished
                            // synchronously on the UI thread before it appears.
                            final ProgressDialog progressDialog = new ProgressDialog(ClearCacheFragment.this.getActivity());
                            progressDialog.setMessage("Refreshing. Please wait....");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCancelable(true);
                            progressDialog.show();

                            // A Handler created here binds to the main thread's looper, so the
                            // runnable runs on the UI thread after 3000 ms.
                            final Handler progressHandler = new Handler();
                            final Runnable progressRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing())
                                        if (progressDialog != null)
                                            progressDialog.dismiss();

                                    // The fragment may be detached during the three-second delay.
                                    // getActivity then returns null, and no toast is shown.
                                    Context hostActivity = getActivity();
                                    if (hostActivity == null)
                                        return;
                                    Toast.makeText(hostActivity, "All Data Refreshed", Toast.LENGTH_LONG).show();
                                    Toast.makeText(hostActivity, "Please Restart your box. Recommended", Toast.LENGTH_LONG).show();
                                }
                            };
                            progressHandler.postDelayed(progressRunnable, 3000);

                        } else {
                            // A mismatch empties the field, so the whole code must be typed again.
                            passwordField.setText("");
                            passwordField.requestFocus();
                            passwordField.setError("Please Enter the Correct Password");
                            inputMethodManager.showSoftInput(passwordField,InputMethodManager.SHOW_IMPLICIT);
                        }
                    }else{
                        passwordField.setText("");
                        passwordField.requestFocus();
                        passwordField.setError("Password cannot be empty!");
                        inputMethodManager.showSoftInput(passwordField,InputMethodManager.SHOW_IMPLICIT);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
