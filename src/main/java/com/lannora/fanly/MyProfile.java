/*
 * Shows the signed-in user's profile screen and sends edits to it. onViewCreated loads currentUser
 * from the local User table by the stored first name and fills the name, email, password mask,
 * gender buttons and profile image from the "Fanly" preferences. It then wires logout, the gender
 * buttons and, for accounts without a FacebookId, the email and password dialogs, and rebuilds the
 * side menu with the profile item active. Every edit goes through patchchanges: it changes
 * currentUser at once, sends a REST patch in the background, and only on success writes both
 * preference files and saves currentUser. currentUser and the editors are shared by all handlers,
 * so onCreateView and onViewCreated must run before any click.
 */
package com.lannora.fanly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.helpers.Helper;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class MyProfile extends BaseFragment{
	
	/**
	 * Body of the most recent patch. Each patchchanges call replaces this field, and its
	 * background task and callbacks read the field rather than a copy, so they see whatever the
	 * latest call put here.
	 */
	private User patchUser;
	/**
	 * Local User row found by first name. patchchanges edits it in place before the server
	 * answers, and onPostExecute saves it.
	 */
	private User currentUser;
	private LocalizableString local;
	/**
	 * Field codes passed to patchchanges. Its switch handles username, mail, pwd and gender; any
	 * other code, such as last, reaches default and the patch carries only values copied from
	 * currentUser.
	 */
	private static final int username = 1;
	private static final int last = 2;
	private static final int mail = 3;
	private static final int pwd = 4;
	private static final int gender = 5;
	private Button btnLogout;
	private LinearLayout linEmail;
	/**
	 * Dialogs are kept in fields so the listeners created inside them can dismiss them.
	 */
	private AlertDialog newmaildiag;
	private AlertDialog newpwddiag;
	private TextView tvNewPasswordTitle;
	private TextView tvRepeatPasswordTitle;
	private TextView tvEmailTitle;
	private TextView tvPasswordTitle;
	/**
	 * Opened when the fragment is constructed, so MainActivity.getAppContext() must already return
	 * a context at that point. Holds the profile values plus sync markers and counters.
	 */
	private SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
	/**
	 * Holds the username and password that REST calls sign in with; onPostExecute in patchchanges
	 * rewrites both.
	 */
	SharedPreferences restpreferences = MainActivity.getAppContext().getSharedPreferences("Restlet", Context.MODE_PRIVATE);
	/**
	 * Both editors are created in onCreateView; the logout and patch code call them without
	 * checks.
	 */
	private SharedPreferences.Editor restedit;
	private SharedPreferences.Editor edit;
	EditText tvEmailAddress;
	/**
	 * Set while the logout cleanup runs; the cleanup loop does not start when it is already true.
	 */
	private boolean onHold=false;
	 /**
	  * Creates the two preference editors before inflating, so they exist by the time
	  * onViewCreated wires the listeners that use them.
	  */
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       
		 edit = preferences.edit();
		 restedit = restpreferences.edit();
		 return inflater.inflate(R.layout.fragment_myprofile, container,false);
	    }
	 
	 /**
	  * Builds the whole screen in one pass: tracking, labels, profile data, logout, gender, edit
	  * dialogs and the side menu, in that order.
	  */
	 @SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Get tracker.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
		                MyApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Mijn profiel");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
		 
		// Looks up display texts by key; every visible label below goes through it.
		local = new LocalizableString();
		TextView tvprofilescreen = (TextView) getActivity().findViewById(R.id.myprofiletv);
		tvprofilescreen.setText(local.LocalizedString("Profile20"));
		
		 tvEmailTitle = (TextView) getActivity().findViewById(R.id.tvEmailTitle);
		tvEmailTitle.setText(local.LocalizedString("Email"));
		
		 tvPasswordTitle = (TextView) getActivity().findViewById(R.id.tvPasswordTitle);
		tvPasswordTitle.setText(local.LocalizedString("Password"));
		 // The password row shows this fixed text, never the stored password.
		 TextView pwtv = (TextView) getActivity().findViewById(R.id.tvPasswordInput);
		 pwtv.setText("rrrrrr");

		// Looked up through mainActivity instead of getActivity(); both search the hosting
		// activity's views.
		btnLogout = (Button)mainActivity.findViewById(R.id.btnLogout);
		btnLogout.setText(local.LocalizedString("LogOut"));
        
		
		
		// currentUser must come back non-null, since the gender, email and password handlers read
		// its fields.
		try {
			// Quotes in the name are doubled so they stay inside the SQL string literal
			currentUser = new User().getObjectFromDb(mainActivity.getApplicationContext(), "FirstName='" + preferences.getString("FirstName", "").replace("'", "''") + "'", null);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (java.lang.InstantiationException e1) {
			e1.printStackTrace();
		}
        
        
        // Accounts with a FacebookId use the Base64 image saved under "FacebookImage"; if that
        // string is empty the view keeps its layout image. Other accounts get the default
        // drawable.
        if (!preferences.getString("FacebookId", "").equals(""))
        {
            String facebookImage = preferences.getString("FacebookImage",	"");
			if(!facebookImage.equalsIgnoreCase(""))
			{
				byte[] imageBytes = Base64.decode(facebookImage, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);
				ImageView pimage = (ImageView) getActivity().findViewById(R.id.profileImage);
		        pimage.setImageBitmap(bitmap);
			}  
        }else{
        	Bitmap defaultFBImage = BitmapFactory.decodeResource(mainActivity.getApplicationContext()
				    .getResources(), R.drawable.defaultfb);
        	ImageView dfImage = (ImageView) getActivity().findViewById(R.id.profileImage);
    		dfImage.setImageBitmap(defaultFBImage);
        }
        
        
       
		
		// Each text is replaced only when its preference is non-empty; otherwise the layout text
		// stays. The email row is filled from "Username", which holds the email address.
		if (!preferences.getString("FirstName", "").equals("")) {
			TextView tvName = (TextView) getActivity().findViewById(R.id.tvFirstName);
			tvName.setText(preferences.getString("FirstName", ""));
		}
		if (!preferences.getString("LastName", "").equals("")) {
			TextView tvName = (TextView) getActivity().findViewById(R.id.tvLastName);
			tvName.setText(preferences.getString("LastName", ""));
		}
		if (!preferences.getString("Username", "").equals("")) {
			TextView tvName = (TextView) getActivity().findViewById(R.id.tvEmailAddress);
			tvName.setText(preferences.getString("Username", ""));
		}
		// Sets the same mask again when a password is stored, so the row looks the same whether or
		// not one exists.
		if (!preferences.getString("Password", "").equals("")) {
			   pwtv = (TextView) getActivity().findViewById(R.id.tvPasswordInput);
				pwtv.setText("rrrrrr");
		}
		
		// Logout order: close the Facebook session, drop the profile values and sync markers and
		// counters from preferences, commit, then clear the local tables in the background and
		// switch to the login screen when that is done.
		btnLogout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {  
            	callFacebookLogout(mainActivity.getApplicationContext());
            	edit.remove("FirstName");
            	edit.remove("LastName");
            	edit.remove("EmailAddress");
            	edit.remove("Password");
            	edit.remove("FacebookImage");
            	edit.remove("FacebookId");
            	edit.remove("DisplayName");
            	edit.remove("Username");
            	edit.remove("lastUpdateStore");
            	edit.remove("lastUpdateVoucher");
            	edit.remove("lastUpdateUserVoucher");
            	edit.remove("lastUpdateUserStore");
            	edit.remove("voucherPrefCount");
            	edit.remove("lastUpdateVoucherStatus");
            	edit.remove("lastUpdateLocalString");
            	edit.remove("lastUpdateShopCat");
            	edit.remove("storePrefCount");
                // commit() writes synchronously, so the preferences are already empty before the
                // table cleanup starts.
                edit.commit();
                // Table deletes run off the main thread; onPostExecute runs back on the UI thread
                // to change views.
                new AsyncTask<Void, Void, Void>() {
                	protected Void doInBackground(Void... arg0) {
                	
                		boolean usersDone = false;
                		SQLiteDatabase sqdb;
                	
                		try {
                			sqdb = DatabaseManager.getSharedObject(mainActivity.getApplicationContext()).getReadableDatabase();
                			// The body runs at most once per task, since usersDone becomes true at
                			// its end. It does not start if the database is closed or onHold is
                			// already set.
                			while (sqdb.isOpen() && !usersDone && !onHold ) {
                				onHold = true;
                				new User().deleteAllRowsFromDb(mainActivity.getApplicationContext());
                				List<UserVoucher> curvouchers = new UserVoucher().getFromDb(MainActivity.getAppContext(), null, null);
                				// The voucher and store tables are cleared only when a read of
                				// them returns at least one row.
                				if (curvouchers != null && curvouchers.size() > 0)
                				new UserVoucher().deleteAllRowsFromDb(mainActivity.getApplicationContext());
                				List<UserStore> curstores = new UserStore().getFromDb(MainActivity.getAppContext(), null, null);
                				if (curstores != null && curstores.size() > 0)
                				new UserStore().deleteAllRowsFromDb(mainActivity.getApplicationContext());
                				usersDone = true;
                				onHold = false;
                			}
						} catch (SQLiteException e) {
							
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							
							e.printStackTrace();
						} catch (java.lang.InstantiationException e) {
							
							e.printStackTrace();
						}
                		return null;
                	}

                	// Runs whatever happened in doInBackground, because its exceptions are caught
                	// and null is returned. Resets the drawer header image and name, disables the
                	// menu and shows LoginView.
                	protected void onPostExecute(Void v) {
                		System.out.println("USERS DONE!");
                		System.out.println("GO TO LOGINVIEW!");
                		View menuView = mainActivity.mMenuDrawer.getMenuView();
                		System.out.println("SET ANOTHER IMAGE!");
                		ImageView menuProfileImage=(ImageView) menuView.findViewById(R.id.userImage);
						menuProfileImage.setBackgroundResource(R.drawable.defaultfb);
						TextView accountname = (TextView) menuView.findViewById(R.id.tvAccountName);
						accountname.setText("");
						mainActivity.setMenuEnabled(false);
                		mainActivity.setFragment(new LoginView());
                	}
                }.execute();
            }
        });
              
              
        if (!preferences.getString("FacebookId", "").equals("")) {}
			
             
        // The same ids as the TextViews above, now cast to EditText for input types and edit
        // handlers.
        EditText tvFirstName = (EditText) getActivity().findViewById(R.id.tvFirstName);
        EditText tvLastName = (EditText) getActivity().findViewById(R.id.tvLastName);
         tvEmailAddress = (EditText) getActivity().findViewById(R.id.tvEmailAddress);
        final EditText tvPasswordInput = (EditText) getActivity().findViewById(R.id.tvPasswordInput);
      
        final Button malebtn = (Button) getActivity().findViewById(R.id.malebtn);
        final Button femalebtn = (Button) getActivity().findViewById(R.id.femalebtn);
        
        malebtn.setText(local.LocalizedString("GenderMale"));
        femalebtn.setText(local.LocalizedString("GenderFemale"));
        
        TextView genderTitle = (TextView) getActivity().findViewById(R.id.gendertv);
        genderTitle.setText(local.LocalizedString("GenderTitle"));
        
        // The gender controls work only for accounts without a FacebookId; Facebook accounts get
        // the whole gender section hidden in the else branch.
        if(preferences.getString("FacebookId", "").equals(""))
        {
        	// Initial look: "male" fills the male button (filled shape, white icon and text) and
        	// outlines the female one; any other non-null value does the reverse. A null Gender
        	// leaves both buttons as the layout draws them.
        	if(currentUser.Gender != null)
            {
         	   if(currentUser.Gender.equals("male"))
         	   {
         		   
         	    	
         	    	
         	    	Drawable femaleShape = getResources().getDrawable(R.drawable.shapeboarderblue);
         	         femalebtn.setBackground(femaleShape);
         	         Drawable femaleIcon = mainActivity.getResources().getDrawable( R.drawable.femsign);
         	        femalebtn.setCompoundDrawablesWithIntrinsicBounds(femaleIcon, null, null, null); 
         	        femalebtn.setTextColor(Color.parseColor("#000000"));
         	        
         	        
         	        Drawable maleShape = getResources().getDrawable(R.drawable.shapeboarderbluetotal);
                    malebtn.setBackground(maleShape);
                    
         	   Drawable maleIcon = mainActivity.getResources().getDrawable( R.drawable.mansignw);
         	  malebtn.setCompoundDrawablesWithIntrinsicBounds(maleIcon, null, null, null); 
         	  malebtn.setTextColor(Color.parseColor("#ffffff"));
         	   }else{
         		   Drawable femaleShape = getResources().getDrawable(R.drawable.shapeboarderbluetotal);
         	       femalebtn.setBackground(femaleShape);
         	       femalebtn.setTextColor(Color.parseColor("#ffffff"));
        	   
         		   Drawable femaleIcon = mainActivity.getResources().getDrawable( R.drawable.femsignw);
         		  femalebtn.setCompoundDrawablesWithIntrinsicBounds(femaleIcon, null, null, null);
         		  
         		   Drawable maleShape = getResources().getDrawable(R.drawable.shapeboarderblue);
                   malebtn.setBackground(maleShape);
                   malebtn.setTextColor(Color.parseColor("#000000"));
        	   
         		   Drawable maleIcon = mainActivity.getResources().getDrawable( R.drawable.malesign);
         		  malebtn.setCompoundDrawablesWithIntrinsicBounds(maleIcon, null, null, null); 
         		  
         	   }
            }
        	     
        	      // Sends "female" and restyles both buttons at once, without waiting for the
        	      // server. onCancelled restores only the email, so after a failed patch the
        	      // buttons keep the new look.
        	      femalebtn.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                    	   patchchanges(gender,"female","");
                    	   Drawable femaleShape = getResources().getDrawable(R.drawable.shapeboarderbluetotal);
                	       femalebtn.setBackground(femaleShape);
                	       femalebtn.setTextColor(Color.parseColor("#ffffff"));
                	   
                		   Drawable femaleIcon = mainActivity.getResources().getDrawable( R.drawable.femsignw);
                		  femalebtn.setCompoundDrawablesWithIntrinsicBounds(femaleIcon, null, null, null);
                		  
                		   Drawable maleShape = getResources().getDrawable(R.drawable.shapeboarderblue);
                          malebtn.setBackground(maleShape);
                          malebtn.setTextColor(Color.parseColor("#000000"));
               	   
                		   Drawable maleIcon = mainActivity.getResources().getDrawable( R.drawable.malesign);
                		  malebtn.setCompoundDrawablesWithIntrinsicBounds(maleIcon, null, null, null); 
                		  
                      }
                  });
        	      
        	      // Mirror of the female handler: sends "male", then fills the male button and
        	      // outlines the female one.
        	      malebtn.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                    	  patchchanges(gender,"male","");
                    	
                    	  Drawable femaleShape = getResources().getDrawable(R.drawable.shapeboarderblue);
             	         femalebtn.setBackground(femaleShape);
             	         Drawable femaleIcon = mainActivity.getResources().getDrawable( R.drawable.femsign);
             	        femalebtn.setCompoundDrawablesWithIntrinsicBounds(femaleIcon, null, null, null); 
             	        femalebtn.setTextColor(Color.parseColor("#000000"));
             	        
             	        
            	        Drawable maleShape = getResources().getDrawable(R.drawable.shapeboarderbluetotal);
                        malebtn.setBackground(maleShape);
                        
             	   
             	   Drawable maleIcon = mainActivity.getResources().getDrawable( R.drawable.mansignw);
             	  malebtn.setCompoundDrawablesWithIntrinsicBounds(maleIcon, null, null, null); 
             	  malebtn.setTextColor(Color.parseColor("#ffffff"));
                    	  
                      }
                  });
        }else{
        	 // Facebook accounts: the separator, title and button row of the gender section are
        	 // all hidden.
        	 ImageView sep = (ImageView) getActivity().findViewById(R.id.gendersep);
        	 sep.setVisibility(View.GONE);
        	genderTitle.setVisibility(View.GONE);
        	 LinearLayout genderlayout = (LinearLayout) getActivity().findViewById(R.id.genderlayout);
    		 genderlayout.setVisibility(View.GONE);
        }
        
        
        final LinearLayout clrEmailAddress = (LinearLayout) getActivity().findViewById(R.id.llEditEmail);
        
        final LinearLayout passwrdlayout = (LinearLayout) getActivity().findViewById(R.id.llPassLayout);
        // Taps on the password text and its title are forwarded to the row's listener, which is
        // set further down only for accounts without a FacebookId.
        pwtv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				passwrdlayout.performClick();
				
			}
		});
        tvPasswordTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				passwrdlayout.performClick();
				
			}
		});
        // Same forwarding for the email text to the email row.
        tvEmailAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clrEmailAddress.performClick();
				
			}
		});
        RelativeLayout layout  = (RelativeLayout) getActivity().findViewById(R.id.rlFirstName);
       
			
		  
		  // Hides the keyboard when the screen opens so it does not pop up over the profile.
		  InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(tvFirstName.getWindowToken(), 0);
	        linEmail = (LinearLayout) getActivity().findViewById(R.id.llEditEmail);
	        tvFirstName.setInputType(InputType.TYPE_CLASS_TEXT);
			tvLastName.setInputType(InputType.TYPE_CLASS_TEXT);
			tvEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT);
			tvPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);	 
	        // The email row stays visible for every account; only the tap dialog depends on the
	        // account type.
	        clrEmailAddress.setVisibility(View.VISIBLE);
	        
	        if(preferences.getString("FacebookId", "").equals(""))
	        {
      // A new dialog is inflated on each tap and stored in newmaildiag so its three buttons can
      // close it.
      clrEmailAddress.setOnClickListener(new View.OnClickListener() {

	
	            public void onClick(View arg0) {   
	            
				LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(mainActivity);
		        View dialogView1 = inflater1.inflate(R.layout.diag_editemail, null);
		        dialogBuilder1.setView(dialogView1);
		        newmaildiag = dialogBuilder1.create();
		        
			  		TextView newemail= (TextView) dialogView1.findViewById(R.id.tvLogin1);
			  		newemail.setText(local.LocalizedString("ResetEMail"));	        
			  		
			  		final EditText newemailadr = (EditText) dialogView1.findViewById(R.id.newemail);
			  		
			  		ImageButton crossBtn = (ImageButton) dialogView1.findViewById(R.id.redcross);			  		
			  		crossBtn.setOnClickListener(new View.OnClickListener(){

	                    public void onClick(View v) {
	                    	newmaildiag.dismiss();
	                    }});
			  		
			  		Button confirmmailbtn= (Button) dialogView1.findViewById(R.id.confirmemail);
			  		confirmmailbtn.setText(local.LocalizedString("Yes"));
			  		confirmmailbtn.setOnClickListener(new View.OnClickListener(){

                        public void onClick(View v) {
                        	// The dialog closes before the check, so an invalid or unchanged
                        	// address just closes it with no message and no patch.
                        	newmaildiag.dismiss();
                        	
                        	// The new address is sent only if Helper.isEmailValid accepts it and
                        	// it differs from the stored email.
                        	if(Helper.isEmailValid(newemailadr.getText().toString()) && !currentUser.EmailAddress.equals(newemailadr.getText().toString()))
                        	patchchanges(mail,newemailadr.getText().toString(),"");
                        	
                        	
                        }});
			  		Button cancelmailbtn= (Button) dialogView1.findViewById(R.id.cancelemail);
			  		cancelmailbtn.setText(local.LocalizedString("Cancel"));
			  		cancelmailbtn.setOnClickListener(new View.OnClickListener(){

                        public void onClick(View v) {
                        	newmaildiag.dismiss();
                        }});
			    	
			  		
			  	
			  		 newmaildiag.show();
				  	      
		  	}});
      	// Password dialog, also rebuilt on each tap and held in newpwddiag for its buttons.
      	passwrdlayout.setOnClickListener(new View.OnClickListener() {

	
			  	public void onClick(View arg0) {   
			  		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
			  		View dialogView = inflater.inflate(R.layout.diag_editpwd, null);
			  		dialogBuilder.setView(dialogView);
			  		newpwddiag = dialogBuilder.create();
			  		
			  		TextView newpwdtv= (TextView) dialogView.findViewById(R.id.tvLogin1);
			  		newpwdtv.setText(local.LocalizedString("ResetPwd"));
			  		// The view with id newpwdverif is held in newpass and hinted "NewPassAgain";
			  		// the view with id newpwd is held in newpassverif and hinted "NewPass". Both
			  		// must match for a change.
			  		final EditText oldpass=(EditText) dialogView.findViewById(R.id.oldpwd);
			  		final EditText newpass=(EditText) dialogView.findViewById(R.id.newpwdverif);
			  		final EditText newpassverif=(EditText) dialogView.findViewById(R.id.newpwd);
			  		oldpass.setHint(local.LocalizedString("CurrentPass"));
			  		newpassverif.setHint(local.LocalizedString("NewPass"));
			  		newpass.setHint(local.LocalizedString("NewPassAgain"));
			  		
			  		ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);			  		
			  		crossBtn.setOnClickListener(new View.OnClickListener(){

	                    public void onClick(View v) {
	                    	newpwddiag.dismiss();
	                    }});
			  		
			  		Button confirmpwd= (Button) dialogView.findViewById(R.id.confirmemail);
			  		confirmpwd.setText(local.LocalizedString("Yes"));
			  		confirmpwd.setOnClickListener(new View.OnClickListener(){

                        public void onClick(View v) {
                        	newpwddiag.dismiss();
                        	// The stored password is encrypted, so it is decrypted before
                        	// comparing with what was typed.
                        	String oldPassword=Helper.decryptString(preferences.getString("Password", ""));
                        	
                        	// A change needs the current password to match, the two new entries to
                        	// agree, and the new one to differ from the old and be longer than 3
                        	// characters. Example: "abc" twice is refused on length; "abcde" twice
                        	// is sent.
                        	if(oldpass.getText().toString().equals(oldPassword) && newpass.getText().toString().equals(newpassverif.getText().toString())){
                        		String currentPass=""+newpass.getText().toString();
                        		if(currentPass.length() != 0 &&  !currentPass.equals(oldPassword) && newpass.getText().toString().length()>3){
                        			// Passed in plain text; patchchanges encrypts it before it
                        			// goes into the patch.
                        			patchchanges(pwd,newpass.getText().toString(),"");
                        		}
                        	}
                        	
                        	
                        }});
			  		
			  		Button cancelpwd= (Button) dialogView.findViewById(R.id.cancelemail);
			  		cancelpwd.setText(local.LocalizedString("Cancel"));
			  		cancelpwd.setOnClickListener(new View.OnClickListener(){

                        public void onClick(View v) {
                        	newpwddiag.dismiss();
                        }});
			    	
			  		
			  		
			  		newpwddiag.show();
			  	      
			  	}});
      	
	        }
      	
	    if (!currentUser.FirstName.equals(tvFirstName.getText().toString())) {}
      		
      	
      
      if (!currentUser.LastName.equals(tvLastName.getText().toString())) {}
    	   
    	  
           
		
		
	// Rebuilds the side menu so its titles are localized and the profile entry shows as active.
	final View v = mainActivity.mMenuDrawer.getMenuView();
		local = new LocalizableString();
		
		SideDrawerItem firstItem = mainActivity.items.get(0);
		SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
		preferences.edit();
		// An empty first title means the menu has not been filled yet; an adapter is installed
		// with item 5 selected before the titles are set below.
		if(firstItem.mTitle.equals(""))
        {
			mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items, mainActivity.selected, mainActivity.unSelected);
			mainActivity.mAdapter.setListener(mainActivity);
			
			mainActivity.setMenuItemSelected(5);
		    ListView lv = (ListView) v.findViewById(R.id.menuListView);
			lv.setAdapter(mainActivity.mAdapter);
        }
		// Indexes 0 to 6 are overwritten with localized titles. Vouchers and stores add a bold
		// count when their counter is non-zero: voucherPrefCount 3 gives the MyVouchers text
		// followed by "<b>(3)</b>".
		mainActivity.items.set(0,new SideDrawerItem(local.LocalizedString("MenuStoresNearbyAndroid"),R.drawable.fanlyradarwhite));
		
		if (preferences.getInt("voucherPrefCount", 0) == 0)
			mainActivity.items.set(1,new SideDrawerItem(local.LocalizedString("MyVouchers"),R.drawable.voucher_white));
		else
			mainActivity.items.set(1,new SideDrawerItem(local.LocalizedString("MyVouchers") + " <b>(" + preferences.getInt("voucherPrefCount", 0) + ")</b>",R.drawable.voucher_white));
		
		if (preferences.getInt("storePrefCount",0)!=0) {
			mainActivity.items.set(2,new SideDrawerItem(local.LocalizedString("MyStoresAndroid") + " <b>(" + preferences.getInt("storePrefCount",0) + ")</b>",R.drawable.storeico));
		} else {
			mainActivity.items.set(2,new SideDrawerItem(local.LocalizedString("MyStoresAndroid"),R.drawable.storeico));
		}
		
		mainActivity.items.set(3,new SideDrawerItem(local.LocalizedString("CheckScan"),R.drawable.marker_white));
		mainActivity.items.set(4,new SideDrawerItem(local.LocalizedString("MapAndroid"),R.drawable.kaartico));
		mainActivity.items.set(5,new SideDrawerItem(local.LocalizedString("Profile"),R.drawable.profile_white));
		mainActivity.items.set(6,new SideDrawerItem(local.LocalizedString("Howto"),R.drawable.howtoico));
		
		// A new adapter with position 5, the Profile entry set at index 5 above, as the active
		// item.
		mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items, mainActivity.selected, mainActivity.unSelected);
		mainActivity.mAdapter.setActivePosition(5);
		
		ListView lv = (ListView) v.findViewById(R.id.menuListView);
		
		// getChildAt returns only the rows laid out on screen; a row not laid out yet gives null
		// and is coloured by the adapter set below.
		if (lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null) lv.getChildAt(mainActivity.mAdapter.getmActivePosition()).setBackgroundColor(mainActivity.unSelected);
		// Repaints the previously active row with the selected colour. Position 5 is then stored
		// as previous, so the next rebuild repaints this row.
		if (mainActivity.mAdapter.getmPrevActivePosition()>=0) lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition()).setBackgroundColor(mainActivity.selected);
		mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter.getmActivePosition());
		mainActivity.mAdapter.setListener(mainActivity);
		lv.setAdapter(mainActivity.mAdapter);
		
   
	 }
	
	
	
	 /**
	  * Closes the active Facebook session and clears its cached token if it is still open. With no
	  * active session, a new one is made active for the context and then closed and cleared the
	  * same way.
	  */
	 private void callFacebookLogout(Context context) {
	        Session session = Session.getActiveSession();
	        if (session != null) {

	            if (!session.isClosed()) {
	                session.closeAndClearTokenInformation();
	            }
	        } else {

	            session = new Session(context);
	            Session.setActiveSession(session);

	            session.closeAndClearTokenInformation();

	        }

	    }
	 
	 /**
	  * Applies one change to currentUser and to a new patch, then sends the patch in the
	  * background. lastname is read only for the username code. For username, the name values are
	  * queued on edit and written by the commit in onPostExecute.
	  */
	 private void patchchanges(final int field,String contentString,final String lastname){
		 
		  patchUser = new User();
		  switch(field){
		 
		  case username:
			  if (contentString!="") {
					 patchUser.FirstName = contentString;
					 currentUser.FirstName = patchUser.FirstName;
					 edit.putString("FirstName", patchUser.FirstName);
				 }
				 if (lastname!="") {
					 patchUser.LastName = lastname;
					 currentUser.LastName = patchUser.LastName;
					 edit.putString("LastName", patchUser.LastName);
				 }
			  break;
		  case mail:
			  // The email text is updated at once; onCancelled puts back the stored address if the
			  // server refuses.
			  patchUser.EmailAddress = contentString;
			  currentUser.EmailAddress = patchUser.EmailAddress;
			  tvEmailAddress.setText(contentString);
			  break;
		  case  pwd:
			  // Stored encrypted on both objects; onPostExecute decrypts it again only for the
			  // "Restlet" credentials.
			  patchUser.Password = Helper.encryptString(contentString);
			  currentUser.Password = patchUser.Password;
			  break;
		  case gender:
			  patchUser.Gender = contentString;
			  currentUser.Gender = patchUser.Gender;
			  break;
		  default:
			  break;
		  }
		
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// Unchanged fields are filled from currentUser so the patch body carries the full
				// name, email, password and gender.
				patchUser.Id = currentUser.Id;
				if (patchUser.FirstName==null || patchUser.FirstName=="") 
					patchUser.FirstName=currentUser.FirstName;
				if (patchUser.LastName==null || patchUser.LastName=="") 
					patchUser.LastName=currentUser.LastName;
				if (patchUser.EmailAddress==null || patchUser.EmailAddress=="") 
					patchUser.EmailAddress=currentUser.EmailAddress;
				if (patchUser.Password==null || patchUser.Password=="") 
					patchUser.Password=currentUser.Password;
				// Gender is filled only when null. Example: a gender patch of "female" goes out
				// with currentUser's name, email and password plus Gender "female".
				if (patchUser.Gender==null) 
					patchUser.Gender=currentUser.Gender;
				try {
					// The user id goes both in the body and in the "?id=" query string.
					RestHelper Rest = new RestHelper(MainActivity.getAppContext());
					// A REST error is logged and cancels the task, so nothing is saved locally.
					Rest.patch(User.class, patchUser, "?id=" + currentUser.Id);
				} catch (Exception e) {
					e.printStackTrace();
					// cancel(false) makes onCancelled run instead of onPostExecute once
					// doInBackground returns.
					cancel(false);
				}
				
				return null;
			}

			protected void onCancelled() {
				// A refused patch keeps the stored email.
				currentUser.EmailAddress = preferences.getString("Username", "");
				// "Username" holds the email address, as onPostExecute writes it, so the field
				// shows the last address the server accepted.
				tvEmailAddress.setText(currentUser.EmailAddress);
			}

			protected void onPostExecute(Void v) {
				
				   // Each value is written under two key spellings, and other readers may use
				   // either one.
				   edit.putString("UserName", patchUser.EmailAddress);
				   edit.putString("Username", patchUser.EmailAddress);
				   // The password is stored encrypted under both spellings.
				   edit.putString("Password", patchUser.Password);
				   edit.putString("PassWord", patchUser.Password);
				   edit.putString("Gender", patchUser.Gender);
				   edit.commit();
				   // The REST calls sign in with the e-mail and plain password, as DataUpdater stores them.
				   restedit.putString("Username", patchUser.EmailAddress).putString("Password", Helper.decryptString(patchUser.Password)).commit();
				   // currentUser already holds the new value from the switch, so this saves the
				   // accepted change to the local table.
				   currentUser.Save(MainActivity.getAppContext());
			}
		}.execute();
		 
	 }
	 
	 /**
	  * Hides the keyboard for whichever view has focus before the fragment leaves its activity.
	  * getCurrentFocus() returns null when no view is focused, and then there is nothing to hide.
	  */
	 @Override
		public void onDetach() {
		 
			 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			 View focus = getActivity().getCurrentFocus();
			 if (focus != null)
		      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			 super.onDetach();
		 
			
		 }
	 
	 
	 
}
