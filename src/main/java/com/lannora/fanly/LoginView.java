/*
 * A fragment that signs a user in or registers them, by email and password or through the Facebook
 * SDK login button, and then moves the app on to a store screen. When onCreateView finds a stored
 * username, it skips the screen and opens MyStores. onViewCreated wires the buttons. onClick opens
 * a login or a registration dialog depending on logInMode, and setupLayout flips that mode. Email
 * login and Facebook login both end in setAuthenticationLogin, which fetches a User on a
 * background thread, stores its fields in shared preferences and then changes the screen. The
 * flags insidePopup, isForgotten and loginFailed carry state between the click handlers, the
 * dialog dismiss listener and the background tasks.
 */
package com.lannora.fanly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.lannora.generatedobjects.ErrorLog;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.User;
import com.lannora.helpers.Helper;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;

/**
 * Implementing View.OnClickListener lets the email, register, terms and both cross buttons share
 * the one switch in onClick, keyed by view id.
 */
public class LoginView extends BaseFragment implements android.view.View.OnClickListener {

	/**
	 * Found in the activity's view tree in onViewCreated; setupLayout switches its label between
	 * the log-in text and the sign-up text.
	 */
	private LoginButton loginButton;
    /**
     * okNetButton belongs to the no-internet popup, and logInBtn, forgotPassBtn and regEmailBtn to
     * the dialogs; each is looked up again whenever its popup or dialog is built.
     */
    private Button emailBtn, okNetButton, registerBtn, logInBtn, regEmailBtn, termsandcBtn, forgotPassBtn;
    /**
     * Holds the most recent no-internet popup; the register cross and a successful
     * setAuthenticationLogin dismiss it if it is set.
     */
    private PopupWindow pw;
    /**
     * Initialised when the fragment is constructed, so MainActivity.getAppContext() must already
     * return a context by then; the keys Username, Password, FirstName, FacebookId and others all
     * live in this one file.
     */
    private SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
    /**
     * Created in onCreateView and then used from click handlers and background tasks, so
     * onCreateView must run before any of them.
     */
    private SharedPreferences.Editor edit;
    /**
     * These fields point at views inside whichever dialog was built last; a new dialog rebinds
     * them.
     */
    private EditText emailEdt, passEdit, regFirstNameEdt, regLastNameEdt, regEmailEdt, regPasswordEdt;    
    /**
     * insidePopup is true while the login or registration dialog is open, so the email button does
     * not stack a second one; isForgotten turns the login dialog's main button into a
     * password-reset request.
     */
    private boolean insidePopup, isForgotten;
    /**
     * True shows the login dialog and false the registration dialog; onViewCreated seeds it from
     * the "SignUp" preference and setupLayout toggles it.
     */
    public boolean logInMode;
    /**
     * Set in setAuthenticationLogin's background catch block and read and cleared in its
     * onPostExecute; AsyncTask always finishes doInBackground before it calls onPostExecute, so
     * the flag is set before it is checked.
     */
    boolean loginFailed = false;
    private ImageButton crossBtn, regCrossBtn;
    /**
     * The login or registration dialog currently built; each tap of the email button replaces it
     * with a freshly inflated one.
     */
    private AlertDialog reglogDialog;
    private TextView tvLogingTitle, tvRegisterTitle;
    private LocalizableString local;
    /**
     * One progress dialog, built in onCreateView and shared by login, password reset and
     * registration; each path shows it and dismisses it again on every exit.
     */
    ProgressDialog progress;
    
    /**
     * elapsedRealtime in milliseconds of the last accepted tap. The email button also stamps it,
     * so if the dialog opens at 50,000 a login tap at 50,600 is ignored (600 < 1000) and one at
     * 51,200 goes through.
     */
    private long mLastClickTime = 0;
    
	/**
	 * Takes the SHA digest of each signing certificate of the given package, Base64-encodes it and
	 * prints one line per certificate; a missing package or algorithm only prints a stack trace.
	 */
	private void calculateHashKey(String packageName)
    {

        try {
            // GET_SIGNATURES is needed, otherwise info.signatures is not filled in for the loop
            // below.
            PackageInfo info = mainActivity.getPackageManager().getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds a trailing newline to the encoded digest, so each printed
                // line ends with a blank line.
                System.out.println("KeyHash: "+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// The package name is fixed here rather than read from the context, and the hash is
    	// printed each time the view is created.
    	calculateHashKey("com.lannora.fanly");

        local = new LocalizableString();
        
        isForgotten = false;
        // Built with the activity so it can be shown from the dialog handlers; the menu is then
        // disabled until one of the paths that leave this screen enables it again.
        progress = new ProgressDialog(mainActivity);
 		progress.setTitle("Loading");
 		progress.setMessage("Logging in...");
 		progress.setCanceledOnTouchOutside(false);
 		mainActivity.setMenuEnabled(false);

        // Every later preference write goes through this one editor, so it must exist before any
        // handler or task runs.
        edit = preferences.edit();
        
        Map<String,?> keys = preferences.getAll();

        // Prints every preference key, and the value of each non-null entry except the one stored
        // under "Password".
        for(Map.Entry<String,?> entry : keys.entrySet()){
            System.out.println("KEYY: " + entry.getKey());
            if (entry.getValue() != null && !"Password".equals(entry.getKey())) {
                System.out.println("VALUE OF KEY: " + entry.getValue());
            }
         }
        // Login and registration both store "Username", so a non-empty value means the user has
        // been here before and the login screen is skipped.
        if (!preferences.getString("Username", "").equals("")) {

            User currentUser = null;
            try {
                // sqlEscapeString wraps the first name in single quotes and doubles any quote
                // inside it, so a name like O'Neil gives FirstName='O''Neil' in the where clause.
                currentUser = new User().getObjectFromDb(mainActivity.getApplicationContext(), "FirstName=" + DatabaseUtils.sqlEscapeString(preferences.getString("FirstName", "")), null);

            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (java.lang.InstantiationException e1) {
                e1.printStackTrace();
            }

            String hexAndroidID = Settings.Secure.getString(this.getActivity()
                    .getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (progress!=null) {
            	progress.dismiss();
            }
            // The drawer is opened and the menu and action bar are restored before MyStores
            // replaces this fragment.
            mainActivity.mMenuDrawer.openMenu();
            mainActivity.setMenuEnabled(true);
            mainActivity.getSupportActionBar().show();
            mainActivity.setFragment(new MyStores());
        }
        
        // The layout is inflated and returned on every path, including right after setFragment has
        // already been called above.
        return inflater.inflate(R.layout.fragment_loginview, container, false);
    }
    
    /**
     * Returns true when there is no network, after showing a bottom popup a fifth of the screen
     * tall; callers return early on true. On a 1080x1920 display the popup is 1080x384 pixels.
     */
    private boolean showPopupNoInternet() {
        if(!Helper.isNetworkAvailable(mainActivity.getApplicationContext())) {
            System.out.println("No internetconnection available!!");

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The last argument makes the popup focusable, so it takes touches until it is
            // dismissed.
            pw = new PopupWindow(inflater.inflate(R.layout.networkpopup, null, false),dm.widthPixels, dm.heightPixels/5, true);

            pw.setAnimationStyle(R.style.PopupWindowAnimation);
            // Anchored to the activity's rootRelativeLayout at the bottom edge with no offset;
            // that view must be present in the activity layout.
            pw.showAtLocation((View) getActivity().findViewById(R.id.rootRelativeLayout), Gravity.BOTTOM, 0, 0);
            okNetButton = (Button) pw.getContentView().findViewById(R.id.btnNetOk);
            okNetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });
            return true;
        }
        System.out.println("We have contact!");
        return false;
    }
    
    @Override
    public void onClick(View v) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each case works only from the tapped view's id; the dialogs add their own listeners for
        // their main buttons.
        switch (v.getId()) {
            case R.id.btnEmail:
                // With no network the popup is shown and no dialog opens, so insidePopup and the
                // click time stay unchanged.
                if (showPopupNoInternet()) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                System.out.println("Login Button Pressed!");

                // While a dialog is open (insidePopup true) further taps on the email button do
                // nothing.
                if (!insidePopup) {
                    if (logInMode) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);

                        // Inflated without a parent, so every view of the dialog has to be found
                        // through dialogView and not through the activity.
                        final View dialogView = inflater.inflate(R.layout.diag_login, null);
                        dialogBuilder.setView(dialogView);

                        reglogDialog = dialogBuilder.create();

                        insidePopup = true;

                        tvLogingTitle = (TextView) dialogView.findViewById(R.id.tvLogin);
                        tvLogingTitle.setText(local.LocalizedString("Login"));

                        forgotPassBtn = (Button) dialogView.findViewById(R.id.btnForgotPass);
                        forgotPassBtn.setText(local.LocalizedString("PassForget"));

                        passEdit = (EditText) dialogView.findViewById(R.id.edtPW);
                        passEdit.setHint(local.LocalizedString("Password"));

                        emailEdt = (EditText) dialogView.findViewById(R.id.edtMail);
                        emailEdt.setHint(local.LocalizedString("Email"));

                        crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
                        crossBtn.setOnClickListener(this);

                        logInBtn = (Button) dialogView.findViewById(R.id.btnLoginEmail);
                        logInBtn.setText(local.LocalizedString("Login"));
                        // Runs the login, or the password reset when isForgotten is set, after the
                        // one-second tap guard below.
                        logInBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                        // Ignore taps within a second of the previous one
                                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                                            return;
                                        }
                                        mLastClickTime = SystemClock.elapsedRealtime();
                                        // The spinner is shown before validation, so each failing
                                        // branch below dismisses it again before showing its
                                        // notice.
                                        if (progress!=null) {
                                        	progress.show();
                            				
                            			}

                                        // Rebinds emailEdt to the dialog's field, since the field
                                        // is reassigned from the activity's view tree after the
                                        // dialog is built.
                                        emailEdt = (EditText) dialogView.findViewById(R.id.edtMail);
                                        emailEdt.setHint(local.LocalizedString("Email"));
                                        // For login the checks run in order: both fields filled,
                                        // then the email format, and only then the request.
                                        if (!isForgotten) {
                                            if (emailEdt.getText().toString().equals("") || passEdit.getText().toString().equals("")) {
                                                if (progress!=null) {
                		                        		progress.dismiss();
                		                        	}
                                                System.out.println("Fill in all fields!");

                                                // The click runs on the UI thread, so runOnUiThread
                                                // executes the Runnable at once rather than posting
                                                // it.
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                                                        customBuilder.setTitle(local.LocalizedString("Oops"))
                                                                .setMessage(local.LocalizedString("EmptyField"))
                                                                .setPositiveButton("Ok",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        });

                                                        // Every notice in this file is built the same way:
                                                        // the diag layout, gravity at the bottom, full width
                                                        // with wrapped height, and the dialog animation
                                                        // style.
                                                        Dialog dialog = customBuilder.create(R.layout.diag);
                                                        Window window = dialog.getWindow();
                                                        WindowManager.LayoutParams wlp = window.getAttributes();

                                                        wlp.gravity = Gravity.BOTTOM;
                                                        window.setAttributes(wlp);

                                                        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                                        // The animation is set on the window's attribute
                                                        // object after setAttributes, so it is written into
                                                        // the same object the window already holds.
                                                        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                                                        dialog.show();
                                                    }
                                                });

                                            }
                                            else if(!Helper.isEmailValid(emailEdt.getText().toString())) {
                                            	if (progress!=null) {
            		                        		progress.dismiss();
            		                        	}
                                                System.out.println("Please fill in a correct email address!");
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                                                        customBuilder.setTitle(local.LocalizedString("Oops"))
                                                                .setMessage(local.LocalizedString("eMailField"))
                                                                .setPositiveButton("Ok",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        });

                                                        Dialog dialog = customBuilder.create(R.layout.diag);
                                                        Window window = dialog.getWindow();
                                                        WindowManager.LayoutParams wlp = window.getAttributes();

                                                        wlp.gravity = Gravity.BOTTOM;
                                                        window.setAttributes(wlp);

                                                        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                                        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                                                        dialog.show();
                                                    }
                                                });
                                            }
                                            else {
                                                System.out.println("Set authentication!");
                                                String encPass = encode(Helper.encryptString(passEdit.getText().toString()));
                                                // The query string is appended to the User GET in
                                                // setAuthenticationLogin, which handles success,
                                                // failure and navigation from here on.
                                                setAuthenticationLogin(String.format("?email=%s&password=%s", encode(emailEdt.getText().toString()), encPass));
                                            }
                                        }
                                        else {
                                        	// Password reset needs only the email, so the password
                                        	// field, hidden by forgotPassBtn, is not checked.
                                        	if (emailEdt.getText().toString().equals("")) {
                        						System.out.println("Fill in email field!");
                        						
                        						if (progress!=null) {
                		                        		progress.dismiss();
                		                        }
                        						mainActivity.runOnUiThread(new Runnable() {
                        		                    public void run() {
                        		                    	CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                        		    							customBuilder.setTitle(local.LocalizedString("Oops"))
                        		    									.setMessage(local.LocalizedString("EmptyField"))
                        		    										.setPositiveButton("Ok", 
                        		    										new DialogInterface.OnClickListener() {
                        		    											public void onClick(DialogInterface dialog, int which) {
                        		    													dialog.dismiss();
                        		    													}
                        		    											});

                        		    							Dialog dialog = customBuilder.create(R.layout.diag);
                        		    							Window window = dialog.getWindow();
                        		    							WindowManager.LayoutParams wlp = window.getAttributes();

                        		    							wlp.gravity = Gravity.BOTTOM;
                        		    							window.setAttributes(wlp);

                        		    							dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        		    							dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                        		    							dialog.show();
                        		                    }
                        		                });
                        				
														// Leaves the handler at once after the notice; the
														// other branches reach the end of the handler
														// anyway.
														return;
													}
                                        	else if(!Helper.isEmailValid(emailEdt.getText().toString())) {	
                        						if (progress!=null) {
                		                        		progress.dismiss();
                		                        	}
                        						System.out.println("Please fill in a correct email address!");
                        						mainActivity.runOnUiThread(new Runnable() {
                        		                    public void run() {
                        		                    	CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                        		    							customBuilder.setTitle(local.LocalizedString("Oops"))
                        		    									.setMessage(local.LocalizedString("eMailField"))
                        		    										.setPositiveButton("Ok", 
                        		    										new DialogInterface.OnClickListener() {
                        		    											public void onClick(DialogInterface dialog, int which) {
                        		    													dialog.dismiss();
                        		    													}
                        		    											});

                        		    							Dialog dialog = customBuilder.create(R.layout.diag);
                        		    							Window window = dialog.getWindow();
                        		    							WindowManager.LayoutParams wlp = window.getAttributes();

                        		    							wlp.gravity = Gravity.BOTTOM;
                        		    							window.setAttributes(wlp);

                        		    							dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        		    							dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                        		    							dialog.show();
                        		                    }
                        		                });
                        						
											}
                        					else {
                        						
                        	      			  // Runs on the thread pool so it does not queue
                        	      			  // behind other serial AsyncTasks; any exception is
                        	      			  // dropped, so the "password sent" notice appears
                        	      			  // whether the request succeeded or not.
                        	      			  new AsyncTask<Void, Void, Void>() {
                        	 		                @Override
                        	 		                protected Void doInBackground(Void... params) {
                        	 		                    RestHelper Rest = new RestHelper(MainActivity.getAppContext());
                        	 		                    try {
                        	 		                    	// The email is URL-encoded into the resetmail
                        	 		                    	// parameter of the same User endpoint that login
                        	 		                    	// uses.
                        	 		                    	User u = Rest.get(User.class, String.format("?resetmail=%s", encode(emailEdt.getText().toString())));
                        	 		                    }
                        	 		                    catch (Exception e) {}
                        	 		                    return null;
                        	 		                }

                        	 		                @Override
                        	 		                protected void onPostExecute(Void v) {

                        	 		                	if (progress!=null) {
                                                		progress.dismiss();
                                                	}
                        	 		                	
                        	 		                	mainActivity.runOnUiThread(new Runnable() {
                        									  public void run(){
                        											CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                        											customBuilder.setTitle(local.LocalizedString("PasswordSendDialogTitle"))
                        											.setMessage(String.format(local.LocalizedString("PasswordSendDialogDescAndroid"), emailEdt.getText().toString()))
                        											.setPositiveButton("Ok", 
                        													new DialogInterface.OnClickListener() {
                        														public void onClick(DialogInterface dialog,
                        																int which) {
                        															dialog.dismiss();
                        														}
                        													});

                        											Dialog dialog = customBuilder.create(R.layout.diag);
                        											Window window = dialog.getWindow();
                        											WindowManager.LayoutParams wlp = window.getAttributes();

                        											wlp.gravity = Gravity.BOTTOM;
                        											window.setAttributes(wlp);

                        											dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        											dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;                 
                        											dialog.show();
                        										}
                        									});
                        									
                        	 		                }
                        	 		            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        					}
                                        	
                                            
                                        }
                                    }

                        });

                            // Hides the password field and relabels the dialog; the dismiss
                            // listener clears isForgotten, and the next dialog is inflated fresh
                            // with its password field visible.
                            forgotPassBtn.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    passEdit.setVisibility(View.GONE);
                                    tvLogingTitle.setText(local.LocalizedString("ResetPasswordLbl"));
                                    logInBtn.setText(local.LocalizedString("ResetPasswordBtn"));

                                    isForgotten = true;

                                }
                            });

                            // Looks up edtMail in the activity's view tree; the login handler
                            // looks the field up again through dialogView before it reads it.
                            emailEdt = (EditText) getActivity().findViewById(R.id.edtMail);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        }
                        else {
                            // Registration dialog, built when logInMode is false; it shares
                            // reglogDialog and insidePopup with the login dialog.
                            LayoutInflater inflaterReg = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);

                            final View dialogView = inflaterReg.inflate(R.layout.diag_register, null);
                            dialogBuilder.setView(dialogView);

                            reglogDialog = dialogBuilder.create();

                            insidePopup = true;

                            tvRegisterTitle = (TextView) dialogView.findViewById(R.id.tvRegister);
                            tvRegisterTitle.setText(local.LocalizedString("Register"));

                            regCrossBtn = (ImageButton) dialogView.findViewById(R.id.registerImgBtnCross);
                            regCrossBtn.setOnClickListener(this);

                            regFirstNameEdt = (EditText) dialogView.findViewById(R.id.edtRegisterFirstName);
                            regFirstNameEdt.setHint(local.LocalizedString("FirstName"));

                            regLastNameEdt = (EditText) dialogView.findViewById(R.id.edtRegisterLastName);
                            regLastNameEdt.setHint(local.LocalizedString("LastName"));

                            regEmailEdt = (EditText) dialogView.findViewById(R.id.edtRegisterEmail);
                            regEmailEdt.setHint(local.LocalizedString("Email"));

                            regPasswordEdt = (EditText) dialogView.findViewById(R.id.edtRegisterPassword);
                            regPasswordEdt.setHint(local.LocalizedString("Password"));

                            regEmailBtn = (Button) dialogView.findViewById(R.id.btnRegisterEmail);
                            regEmailBtn.setText(local.LocalizedString("Register"));

                            // Validation order is all four fields filled, then a valid email; the
                            // spinner is shown only once both pass, so the failing branches have
                            // nothing to dismiss.
                            regEmailBtn.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    System.out.println("Registering AND INTERNET AVAILABLE");

                                    if (regFirstNameEdt.getText().toString().equals("") || regLastNameEdt.getText().toString().equals("") || regEmailEdt.getText().toString().equals("") || regPasswordEdt.getText().toString().equals("")) {
                                        System.out.println("Fill in all fields!");
                                        mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                                                customBuilder.setTitle(local.LocalizedString("Oops"))
                                                        .setMessage(local.LocalizedString("EmptyField"))
                                                        .setPositiveButton("Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });

                                                Dialog dialog = customBuilder.create(R.layout.diag);
                                                Window window = dialog.getWindow();
                                                WindowManager.LayoutParams wlp = window.getAttributes();

                                                wlp.gravity = Gravity.BOTTOM;
                                                window.setAttributes(wlp);

                                                dialog.getWindow().setLayout(
                                                        LayoutParams.MATCH_PARENT,
                                                        LayoutParams.WRAP_CONTENT);
                                                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                                                dialog.show();
                                            }
                                        });
                                    }
                                    else if(!Helper.isEmailValid(regEmailEdt.getText().toString())) {
                                        System.out.println("Please fill in a correct email address!");
                                        mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
                                                customBuilder.setTitle(local.LocalizedString("Oops"))
                                                        .setMessage(local.LocalizedString("eMailField"))
                                                        .setPositiveButton("Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });

                                                Dialog dialog = customBuilder.create(R.layout.diag);
                                                Window window = dialog.getWindow();
                                                WindowManager.LayoutParams wlp = window.getAttributes();

                                                wlp.gravity = Gravity.BOTTOM;
                                                window.setAttributes(wlp);

                                                dialog.getWindow().setLayout(
                                                        LayoutParams.MATCH_PARENT,
                                                        LayoutParams.WRAP_CONTENT);
                                                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                                                dialog.show();
                                            }
                                        });
                                    }
                                    else {

                                        if (progress!=null) {
                    						progress.show();
                            			}
                                        
                                        // Built on the UI thread from the field values and
                                        // captured as final, so the background task posts a fixed
                                        // snapshot of the form.
                                        final User newUser = new User();

                                        newUser.FirstName = regFirstNameEdt.getText().toString();
                                        newUser.LastName = regLastNameEdt.getText().toString();
                                        newUser.EmailAddress = regEmailEdt.getText().toString();
                                        // The password is encrypted before it is uploaded, like
                                        // the login path, which sends the same encrypted form.
                                        newUser.Password = Helper.encryptString(regPasswordEdt.getText().toString());
                                        newUser.IsFacebook = false;

                                        // Started with execute(), which uses AsyncTask's serial
                                        // executor, unlike the thread-pool executor of login and
                                        // reset.
                                        new AsyncTask<Void, Void, Void>() {
                                            User regUser = null;

                                            @Override
                                            protected Void doInBackground(Void... params) {

                                                RestHelper Rest = new RestHelper(MainActivity.getAppContext());

                                                // Post new user
                                                try {
                                                    // A failed post throws, so regUser stays null and
                                                    // onPostExecute skips the success steps.
                                                    regUser = Rest.post(User.class, newUser, "");
                                                }
                                                catch (Exception e) {
                                                    // On failure the keyboard is hidden if it is
                                                    // showing, and then the server's error body is read
                                                    // for the email-in-use notice.
                                                    try {
                                                    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        // Only dismiss keyboard if shown!
                                                    	if ( imm.isAcceptingText() ) {
                                                            // Keyboard is visible!
                                                    		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                                                        }
                                                       
                                                    	// A network error leaves no response: nothing is shown then,
                                                    	// and onPostExecute closes the progress.
                                                    	String resp = Rest.responseText("{}");

                                                        // Any body without an ExceptionMessage key makes
                                                        // getString throw JSONException, which is only
                                                        // printed, so no notice appears in that case either.
                                                        JSONObject myInfo = new JSONObject(resp);
                                                        String message = myInfo.getString("ExceptionMessage");
                                                        
                                                        // doInBackground runs on a worker thread, so the
                                                        // notice has to be posted to the UI thread.
                                                        mainActivity.runOnUiThread(new Runnable() {
															  public void run() {
																CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
				                                                customBuilder.setTitle(local.LocalizedString("EmailUsed"))
				                                                        .setMessage(local.LocalizedString("EmailUsed"))
				                                                        .setPositiveButton("Ok",
				                                                                new DialogInterface.OnClickListener() {
				                                                                    public void onClick(DialogInterface dialog,
				                                                                                        int which) {
				                                                                        dialog.dismiss();
				                                                                    }
				                                                                });
				
				                                                Dialog dialog = customBuilder.create(R.layout.diag);
				                                                Window window = dialog.getWindow();
				                                                WindowManager.LayoutParams wlp = window.getAttributes();
				
				                                                wlp.gravity = Gravity.BOTTOM;
				                                                window.setAttributes(wlp);
				
				                                                dialog.getWindow().setLayout(
				                                                        LayoutParams.MATCH_PARENT,
				                                                        LayoutParams.WRAP_CONTENT);
				                                                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
				
				                                                dialog.show();
															  }
                                                        });

                                                    } catch (IOException e1) {
                                                        e1.printStackTrace();
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void v) {
                                                // The spinner closes whether the registration
                                                // succeeded or failed.
                                                if (progress!=null) {
                                                    progress.dismiss();
                                                }
                                                if (regUser!= null) {

                                                    // The same keys that login stores, so onCreateView
                                                    // skips the login screen on the next start; Password
                                                    // holds the server's copy of the encrypted value.
                                                    edit.putString("FirstName", regUser.FirstName);
                                                    edit.putString("LastName", regUser.LastName);
                                                    edit.putString("Username", regUser.EmailAddress);
                                                    edit.putString("Password", regUser.Password);
                                                    edit.commit();
                                                    
                                                    // Saved to the local database, where onCreateView
                                                    // later looks the user up by FirstName.
                                                    regUser.Save(mainActivity.getApplicationContext());

                                                    String hexAndroidID = Settings.Secure.getString(
                                                            getActivity()
                                                                    .getApplicationContext()
                                                                    .getContentResolver(),
                                                            Settings.Secure.ANDROID_ID);

                                                    // Register the device on notificare with user
                                                    Notificare.shared().registerDevice(hexAndroidID, "" + regUser.Id, regUser.FirstName, new NotificareCallback<String>() {
                                                        @Override
                                                        public void onSuccess(String result) {
                                                            System.out.println("Successfully registered device!!");
                                                        }

                                                        @Override
                                                        public void onError(NotificareError error) {
                                                            System.out.println("Error when registering device!!");
                                                        }
                                                    });

                                                    new DataUpdater().doUpdate(mainActivity);
                                                    // The drawer header shows the first name in bold and
                                                    // the last name plain; without a stored FacebookId
                                                    // the profile image is cleared.
                                                    mainActivity.runOnUiThread(new Runnable(){
													  public void run(){
														View v = mainActivity.mMenuDrawer.getMenuView();
					                    		        TextView tvName = (TextView) v.findViewById(R.id.tvAccountName);
					                    		        tvName.setText(Html.fromHtml("<b>" + regUser.FirstName + "</b> " + regUser.LastName));
					                    		        if (preferences.getString("FacebookId", "").equals("")) {
					                						((ImageView) v.findViewById(R.id.userImage)).setImageBitmap(null);
					                					}
													  }
                                                    });
                                                    if (progress!=null) {
                                						progress.dismiss();
                                        			}
                                                    if (reglogDialog!= null) {
                                                    	reglogDialog.dismiss();
                                        			}
                                                    mainActivity.setMenuEnabled(true);
                                                    mainActivity.mMenuDrawer.openMenu();
                                                    // A new registration lands on StoresNearby, while
                                                    // the login paths land on MyStores.
                                                    mainActivity.setFragment(new StoresNearby());
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            });

                            emailEdt = (EditText) getActivity().findViewById(R.id.edtMail);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        }

                        // Closed any way (the cross, Back, a touch outside), the next tap opens a new one.
                        reglogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                insidePopup = false;
                                isForgotten = false;
                            }
                        });
                        // Shown only after the dismiss listener is set, so every close path resets
                        // the flags.
                        reglogDialog.show();
                    }

                break;
            // Shows the action bar, stops drawer gestures and hides the drawer indicator before
            // the terms screen is pushed with its menu disabled.
            case R.id.btnTermsLogin: {
                mainActivity.getSupportActionBar().show();

                mainActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
                mainActivity.mMenuDrawer.setDrawerIndicatorEnabled(false);


                TermsAndC newTerms = new TermsAndC();
                newTerms.disableMenu = true;
                mainActivity.pushFragment(newTerms);
            }
            break;
            case R.id.btnRegister:

                // The network check comes first, so while offline the mode does not flip and no
                // open dialog is closed.
                if (showPopupNoInternet()) {
                    return;
                }
                System.out.println("Register Button Pressed!");
                // setupLayout relabels the buttons for the other mode and flips logInMode, so the
                // next email tap opens the other dialog.
                setupLayout();

                if (insidePopup) {
                    insidePopup = false;
                    reglogDialog.dismiss();
                }

                break;
            // Closes the login dialog; dismissing also runs the dismiss listener, which clears the
            // same flags again.
            case R.id.redcross: {
                if (insidePopup) {
                    insidePopup = false;
                    reglogDialog.dismiss();
                }
                isForgotten = false;
            }
            break;
            case R.id.registerImgBtnCross: {

                // With no network this cross shows the popup and leaves the registration dialog
                // open.
                if (showPopupNoInternet()) {
                    return;
                }

                if (insidePopup) {
                    insidePopup = false;
                    // The no-internet popup may still be showing over the dialog, so it is closed
                    // too.
                    if (pw != null) {
                        pw.dismiss();
                    }
                    reglogDialog.dismiss();
                }

                isForgotten = false;
            }
            break;
        }
    }
    
    /**
     * Steps run in order: the network popup, the analytics screen view, the mode taken from
     * preferences, the action bar, and then each button's font, label and listener.
     */
    @SuppressLint("NewApi")
    @Override 
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPopupNoInternet();

        //Google analytics: send screen name
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        // The screen name is sent as written, with no localization.
        t.setScreenName("Login scherm");
        t.send(new HitBuilders.ScreenViewBuilder().build());		

        logInMode = true;
        // "SignUp" defaults to true, so with no stored value the screen starts in sign-up mode;
        // the branches below amount to logInMode = !prefSignUp.
        boolean prefSignUp = preferences.getBoolean("SignUp", true);
        
        if (prefSignUp) {
        	logInMode = false;			
		}
        else {
        	logInMode = true;
		}
        
        // The action bar stays hidden unless a Facebook id is already stored.
        if (preferences.getString("FacebookId", "").equals("")) {
        	mainActivity.getSupportActionBar().hide();
		}
        
        insidePopup = false;

        Typeface font = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/Lato-Bold.ttf");

        loginButton = (LoginButton)getActivity().findViewById(R.id.login_button);
        loginButton.setTypeface(Typeface.SERIF, Typeface.BOLD);
        // This call replaces the serif bold face set just above with the Lato font from the
        // assets.
        loginButton.setTypeface(font);
        // Passing 0 for all four sides removes the SDK button's built-in icon.
        loginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);       
        
        if (logInMode) {
			loginButton.setText(local.LocalizedString("LoginFacebook"));
		}
        else {
        	loginButton.setText(local.LocalizedString("SignUpFacebook"));
		}        

        List<String> permissions = new ArrayList<String>();
        permissions.add("email");
        permissions.add("public_profile");
        permissions.add("user_friends");

        // Asks Facebook for email, public profile and friends read access when the button logs in.
        loginButton.setReadPermissions(permissions);

        // The Facebook SDK calls this when it fetches the user's info. It does nothing when
        // offline, when the user is null, or when a FacebookId is already stored, so the flow runs
        // once per stored id.
        loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
            	
            	System.out.println("Entered setUserInfoChangedCallback");
            	
            	if(!Helper.isNetworkAvailable(MainActivity.getAppContext())){
            		System.out.println("No internetconnection available!!");
            		return;
            	}
                // Check if the user is logged in
                if(user != null && preferences.getString("FacebookId", "").equals("")) {

                	System.out.println("User is not null and facebook id is available");
                	
                    // The id and name are stored first because the picture task and the name label
                    // below read them back from preferences.
                    edit.putString("FacebookId", user.getId());
                    edit.putString("DisplayName", user.getName());
                    edit.commit();
                    
                    // Get a reference to the menu
                    View v = mainActivity.mMenuDrawer.getMenuView();
                
                    // Load the profile picture from the Graph API and store it in the preferences.
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                        	
                        	Bitmap bm = null;
                        	if (!preferences.getString("FacebookId", "").equals("")) {
                        		
                        		try {
                                    URL profile_url = new URL(System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + preferences.getString("FacebookId", "") + "/picture?height=600&width=600&type=large");
                                    URLConnection connection = profile_url.openConnection();
                                    connection.connect();
                                    InputStream is = connection.getInputStream();
                                    BufferedInputStream bis = new BufferedInputStream(is);
                                    
                                    // decodeStream returns null for data it cannot decode, and
                                    // onPostExecute then sets a null image and stores nothing.
                                    bm = BitmapFactory.decodeStream(bis);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
							}
                        	
                            return bm;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                        	
                        	// The id is checked again because it may have been cleared while the
                        	// picture downloaded; the bitmap is stored as Base64 of a quality-100
                        	// JPEG under "FacebookImage".
                        	if (!preferences.getString("FacebookId", "").equals("")) {
	                            ImageView pimage = (ImageView ) v.findViewById(R.id.userImage);
	
	                            // Show the image and store it in SharedPreferences
	                            pimage.setImageBitmap(bitmap);
	                            if (bitmap != null) {
	                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	                                String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	                            
	                                edit.putString("FacebookImage", encodedImage);
	                                edit.commit();
	                            }
							}
                        	else {
                        		// Reached only if FacebookId was cleared during the download; a
                        		// default background then replaces the picture.
                        		System.out.println("SET ANOTHER IMAGE!");
                        		((ImageView) v.findViewById(R.id.userImage)).setBackgroundResource(R.drawable.defaultfb);

							}
                        }
                    }.execute();

                    // The name shows at once, while the picture arrives later from the task.
                    if (!preferences.getString("FacebookId", "").equals("")) {
                    	TextView tvName = (TextView) v.findViewById(R.id.tvAccountName);
				        tvName.setText(preferences.getString("DisplayName", ""));
                    }
                    
                    String mail = "";
                    if (user.getProperty("email") == null) {
                    	mail = user.getId() + "@facebook.com";
					}
                    else if ("null".equals(user.getProperty("email"))) {
                    	mail = user.getId() + "@facebook.com";
					}
                    else {
                    	mail = user.getProperty("email") + "";
					}
                    
                    // Built without encoding and only printed; the request below encodes each
                    // value instead.
                    String test = String.format("?email=%s&firstname=%s&lastname=%s&gender=%s&isfacebookuser=true", 
            				mail,
                            user.getFirstName(),
                            user.getLastName(),
                            user.getProperty("gender"));
                    
                    System.out.println("Auth test string: " + test);

                    // encode turns a null value into the text "null", so a user without a gender
                    // sends gender=null.
                    setAuthenticationLogin(String.format("?email=%s&firstname=%s&lastname=%s&gender=%s&isfacebookuser=true", 
                    		encode(mail),
                            encode(user.getFirstName()),
                            encode(user.getLastName()),
                            encode(user.getProperty("gender"))));

                    // Navigation happens right away, without waiting for setAuthenticationLogin to
                    // finish in the background.
                    if (progress!=null) {
                    	progress.dismiss();
					}
                    mainActivity.setMenuEnabled(true);
                    mainActivity.mMenuDrawer.openMenu();
                    mainActivity.setFragment(new MyStores());
                }
            }
        });

        emailBtn = (Button)getActivity().findViewById(R.id.btnEmail);
        emailBtn.setTypeface(font);
        emailBtn.setOnClickListener(this);

        // The email button's label follows the mode, in the same way as the Facebook button's
        // label above.
        if (logInMode) {
        	emailBtn.setText(local.LocalizedString("LoginEmail"));
		}
        else {
        	emailBtn.setText(local.LocalizedString("SignUpEmail"));
		}
        
        registerBtn = (Button)getActivity().findViewById(R.id.btnRegister);
        registerBtn.setTypeface(font);
        // Starts with the "NoAccount" label; setupLayout switches it to "CheckAccount" and back on
        // each toggle.
        registerBtn.setText(local.LocalizedString("NoAccount"));
        registerBtn.setOnClickListener(this);

        termsandcBtn = (Button)getActivity().findViewById(R.id.btnTermsLogin);
        termsandcBtn.setOnClickListener(this);

        termsandcBtn.setText(local.LocalizedString("TermsAndC"));
        
        
    }

    /**
     * Labels are set for the opposite mode before the flag flips: with logInMode true the sign-up
     * texts are applied and logInMode becomes false.
     */
    public void setupLayout() {
        if (logInMode) {

        	loginButton.setText(local.LocalizedString("SignUpFacebook"));
        	emailBtn.setText(local.LocalizedString("SignUpEmail"));
        	registerBtn.setText(local.LocalizedString("CheckAccount"));
        }
        else {

        	loginButton.setText(local.LocalizedString("LoginFacebook"));
    		emailBtn.setText(local.LocalizedString("LoginEmail"));
    		registerBtn.setText(local.LocalizedString("NoAccount"));
        }

        logInMode = !logInMode;
    }
    
    // Encodes a value for a query string, so characters like '+' survive.
    private static String encode(Object value) {
        try {
            // String.valueOf turns null into "null" before encoding; UTF-8 must be supported on
            // every Java platform, so the unencoded fallback below is a formality.
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(value);
        }
    }

    /**
     * GETs a User with userInfo as the query. On a hit it stores the profile, updates the drawer
     * header and starts DataUpdater; on an exception it shows the server's message, and
     * onPostExecute changes the screen only when nothing failed.
     */
    @SuppressLint("NewApi")
	private void setAuthenticationLogin(final String userInfo) {
    	
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                RestHelper Rest = new RestHelper(MainActivity.getAppContext());
                try {
                	
                	// Takes the activity reference once, so every later step of this task uses the
                	// same activity.
                	final MainActivity tempMain = mainActivity;
                	final User currentUser = Rest.get(User.class, userInfo);
                	
                	
                    if (currentUser!= null) {
		                    					
						// Each putString is committed on its own, so five synchronous writes run
						// on this worker thread.
						edit.putString("FirstName", currentUser.FirstName).commit();
		                edit.putString("LastName", currentUser.LastName).commit();
		                edit.putString("Username", currentUser.EmailAddress).commit();
		                edit.putString("Password", currentUser.Password).commit();
		                edit.putString("Gender", currentUser.Gender).commit();
                		
                		
                		// The drawer header is a view and must be changed on the UI thread, so the
                		// update is posted there.
                		tempMain.runOnUiThread(new Runnable(){
  												  public void run(){
  													View v = tempMain.mMenuDrawer.getMenuView();
  					                    		    TextView tvName = (TextView) v.findViewById(R.id.tvAccountName);
  					                    		    tvName.setText(Html.fromHtml("<b>" + currentUser.FirstName + " </b>" + currentUser.LastName));
  					                    		    if (preferences.getString("FacebookId", "").equals("")) {
  					                						((ImageView) v.findViewById(R.id.userImage)).setImageBitmap(null);
  					                				}
  												  }
                        });
                		
                		
                		
                		new DataUpdater().doUpdate(tempMain);
                	}
                	else {
                    	// Built off the UI thread, this dialog throws on show(): the catch below tells the
                    	// user, with the server's message when there is one.
                    	AlertDialog.Builder builder = new AlertDialog.Builder(tempMain);
						builder.setTitle(local.LocalizedString("Oops"));
						builder.setPositiveButton(android.R.string.ok, null);
						builder.setOnDismissListener(new DialogInterface.OnDismissListener(){

							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});
						builder.show();
                    }
                    

                }
                catch (Exception e) {
                	
                	// Tells onPostExecute to skip closing the dialogs and the navigation, so the
                	// user stays in the dialog to retry.
                	loginFailed = true;

					try {
						// No response (a network error), or one that is not the server's message, gives
						// the notice without a message.
						String resp = Rest.responseText(null);

                        // nextValue can return an object, array, string or number, but only an
                        // object gives a message; optString returns "" when the key is absent. A
                        // body {"ExceptionMessage":"Wrong password"} yields "Wrong password",
                        // while [] yields "".
                        Object myInfo = resp == null ? null : new JSONTokener(resp).nextValue();
                        final String message = myInfo instanceof JSONObject ? ((JSONObject) myInfo).optString("ExceptionMessage") : "";

                        // The spinner is closed before the notice is posted, so the notice is not
                        // hidden behind it.
                        if (progress!=null) {
                        	progress.dismiss();
                        }

                        
                        mainActivity.runOnUiThread(new Runnable() {
							  public void run() {
								CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
				                customBuilder.setTitle(local.LocalizedString("Oops"))
				                        .setMessage(message)
				                        .setPositiveButton("Ok",
				                                new DialogInterface.OnClickListener() {
				                                    public void onClick(DialogInterface dialog,
				                                                        int which) {
				                                        dialog.dismiss();
				                                    }
				                                });
				
				                Dialog dialog = customBuilder.create(R.layout.diag);
				                Window window = dialog.getWindow();
				                WindowManager.LayoutParams wlp = window.getAttributes();
				
				                wlp.gravity = Gravity.BOTTOM;
				                window.setAttributes(wlp);
				
				                dialog.getWindow().setLayout(
				                        LayoutParams.MATCH_PARENT,
				                        LayoutParams.WRAP_CONTENT);
				                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
				
				                dialog.show();
							  }
                        });

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
				}
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
            	// Success closes the no-internet popup and the login dialog; the screen changes
            	// here only when a dialog was built, since the Facebook path navigates on its own.
            	if (!loginFailed) {
            		if (pw!= null) {
                    	pw.dismiss();
					}
					if (reglogDialog!= null) {
                		reglogDialog.dismiss();
                		try {

                    		if (progress!=null) {
                    			progress.dismiss();
                    		}

                    		mainActivity.setMenuEnabled(true);
                            mainActivity.mMenuDrawer.openMenu();
                    		mainActivity.setFragment(new MyStores());
						} catch (Exception e) {
							// A failed screen change is reported to the server as an ErrorLog
							// naming the task's class and setAuthenticationLogin, which
							// getEnclosingMethod returns; a failure to post the report is ignored.
							RestHelper Rest = new RestHelper(MainActivity.getAppContext());
							ErrorLog errorLog = new ErrorLog();
							String method_name = this.getClass().getEnclosingMethod().getName();
							  errorLog.Message = "Error occured when setting fragment mystores. Error: " + e.getMessage();
									errorLog.Location = "Android: " + this.getClass().getName() + " Method: "  + method_name;
										try {
											ErrorLog saveError = Rest.post(ErrorLog.class, errorLog, "");
									} catch (Exception e1) {
								}
						}
					}
				}
				else {
					// Cleared here so that the next attempt starts with loginFailed false.
					loginFailed = false;
				}
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * These lifecycle overrides only call super, so running AsyncTasks and open dialogs are left
     * as they are on pause, detach and destroy.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }        
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
