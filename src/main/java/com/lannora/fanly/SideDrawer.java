/*
 * Abstract drawer activity that attaches a menu drawer behind the main layout, fills seven menu
 * items when none are set, shows the saved user's name and profile picture, and swaps the content
 * fragment when a menu row is picked. setMenuItemSelected maps each row position to a fragment and
 * hands it to setFragment. setFragment clears the back stack, recolors the previous and active
 * menu rows, and replaces the content container. pushFragment instead stacks a fragment on top so
 * Back can remove it. The adapter's active and previous positions are the shared state that keeps
 * the highlighted row in step with the shown fragment.
 */
package com.lannora.fanly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.businesslogic.base.SideMenuHelper;
import com.lannora.generatedobjects.LocalizableString;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;

public abstract class SideDrawer extends SideMenuHelper {
	private SharedPreferences preferences;
    private SharedPreferences.Editor edit;
    /**
     * Container view id for every fragment replace and add below; the hosting layout must hold a
     * view with this id for those transactions to succeed.
     */
    private static final int CONTENT_VIEW_ID = 10101010;
    private AlertDialog incheckendiag;
    /**
     * Set to the fragment most recently passed to setFragment or pushFragment.
     */
    private Fragment lastFragment;
    ProgressDialog pDialog;
    private LocalizableString local;

    @Override
    protected void onCreate(Bundle inState) {
    	System.out.println("SideDrawer has been created");
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, getDrawerPosition(), getDragMode());
        mMenuDrawer.setContentView(R.layout.activity_main);
        mMenuDrawer.setDropShadowEnabled(false);
        local = new LocalizableString();
        
        // Filled only when no list is set yet, so an existing items list is kept; the order here
        // fixes the row positions 0 to 6 that setMenuItemSelected and setFragment(Object) use.
        if (items == null) {
        	items = new ArrayList<SideDrawerItem>();
            items.add(new SideDrawerItem("Locaties in de buurt", R.drawable.fanlyradarwhite));
            items.add(new SideDrawerItem("Mijn vouchers", R.drawable.voucher_white));
            items.add(new SideDrawerItem("Mijn spaarprogramma's", R.drawable.badge_white));
            items.add(new SideDrawerItem("CheckScan", R.drawable.marker_white));
            items.add(new SideDrawerItem("Kaart", R.drawable.kaartico));
            items.add(new SideDrawerItem("Mijn profiel", R.drawable.profile_white));
            items.add(new SideDrawerItem("Hoe werkt het?", R.drawable.howtoico));
        }

        // Colors in drawer
        selected = Color.rgb(57, 187, 213);
        unSelected = Color.rgb(0, 142, 185);
        
        // Get user data
        preferences = getSharedPreferences("Fanly", MODE_PRIVATE);
        // One editor is kept in a field so the download callback below can cache the picture with
        // it.
        edit = preferences.edit();
        
        // Set all data
        super.onCreate(inState);
        
        // Get menuview from drawer
        final View v =  mMenuDrawer.getMenuView();
        
        // Get UserImage and set it
        if(!preferences.getString("FacebookImage", "").equals("")) {   
            
        	// A cached picture is a Base64 string of JPEG bytes written by the download branch
        	// below; decoding it saves a network fetch on each start.
        	String facebookImage = preferences.getString("FacebookImage", "");
            if(!facebookImage.equalsIgnoreCase("")) {
            	byte[] imageBytes = Base64.decode(facebookImage, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length); 
                ImageView pimage = (ImageView) v.findViewById(R.id.userImage);
                pimage.setImageBitmap(bitmap);
            }
        } else {
        	// No cached picture: fetch it off the UI thread, then show and cache it in
        	// onPostExecute, which runs on the UI thread.
        	new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {

                    Bitmap bm = null;

                    if(!preferences.getString("FacebookId", "").equals("")) {
                            
                            URL profile_url;
                            try {

                                // The base URL comes from the system property facebook.graph.url,
                                // falling back to the default given here, followed by the stored
                                // FacebookId and a request for a 600 by 600 picture.
                                profile_url = new URL(System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + preferences.getString("FacebookId", "") +"/picture?height=600&width=600&type=large");

                                URLConnection connection = profile_url.openConnection();
                                connection.connect();

                                InputStream is = connection.getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is);

                                // decodeStream returns null when the bytes are not an image; that
                                // null, like a failed connection caught below, reaches
                                // onPostExecute as a null bitmap.
                                bm = BitmapFactory.decodeStream(bis);
                                bis.close();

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

                    // doInBackground returns null both when no id is stored and when the download
                    // fails; this check tells the two apart, so a failed download sets a null
                    // bitmap while a missing id shows the default drawable.
                    if(!preferences.getString("FacebookId", "").equals("")) {
                            
                            ImageView pimage = (ImageView) v.findViewById(R.id.userImage);

                            pimage.setImageBitmap(bitmap);

                            // Only cache the image when the download succeeded
                            if (bitmap != null) {
                                // Stored as Base64 of a quality-100 JPEG, so the next onCreate
                                // takes the cached branch above.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                                byte[] imageBytes = baos.toByteArray();                    
                                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT); 

                                edit.putString("FacebookImage", encodedImage);
                                edit.commit();
                            }

                    } else {
                            ((ImageView) v.findViewById(R.id.userImage)).setBackgroundResource(R.drawable.defaultfb);
                    }

                }

            }.execute();	
        }
        
        // Set username
        if(!preferences.getString("Username", "").equals("")) {
            TextView tvName = (TextView) v.findViewById(R.id.tvAccountName);
            // The check is on Username, but the text shown is the first name in bold, a space,
            // then the last name plain; FirstName A and LastName B show as a bold A followed by B.
            tvName.setText(Html.fromHtml("<b>" + preferences.getString("FirstName", "") + "</b> "  +  preferences.getString("LastName", "")));
        }
        
        Button termsBtn = (Button) v.findViewById(R.id.btnTermsMenu);
        termsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The terms page goes through setFragment(Object), which clears the back stack and
				// replaces the content rather than stacking on it.
				mMenuDrawer.closeMenu();
				TermsAndC newTerms = new TermsAndC();
				newTerms.disableMenu = false;
				setFragment(newTerms);
			}
		});
    }	

    /**
     * Set position mode
     */
    @Override
    protected void setMenuItemSelected(int position) {

        super.setMenuItemSelected(position);
        System.out.println("Position is: " + position + "Prev position is: " + mAdapter.getmPrevActivePosition());

        Boolean canClose = true;

        // Each branch runs only when the tapped position differs from the previous one, so tapping
        // the current row again changes no fragment and only closes the menu. Example: previous 1,
        // tap 4 creates a MapFragment through setFragment(Object, int), which also moves the
        // previous position to 4.
        if (position == 0 && mAdapter.getmPrevActivePosition() != 0) {
                //Draweritem 1 has been pressed. Show the view we want
            setFragment(new StoresNearby(), position);
        } 
        else if (position == 1 && mAdapter.getmPrevActivePosition() != 1) {
                //Draweritem 2 has been pressed. Show the view we want
        	
            setFragment(new MyVouchers(), position);
        } 
        else if (position == 2 && mAdapter.getmPrevActivePosition() != 2) {
        	
            setFragment(new MyStores(), position);
        } 
        else if (position == 3 && mAdapter.getmPrevActivePosition() != 3) {
            // Check-in row: shows a dialog with two choices while a QRScanner is already set as
            // content beneath it. The QR button only dismisses the dialog and closes the menu,
            // leaving the scanner; the automatic button replaces it with FragmentAutobeacon under
            // the same row 3.
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View dialogView = inflater.inflate(R.layout.diag_inchecken, null);
            dialogBuilder.setView(dialogView);
            // Declared final so the button listeners below can dismiss it.
            final AlertDialog incheckendiag = dialogBuilder.create();
            
            TextView title = (TextView)dialogView.findViewById(R.id.tvLogin);
            TextView desc = (TextView)dialogView.findViewById(R.id.sharesrtv);
            
            title.setText(local.LocalizedString("IncheckenTitle"));
            desc.setText(local.LocalizedString("IncheckenDesc"));
            
            ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
			crossBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					incheckendiag.dismiss();
				}
			});
			
            Button gotoqr = ((Button) dialogView.findViewById(R.id.qrcheck));
            gotoqr.setText(local.LocalizedString("IncheckenQR"));
            gotoqr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					incheckendiag.dismiss();
					mAdapter.setmPrevActivePosition(3);
					mMenuDrawer.closeMenu();
				}
			});
            
            Button beaconBtn = (Button) dialogView.findViewById(R.id.beaconcheck);
            beaconBtn.setText(local.LocalizedString("IncheckenAuto"));
            beaconBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {		
					incheckendiag.dismiss();
					setFragment(new FragmentAutobeacon(), 3);
					mAdapter.setmPrevActivePosition(3);
					mMenuDrawer.closeMenu();
				}
			});

            incheckendiag.show();
            // Runs right after show(), so the scanner loads behind the dialog and row 3 becomes
            // active at once.
            setFragment(new QRScanner(), position);
        } 
        else if (position == 4 && mAdapter.getmPrevActivePosition() != 4) {
        	
            setFragment(new MapFragment(), position);
        } 
        else if (position == 5 && mAdapter.getmPrevActivePosition() != 5) {
        	
            setFragment(new MyProfile(), position);
        } 
        else if (position == 6 && mAdapter.getmPrevActivePosition() != 6) {
        	
            setFragment(new HowTo(), position);
        } 
        
        
        // Recorded on every tap, including a repeated one, so the next call compares against this
        // position.
        mAdapter.setmPrevActivePosition(position);

        if (canClose) {
            //Close menu
            mMenuDrawer.closeMenu();
        } else {
            //Open menu
            mMenuDrawer.openMenu();
        }
    }
    
    /**
     * Arguments are attached before the fragment is committed; with a Fragment argument the call
     * below resolves to setFragment(Object).
     */
    public void setFragment(Fragment fragment, Bundle bdl) {
    	fragment.setArguments(bdl);
    	setFragment(fragment);
    }
    
    /**
     * Same, but through setFragment(Object, int), so the given row is highlighted instead of one
     * chosen by type.
     */
    public void setFragment(Fragment fragment, Bundle bdl, int position) {
    	fragment.setArguments(bdl);
    	setFragment(fragment, position);
    }
    
    /**
     * Arguments first, then the fragment goes on top of the current one through
     * pushFragment(Object).
     */
    public void pushFragment(Fragment fragment, Bundle bdl) {
    	fragment.setArguments(bdl);
    	lastFragment = fragment;
    	pushFragment(fragment);
    }

    /**
     * Picks the active row from the fragment's type, so callers need no position; a fragment of
     * none of the listed types leaves the active position unchanged. frag must be a Fragment,
     * since it is cast on entry.
     */
    public void setFragment(Object frag) {
    	FragmentManager fm = getSupportFragmentManager();
    	lastFragment = (Fragment)frag;
    	
    	// popBackStack is asynchronous, so the count in the loop condition does not drop while
    	// looping and one pop is queued per entry, clearing pushed fragments before the replace.
    	for(int i = 0; i < fm.getBackStackEntryCount(); i++) {
    		fm.popBackStack();
    	}
    	
        ListView lv = (ListView) (mMenuDrawer.getMenuView().findViewById(R.id.menuListView));
        TextView tvselected = null;
        if(frag instanceof StoresNearby) {
        	mAdapter.setActivePosition(0);
        } 
        else if(frag instanceof MyVouchers) {
        	mAdapter.setActivePosition(1);
        } 
        else if(frag instanceof MyStores) {
        	mAdapter.setActivePosition(2);
        } 
        else if(frag instanceof QRScanner) {
        	
        	mAdapter.setActivePosition(3);
        }
        else if(frag instanceof MapFragment) {
        	
        	mAdapter.setActivePosition(4);
        } 
        else if(frag instanceof MyProfile) {
        	mAdapter.setActivePosition(5);
        } 
        else if(frag instanceof HowTo) {
        	mAdapter.setActivePosition(6);
        } 

        // Restyles the previous row first so that, when it equals the active row, the active
        // styling applied next wins.
        // getChildAt returns only the rows laid out on screen (not all seven on a small screen);
        // a row not among them is styled by the adapter when it is laid out.
        if(mAdapter.getmPrevActivePosition() >= 0 && lv.getChildAt(mAdapter.getmPrevActivePosition()) != null) {
            // The color held in selected (57, 187, 213) with white text marks a row that is not
            // active; the active row below gets unSelected (0, 142, 185) with black text.
            lv.getChildAt(mAdapter.getmPrevActivePosition()).setBackgroundColor(selected);
            tvselected = (TextView) lv.getChildAt(mAdapter.getmPrevActivePosition()).findViewById(R.id.menuLabel);
            tvselected.setTextColor(Color.parseColor("#ffffff"));
        }

        if(mAdapter.getmActivePosition() >= 0) {
            if(lv.getChildAt(mAdapter.getmActivePosition()) != null) {
                lv.getChildAt(mAdapter.getmActivePosition()).setBackgroundColor(unSelected);
                tvselected = (TextView) lv.getChildAt(mAdapter.getmActivePosition()).findViewById(R.id.menuLabel);
                tvselected.setTextColor(Color.parseColor("#000000"));
            }
            // Previous now equals active, so the next call restyles this row as inactive.
            mAdapter.setmPrevActivePosition(mAdapter.getmActivePosition());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(CONTENT_VIEW_ID, (Fragment) frag).commit();
    }

    public void setFragment(Object frag, int position) {
    	FragmentManager fm = getSupportFragmentManager();
    	lastFragment = (Fragment)frag;
    	
    	// Same back stack clearing as in setFragment(Object).
    	for(int i = 0; i < fm.getBackStackEntryCount(); i++) {
    		fm.popBackStack();
    	}
    	
        ListView lv = (ListView) (mMenuDrawer.getMenuView().findViewById(R.id.menuListView));
        TextView tvselected = null;
        // The row comes from the caller, not from the fragment type, so any fragment can be shown
        // under any row, as the check-in dialog does with FragmentAutobeacon under row 3.
        mAdapter.setActivePosition(position);
        
        // As in setFragment(Object), a row not laid out on screen is left to the adapter.
        if(lv.getChildAt(mAdapter.getmActivePosition()) != null) {
            lv.getChildAt(mAdapter.getmActivePosition()).setBackgroundColor(unSelected);
            tvselected = (TextView) lv.getChildAt(mAdapter.getmActivePosition()).findViewById(R.id.menuLabel);
            tvselected.setTextColor(Color.parseColor("#000000"));
        }

        // Here the previous row is restyled after the active one, so it is skipped when both are
        // the same index.
        if(mAdapter.getmPrevActivePosition() >= 0 && mAdapter.getmPrevActivePosition() != mAdapter.getmActivePosition()
                && lv.getChildAt(mAdapter.getmPrevActivePosition()) != null) {
            lv.getChildAt(mAdapter.getmPrevActivePosition()).setBackgroundColor(selected);
            TextView untvselected = (TextView) lv.getChildAt(mAdapter.getmPrevActivePosition()).findViewById(R.id.menuLabel);
            untvselected.setTextColor(Color.parseColor("#ffffff"));
        }

        // Example: previous 1, position 4: row 4 turns active, row 1 goes back to the inactive
        // colors, and previous becomes 4.
        mAdapter.setmPrevActivePosition(mAdapter.getmActivePosition());


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(CONTENT_VIEW_ID, (Fragment) frag).commit();
    }
    
    public void pushFragment(Object frag) {
    	// Hides the drawer indicator, then adds the fragment over the current content instead of
    	// replacing it; addToBackStack lets Back remove it, and the pop loop in setFragment clears
    	// it.
    	mMenuDrawer.setDrawerIndicatorEnabled(false);
    	lastFragment = (Fragment)frag;
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(CONTENT_VIEW_ID, (Fragment) frag);
        ft.addToBackStack(null);
        ft.commit();
    }
}
