/*
 * Runs a camera QR scanner screen that turns a scanned store code into a check-in on the server
 * and reports the outcome in dialogs. onViewCreated builds a QRHelper, puts its preview on screen,
 * opens the camera, wires the screen's buttons and refreshes the side drawer's titles and counts
 * from shared preferences and the local database. Each preview frame goes to onPreviewFrame, which
 * decodes it with ZBar while the drawer is closed. A code it takes up sets paused and stops the
 * preview; the store is then looked up locally or over REST and passed to CheckIn. CheckIn posts
 * the check-in on a background task and syncs store points, vouchers and the user; onPostExecute
 * then picks the voucher or points dialog from flags left in fields. Result dialogs clear paused
 * and restart the preview when closed or cancelled, which is how scanning resumes.
 */
package com.lannora.fanly;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarConstants;
import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.QRHelper;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.generatedobjects.CheckIn;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.helpers.Helper;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also a camera preview callback; the QRHelper is built with this instance, and
 * the ZBarConstants interface brings the scanner's constant names into scope.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class QRScanner extends BaseFragment implements Camera.PreviewCallback,
		ZBarConstants {

	static {
		// Loads the native iconv library when the class is first used; if it cannot be found the
		// UnsatisfiedLinkError is caught and printed, so class loading still succeeds.
		try { System.loadLibrary("iconv"); } catch (UnsatisfiedLinkError e) { System.out.println("No native iconv: " + e.getMessage()); }
	}

	protected static final String NOTIFICATION_SERVICE = "test";
	private LocalizableString local;
	private QRHelper qrHelper;
	/**
	 * Static, set to the activity's application context in onViewCreated and returned by
	 * getAppContext, so it is null until a view has been created. CheckIn also uses it to read and
	 * save local rows.
	 */
	private static Context context;
	/**
	 * True from the moment a scanned code is taken up until a result dialog is closed; while it is
	 * true, frames are still decoded but their symbols are ignored.
	 */
	private boolean paused = false;
	// A result dialog closed with the back key or a touch outside resumes scanning, as its buttons do.
	private final DialogInterface.OnCancelListener resumeOnCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			paused = false;
			qrHelper.mCamera.startPreview();
		}
	};
	private ImageButton btnMarkerBlueImage;
	/**
	 * Points text shown in the points dialog, filled by CheckIn from the check-in response.
	 */
	String curUserPoints;
	/**
	 * Set by CheckIn's background work when the post throws or returns null; onPostExecute then
	 * shows no success dialog and only clears paused.
	 */
	private boolean checkinFailed = false;
	SharedPreferences preferences;
	/**
	 * Processing dialog created on the UI thread by CheckIn and kept here so both the background
	 * task and the success dialogs can dismiss it.
	 */
	private AlertDialog shareprocessdialog;
	Dialog checkingInDialog;
	/**
	 * Voucher whose new flag was cleared during the last check-in, handed to VoucherView by the
	 * voucher dialog's Check button.
	 */
	UserVoucher curUserVoucher;
	/**
	 * isHurray chooses the voucher dialog over the points dialog, and showCheck must be true for
	 * either to appear; both are written by CheckIn's background work and read in onPostExecute.
	 */
	boolean isHurray = false;
	boolean showCheck = false;

	/**
	 * Inflates the scanner layout without attaching it to the container; the fragment manager adds
	 * it.
	 */
	public  View onCreateView( LayoutInflater inflater,
	         ViewGroup container,  Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_qrscanner, container, false);
}
	/**
	 * Sets up the screen: logs a screen view, stores the application context, shows the action
	 * bar, builds the QRHelper and puts its preview view into the cameraPreview frame before
	 * opening the camera, then wires the buttons and rebuilds the side drawer's entries.
	 */
	public  void onViewCreated( View view,  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Scanner");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	
		
		local = new LocalizableString();
		QRScanner.context = getActivity().getApplicationContext();
		mainActivity.getSupportActionBar().show();
		preferences = MainActivity.getAppContext().getSharedPreferences(
				"Fanly", Context.MODE_PRIVATE);
		qrHelper = new QRHelper(QRScanner.context, this);
		// Starting prevtime at 0 makes the first tap always count as an unmatched one, because the
		// current time in milliseconds is far more than 500 past it.
		prevtime = 0;
		qrHelper.setupQRScanner();
		final FrameLayout preview = (FrameLayout) getActivity().findViewById(
				R.id.cameraPreview);
	
		preview.addView(qrHelper.mPreview);
		qrHelper.OpenCamera();
		// A second tap within 500 ms shows the help banner
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double thistime = System.currentTimeMillis();
				// Worked case with taps at 10,000 and 10,300 ms: the first gives a gap of 10,000,
				// over 500, so prevtime becomes 10,000; the second gives 300, so the banner shows
				// and prevtime goes back to 0, and a third tap starts a new pair.
				if (prevtime < thistime) {
					if ((thistime - prevtime) <= 500) {
						prevtime = 0;
						final View bannerview = getActivity().findViewById(
								R.id.bannerQr);
						final LinearLayout lay = (LinearLayout) getActivity()
								.findViewById(R.id.qrlay);
						lay.setVisibility(View.VISIBLE);
						bannerview.setVisibility(View.VISIBLE);

						TextView tvHelp = (TextView) getActivity().findViewById(
								R.id.helpbtn);
						// The help link is wired only after the banner has been shown; it opens
						// HelpFrag and hides the banner, its layout and the map button again.
						tvHelp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mainActivity.pushFragment(new HelpFrag());
								final View bannerview = getActivity().findViewById(
										R.id.bannerQr);
								final LinearLayout lay = (LinearLayout) getActivity()
										.findViewById(R.id.qrlay);
								lay.setVisibility(View.INVISIBLE);
								bannerview.setVisibility(View.INVISIBLE);
								btnMarkerBlueImage = (ImageButton) getActivity()
										.findViewById(R.id.btnCompassButton2);
								btnMarkerBlueImage.setVisibility(View.INVISIBLE);

							}
						});

					} else
						prevtime = thistime;
				}

			}
		});

		final Button voucherButton = (Button) getActivity().findViewById(
				R.id.btnMyVouchers);
		voucherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.setFragment(new MyVouchers());

			}
		});
		// Opens a check-in method chooser. The QR choice only closes the chooser, leaving this
		// scanner in place; the automatic choice switches to FragmentAutobeacon as drawer position
		// 3, records 3 as the previous active position and closes the drawer.
		Button cameraButton = (Button) getActivity().findViewById(R.id.btnCamera);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		    	LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
				final View dialogView = inflater.inflate(R.layout.diag_inchecken, null);
				dialogBuilder.setView(dialogView);
				final AlertDialog incheckendiag = dialogBuilder.create();
				TextView title=(TextView)dialogView.findViewById(R.id.tvLogin);
				TextView desc=(TextView)dialogView.findViewById(R.id.sharesrtv);
				title.setText(local.LocalizedString("IncheckenTitle"));
				desc.setText(local.LocalizedString("IncheckenDesc"));
				ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
				crossBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						incheckendiag.dismiss();
						
					}
				});
				// Choosing QR keeps the current screen, which is already the scanner.
				Button gotoqr =(Button)dialogView.findViewById(R.id.qrcheck);
			gotoqr.setText(local.LocalizedString("IncheckenQR"));
				gotoqr.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						incheckendiag.dismiss();
						
					}
				});
				Button beac =(Button)dialogView.findViewById(R.id.beaconcheck);
				beac.setText(local.LocalizedString("IncheckenAuto"));
				beac.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						incheckendiag.dismiss();
						 mainActivity.setFragment(new FragmentAutobeacon(),3);
						 mainActivity.mAdapter.setmPrevActivePosition(3);
					     mainActivity.mMenuDrawer.closeMenu();
						
					}
				});
				
				incheckendiag.show();
			
				
			}
		});
		final Button storeButton = (Button) getActivity().findViewById(
				R.id.btnMyStores);
		storeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.setFragment(new MyStores());

			}
		});

		final ImageButton flashButton = (ImageButton) getActivity()
				.findViewById(R.id.btnFlash);

		flashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon follows the state toggleFlash returns rather than a flag kept here, so
				// it shows whatever QRHelper reports.
				if (qrHelper.toggleFlash()) {
					flashButton.setImageResource(R.drawable.flash_on);
				} else {
					flashButton.setImageResource(R.drawable.flash_off);
				}

			}
		});

		// The map button is shown while this screen is up; onDetach and the buttons that leave for
		// another screen hide it again.
		btnMarkerBlueImage = (ImageButton) getActivity().findViewById(
				R.id.btnCompassButton2);
		btnMarkerBlueImage.setVisibility(View.VISIBLE);
		btnMarkerBlueImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				mainActivity.setFragment(new MapFragment());
			}
		});

		
		
		
		// Counts the locally stored UserStore rows; a reflection failure leaves the list null, and
		// then the count already in preferences is kept.
		List<UserStore> userstoresList = null;
		try {
			userstoresList = new UserStore().getFromDb(MainActivity.getAppContext(), null, null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		}
		// This local shadows the preferences field; both come from the same Fanly preferences
		// file.
		final SharedPreferences preferences = MainActivity.getAppContext()
				.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		if (userstoresList != null) {
			// The count is stored so the drawer's store title below can show it.
			editor.putInt("storePrefCount", userstoresList.size()).commit();

		} else if (preferences.getInt("storePrefCount", 0) == 0)
			editor.putInt("storePrefCount", 0).commit();
		
		View v = mainActivity.mMenuDrawer.getMenuView();
		local = new LocalizableString();
	
		// An empty first title is taken as the drawer not yet being filled; then an adapter is
		// built over the current items with row 3 selected and attached to the menu list before
		// the titles are set below.
		if (mainActivity.items.get(0).mTitle.equals("")) {
		
			mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items,
					mainActivity.selected, mainActivity.unSelected);

			mainActivity.mAdapter.setListener(mainActivity);
			mainActivity.setMenuItemSelected(3);
		((ListView) v.findViewById(R.id.menuListView)).setAdapter(mainActivity.mAdapter);
		
		}
		
	
		// Rows 0 to 6 are replaced in place, so items must already hold at least seven entries;
		// List.set throws otherwise.
		mainActivity.items.set(0, new SideDrawerItem(
				local.LocalizedString("MenuStoresNearbyAndroid"),
				R.drawable.fanlyradarwhite));

		// A nonzero voucher count is appended in bold markup: with a count of 3 the row reads the
		// localized title followed by " <b>(3)</b>", while 0 leaves the plain title.
		if (preferences.getInt("voucherPrefCount", 0) == 0) {
			mainActivity.items.set(1, new SideDrawerItem(
					local.LocalizedString("MyVouchers"),
					R.drawable.voucher_white));

		} else {
			mainActivity.items.set(
					1,
					new SideDrawerItem(local.LocalizedString("MyVouchers")
							+ " <b>("
							+ preferences.getInt("voucherPrefCount", 0)
							+ ")</b>", R.drawable.voucher_white));

		}
		// Stores follow the same rule, using the count written above.
		if (preferences.getInt("storePrefCount", 0) != 0) {
			mainActivity.items.set(
					2,
					new SideDrawerItem(local.LocalizedString("MyStoresAndroid")
							+ " <b>("
							+ preferences.getInt("storePrefCount", 0)
							+ ")</b>", R.drawable.storeico));
		} else {
			mainActivity.items.set(2, new SideDrawerItem(
					local.LocalizedString("MyStoresAndroid"),
					R.drawable.storeico));

		}

		mainActivity.items.set(3, new SideDrawerItem(
				local.LocalizedString("CheckScan"), R.drawable.marker_white));
		mainActivity.items.set(4, new SideDrawerItem(
				local.LocalizedString("MapAndroid"), R.drawable.kaartico));
		mainActivity.items.set(5, new SideDrawerItem(
				local.LocalizedString("Profile"), R.drawable.profile_white));
		mainActivity.items.set(6, new SideDrawerItem(
				local.LocalizedString("Howto"), R.drawable.howtoico));
		
		// A fresh adapter is built over the new titles, with row 3, this scanner, as the active
		// one.
		mainActivity.mAdapter = new MenuAdapter(mainActivity, mainActivity.items,
				mainActivity.selected, mainActivity.unSelected);
		mainActivity.mAdapter.setActivePosition(3);
		ListView lv = (ListView) v.findViewById(R.id.menuListView);
		// getChildAt returns only the rows laid out on screen; one not laid out yet is coloured
		// by the adapter set below.
		if (lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null)
			lv.getChildAt(mainActivity.mAdapter.getmActivePosition()).setBackgroundColor(
					mainActivity.unSelected);
		// The row at the previous active position is painted with mainActivity.selected; then 3 is
		// recorded as the previous position for the next switch.
		if (mainActivity.mAdapter.getmPrevActivePosition() >= 0)
			lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition())
					.setBackgroundColor(mainActivity.selected);
		mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter.getmActivePosition());
		

		// The activity is set as listener before the adapter goes onto the list, so taps on the
		// rebuilt rows reach it.
		mainActivity.mAdapter.setListener(mainActivity);
		((ListView) v.findViewById(R.id.menuListView)).setAdapter(mainActivity.mAdapter);
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		qrHelper.ReleaseCamera();
		btnMarkerBlueImage.setVisibility(View.INVISIBLE);
	}

	public static Context getAppContext() {
		return QRScanner.context;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Camera preview callback that decodes each frame with ZBar and acts on the symbols found. The
	 * frame is scanned before paused is checked, so decoding still runs while a result is being
	 * handled; only the handling is skipped.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {

		// Frames are only scanned while the side drawer is closed; any other drawer state skips
		// the frame entirely.
		if (mainActivity.mMenuDrawer.getDrawerState() == MenuDrawer.STATE_CLOSED) {

			// Parameters are read on every frame so the image size always matches the current
			// preview size.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// The raw preview bytes are tagged Y800 so ZBar reads them as an 8-bit greyscale image
			// of the preview's width and height.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found, so 0 means there is nothing to
			// handle.
			int result = qrHelper.mScanner.scanImage(barcode);
			if (!paused) {

				if (result != 0) {
					SymbolSet syms = qrHelper.mScanner.getResults();
					// Each symbol of the frame is handled in turn; one whose data lacks the
					// expected marker gets the unknown-code dialog and the loop moves on to the
					// next.
					for (Symbol sym : syms) {
						String s = sym.getData();
						// Codes without this marker text stop the preview and get an unknown-code
						// dialog whose close button, Ok button and cancel all resume scanning.
						if (!s.contains("scanner.example")) {
							paused = true;
							qrHelper.mCamera.stopPreview();
							LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE );
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
							final View dialogView = inflater.inflate(R.layout.diag_sharevoucher, null);
							dialogBuilder.setView(dialogView);
							final AlertDialog unknownqrDiag = dialogBuilder.create();
							TextView titletv = (TextView) dialogView.findViewById(R.id.tvLogin);
							TextView tv = (TextView) dialogView.findViewById(R.id.sharevouchertv);
							titletv.setText(local.LocalizedString("Oops"));
							tv.setText(local.LocalizedString("UnknownQR"));
							ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
							crossBtn.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									unknownqrDiag.dismiss();
									paused = false;
									qrHelper.mCamera.startPreview();

								}
							});

							Button sharevoucherbtn = (Button) dialogView.findViewById(R.id.diagvouchbtnshare);
							sharevoucherbtn.setText("Ok");
							sharevoucherbtn.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									unknownqrDiag.dismiss();
									paused = false;
									qrHelper.mCamera.startPreview();

								}
							});

							unknownqrDiag.setOnCancelListener(resumeOnCancel);
							unknownqrDiag.show();

							continue;

						}
						paused = true;
						
						qrHelper.mCamera.stopPreview();

						// The store code is whatever follows the last '='; for "...?c=AB12" that
						// is "AB12". With no '=' lastIndexOf gives -1, so the substring starts at
						// 0 and the whole text is used.
						String code = s.substring(s.lastIndexOf("=") + 1);
						System.out.println(code);
						
						try {
							
							// Without a network the dialog's button resumes scanning.
							if(!Helper.isNetworkAvailable(MainActivity.getAppContext())) {
								System.out.println("No internetconnection available!!");
								 final CustomDialog.Builder customBuilder = new 
								 	CustomDialog.Builder(mainActivity);
									customBuilder.setTitle(local.LocalizedString("Oops"))
											.setMessage(local.LocalizedString("NoConnetionMesg"))
											.setPositiveButton("Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															paused = false;
															qrHelper.mCamera.startPreview();
															
														}
													});
										Dialog dialog = customBuilder.create(R.layout.diag);
										Window window = dialog.getWindow(); 
										LayoutParams wlp = window.getAttributes();
									
										// The no-connection dialog sits at the bottom of the
										// screen, full width, with the dialog animation style.
										wlp.gravity = Gravity.BOTTOM;
									
										window.setAttributes(wlp);
										dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
										dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation; 
										dialog.setOnCancelListener(resumeOnCancel);
										dialog.show();
								 
							}else {
							// Finds the user whose email is the stored Username; single quotes are
							// doubled so the value stays one SQL string literal, so a'b becomes
							// 'a''b'.
							User user = new User().getObjectFromDb(
									MainActivity.getAppContext(),
									"EmailAddress='"
											+ preferences.getString("Username",
													"").replace("'", "''") + "'", null);
							// The store is looked up locally by its GUID first, with quotes
							// doubled the same way; the server is asked only on a local miss.
							Store checkInStore = new Store()
									.getObjectFromDb(
											MainActivity.getAppContext(),
											"StoreGUID='" + code.replace("'", "''") + "'", null);
							if (checkInStore != null)
								CheckIn(user.Id, checkInStore.Id);

							else {

								RestHelper Rest = new RestHelper(
										MainActivity.getAppContext());
								Store store = Rest.get(Store.class, "?StoreGUID="
										+ code);

								if (store != null) {

									// A store found on the server is saved locally before the
									// check-in, so the next scan of the same code finds it in the
									// database.
									store.Save(MainActivity.getAppContext());
									CheckIn(user.Id, store.Id);
								}

								else {
									// An unknown store gets the same dialog as a foreign code; its
									// buttons and cancel restart the preview.
									paused = false;
									LayoutInflater inflater = (LayoutInflater) getActivity()
											.getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
											mainActivity);
									final View dialogView = inflater
											.inflate(
													R.layout.diag_sharevoucher,
													null);
									dialogBuilder.setView(dialogView);
									final AlertDialog unknownqrDiag = dialogBuilder
											.create();
									TextView titletv = (TextView) dialogView
											.findViewById(R.id.tvLogin);
									TextView tv = (TextView) dialogView
											.findViewById(R.id.sharevouchertv);
									titletv.setText(local.LocalizedString("Oops"));
									tv.setText(local
											.LocalizedString("UnknownQR"));
									ImageButton crossBtn = (ImageButton) dialogView
											.findViewById(R.id.redcross);
									crossBtn.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											unknownqrDiag.dismiss();
											paused = false;
											qrHelper.mCamera.startPreview();

										}
									});

									Button sharevoucherbtn = (Button) dialogView
											.findViewById(R.id.diagvouchbtnshare);
									sharevoucherbtn.setText("Ok");
									sharevoucherbtn
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													unknownqrDiag.dismiss();
													paused = false;
													qrHelper.mCamera
															.startPreview();

												}
											});

									unknownqrDiag.setOnCancelListener(resumeOnCancel);
									unknownqrDiag.show();

								}

							}
						}
							
							} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (java.lang.InstantiationException e) {
							e.printStackTrace();
						}
					}

				}

			}

		}

	}
	
	/**
	 * Builds a notification titled with the app name and showing the message as ticker and text;
	 * tapping it opens MainActivity with CLEAR_TOP and SINGLE_TOP, reusing a running instance, and
	 * auto-cancel removes it once tapped.
	 */
	private static void generateNotification(Context context, String message) {
		Intent launchIntent = new Intent(context, MainActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new NotificationCompat.Builder(context)

				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_launcher).setTicker(message)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(
						PendingIntent.getActivity(context, 0, launchIntent, 0))
				.setAutoCancel(true)

				.build();
		
		// Id 0 means each new notification posted from here replaces the previous one.
		notificationManager.notify(0, notification);
	}

	/**
	 * Time in milliseconds of the last unmatched tap on the preview, 0 when no tap is waiting for
	 * a second.
	 */
	double prevtime;
	/**
	 * Broadcast PendingIntent from the last alarm set by CheckIn.
	 */
	PendingIntent pendingIntent;

	
	/**
	 * Checks the user in at a store: the request is built here with both coordinates sent as "0"
	 * and the failure flag cleared, then an AsyncTask posts it and syncs data in the background
	 * while onPostExecute shows the outcome. Its callers here have already stopped the preview and
	 * set paused; the result dialogs undo both.
	 */
	public void CheckIn(final int userid, final int storeid) {
		final CheckIn check = new CheckIn();
		check.User_Id = userid;
		check.Store_Id = storeid;
		checkinFailed = false;
		check.Lat = "0";
		check.Lon = "0";
	
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				final CustomDialog.Builder customBuilder = new CustomDialog.Builder(mainActivity);
				customBuilder.setTitle(local.LocalizedString("CheckIn")).setMessage("");
				// Views and dialogs must be built on the UI thread, so the processing dialog is
				// posted there; the network calls below run without waiting for it to appear.
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE );
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
						final View dialogView = inflater.inflate(R.layout.diag_sharevoucherprocessing, null);
				
						dialogBuilder.setView(dialogView);
						shareprocessdialog = dialogBuilder.create();

						TextView titletv = (TextView) dialogView.findViewById(R.id.tvLogin);
					    titletv.setText(local.LocalizedString("CheckIn"));
						      
						checkingInDialog = customBuilder.create(R.layout.diag);
						
						 Window window = checkingInDialog.getWindow(); 
							LayoutParams wlp = window.getAttributes();
						
							wlp.gravity = Gravity.BOTTOM;
						
							window.setAttributes(wlp);
						checkingInDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
						checkingInDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation; 
						shareprocessdialog.show();
					}
				});
				
				RestHelper Rest = new RestHelper(MainActivity.getAppContext());
				CheckIn checkedin = null;
				try {
					// Any exception from the post marks the check-in failed; the server's response
					// body is then parsed as JSON to read its ExceptionMessage.
					checkedin = Rest.post(CheckIn.class,
							check, "");
					System.out.println("test");
				} catch (Exception e) {
					checkinFailed = true;
					try {
						String respEnt = Rest.client.getResponseEntity()
								.getText();
						JSONObject jsonObj = new JSONObject(respEnt);
						String message = jsonObj
								.getString("ExceptionMessage");
						if (message.contains("Excited")) {
							

						}

					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				if (checkedin != null) {

					// A repeat check-in that the server does not mark NoNotify schedules a
					// broadcast to MyReceiver 300000 ms, five minutes, from now on the
					// elapsed-time clock, which keeps counting while the device sleeps; WAKEUP
					// wakes the device to deliver it.
					if (checkedin.SecondCheckin == true
							&& checkedin.NoNotify == false) {
						
						Intent myIntent = new Intent(MainActivity.getAppContext(),
								MyReceiver.class);
						
						// Request code 0 and flags 0 give an equal PendingIntent each time, so
						// setting a later alarm with it replaces the earlier one.
						pendingIntent = PendingIntent.getBroadcast(
								MainActivity.getAppContext(), 0, myIntent, 0);

						long futureInMillis = SystemClock.elapsedRealtime()
								
								+ 300000;
						AlarmManager alarmManager = (AlarmManager) mainActivity
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								futureInMillis, pendingIntent);

					}
					// The server's rows for this store are saved locally so the stored points
					// match the server.
					UserStore[] userstore = Rest.get(
							UserStore[].class, "?StoreId=" + check.Store_Id);

					if (userstore != null)
						for (int i = 0; i < userstore.length; i++) {
							
							userstore[i].Save(MainActivity.getAppContext());
						}
					UserVoucher[] uservouchers = Rest
							.get(UserVoucher[].class);

					if (uservouchers != null) {
						UserVoucher newvoucher = null;

						// When several vouchers are marked new, the last one in the server's order
						// is kept.
						for (UserVoucher usvouch : uservouchers) {
							if (usvouch.IsNew == true)
								newvoucher = usvouch;
						}

						if (newvoucher != null) {
							// The patch object carries IsNew false and is sent for the chosen
							// voucher's ID; the local copy is also marked not new before it is
							// kept for VoucherView.
							UserVoucher patchvoucher = new UserVoucher();
							patchvoucher.IsNew = false;
							Rest.patch(UserVoucher.class, patchvoucher,
									"?ID=" + newvoucher.Id);
							newvoucher.IsNew = false;
							curUserVoucher = newvoucher;
                             // A first check-in that brought a new voucher stores its id under
                             // VoucherId and selects the voucher dialog.
                             if(checkedin.SecondCheckin==false) {
							preferences.edit()
									.putInt("VoucherId", newvoucher.Id)
									.commit();
							isHurray = true;
							showCheck = true;
                     }
						}

						// A repeat check-in, or one with no new voucher, selects the points dialog
						// showing the points the check-in returned, even when a repeat check-in
						// also found a new voucher.
						if (checkedin.SecondCheckin || newvoucher == null) {
							UserStore store = null;
							try {
								store = new UserStore()
										.getObjectFromDb(context,
												"Store_Id=" + storeid, null);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (java.lang.InstantiationException e) {
								e.printStackTrace();
							}
							isHurray = false;
							showCheck = true;
							// The difference is 0 when the server returned no row or the local
							// row is missing.
							String s = (userstore != null && userstore.length > 0 && store != null
									? userstore[0].Points - store.Points : 0) + "";
							curUserPoints = checkedin.Points + "";
						}

					} else {
						// Without the voucher list the check-in's points are shown.
						isHurray = false;
						showCheck = true;
						curUserPoints = checkedin.Points + "";
					}

				}
				else {
	
					// A null result from the post also counts as failed; the Excited dialog
					// replaces the processing dialog, and its buttons and cancel resume scanning.
					checkinFailed = true;
					mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE );
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
							final View dialogView = inflater.inflate(R.layout.diag_sharevoucher, null);
							dialogBuilder.setView(dialogView);
							final AlertDialog excitedDiag = dialogBuilder.create();
							TextView titletv = (TextView) dialogView.findViewById(R.id.tvLogin);
							TextView tv = (TextView) dialogView.findViewById(R.id.sharevouchertv);
							titletv.setText(local.LocalizedString("Oops"));
							tv.setText(local.LocalizedString("Excited"));
							ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
							crossBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									excitedDiag.dismiss();
									paused = false;
									qrHelper.mCamera.startPreview();

								}
							});
							Button sharevoucherbtn = (Button) dialogView.findViewById(R.id.diagvouchbtnshare);
							sharevoucherbtn.setText("Ok");
							sharevoucherbtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									excitedDiag.dismiss();
									paused = false;
									qrHelper.mCamera.startPreview();

								}
							});
							excitedDiag.setOnCancelListener(resumeOnCancel);
							excitedDiag.show();
							shareprocessdialog.dismiss();

						}
					});

				}

				// The user is fetched and saved after every attempt, failed or not, so locally
				// stored user data follows the server. A failed fetch gives null.
				User user = Rest.get(User.class);

				if (user != null)
					user.Save(context);
				// The null check covers the case where the UI-thread Runnable has not yet created
				// the dialog.
				if (shareprocessdialog != null)
					shareprocessdialog.dismiss();
				return null;
			}

			// Runs on the UI thread, so the runOnUiThread calls below execute their Runnable at
			// once.
			protected void onPostExecute(Void v) {
				// A failed check-in only clears paused here; the preview itself is restarted by
				// the failure dialog's buttons.
				if (!checkinFailed) {
					if (showCheck) {
						if (isHurray) {
							mainActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE );
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
									final View dialogView = inflater.inflate(R.layout.diag_successqrvouch, null);
									dialogBuilder.setView(dialogView);
									final AlertDialog successscanvoucher = dialogBuilder.create();
									TextView titletvconf = (TextView) dialogView.findViewById(R.id.redeemttl);
									TextView tvconf = (TextView) dialogView.findViewById(R.id.redeemdesc);
									titletvconf.setText(local.LocalizedString("Hurray"));
				                    tvconf.setText(local.LocalizedString("ReceivedVoucher"));
				                    ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
				                    crossBtn.setOnClickListener(new View.OnClickListener() {

				                            @Override
				                            public void onClick(View v) {
				                                    successscanvoucher.dismiss();
				                                    paused = false;
				                                    qrHelper.mCamera.startPreview();

				                            }
				                    });
				                    Button checkbtn =(Button)dialogView.findViewById(R.id.checkqrbtn);
				                    checkbtn.setBackgroundResource(R.drawable.roundedshapefanlyblue);
				                    checkbtn.setText(local.LocalizedString("Check"));
				                    // Check opens VoucherView on the voucher kept by the
				                    // background work and hides the map button; the preview is not
				                    // restarted, as the scanner is left behind.
				                    checkbtn.setOnClickListener(new View.OnClickListener() {
				                        @Override
				                        public void onClick(View v)
				                        {
				                            successscanvoucher.dismiss();
				                            VoucherView curVoucherView =new VoucherView();
				                            curVoucherView.isCheckedVoucher = true;
				                            curVoucherView.checkedUserVoucher = curUserVoucher;
				                            btnMarkerBlueImage.setVisibility(View.INVISIBLE);
				                            mainActivity.pushFragment(curVoucherView);
				                        }
				                    });
				                    Button cancelqrcheck =(Button)dialogView.findViewById(R.id.cancelcheckbtn);
				                    cancelqrcheck.setText(local.LocalizedString("Cancel"));
				                    cancelqrcheck.setBackgroundResource(R.drawable.roundedshapefanlydarkblue);
				                    cancelqrcheck.setOnClickListener(new View.OnClickListener() {
				                        @Override
				                        public void onClick(View v)
				                        {
				                            successscanvoucher.dismiss();
				                            paused = false;
				                            qrHelper.mCamera.startPreview();

				                        }
				                    });
				                    
				                    successscanvoucher.setOnCancelListener(resumeOnCancel);
				                    successscanvoucher.show();

									// The processing dialog may already have been dismissed by the
									// background work, so it is dismissed only if still showing.
									if (shareprocessdialog.isShowing())
										shareprocessdialog.dismiss();
								}
							});

						} else {
							mainActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(mainActivity.LAYOUT_INFLATER_SERVICE );
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
									final View dialogView = inflater.inflate(R.layout.diag_successqrvouch, null);
									dialogBuilder.setView(dialogView);
									final AlertDialog successscanstore = dialogBuilder.create();
									TextView titletvconf = (TextView) dialogView.findViewById(R.id.redeemttl);
							        TextView tvconf = (TextView) dialogView.findViewById(R.id.redeemdesc);
							        titletvconf.setText(local.LocalizedString("Hurray"));
							        // curUserPoints fills the localized format string; with points
							        // 40 it substitutes "40".
							        tvconf.setText(String.format(local.LocalizedString("AndroidGotPoints"), curUserPoints));
									ImageButton crossBtn = (ImageButton) dialogView.findViewById(R.id.redcross);
									crossBtn.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											successscanstore.dismiss();
											paused = false;
											qrHelper.mCamera.startPreview();

										}
									});
									Button checkbtn =(Button)dialogView.findViewById(R.id.checkqrbtn);
				                    checkbtn.setText(local.LocalizedString("GoStore"));
				                    checkbtn.setBackgroundResource(R.drawable.roundedshapefanlyblue);
				                    checkbtn.setOnClickListener(new View.OnClickListener() {
				                        @Override
				                        public void onClick(View v)
				                        {
				                            // GoStore saves the check-in's store id under StoreId
				                            // before pushing StoreView, and leaves the preview
				                            // stopped.
				                            successscanstore.dismiss();
				                            preferences.edit().putInt("StoreId", check.Store_Id).commit();
				                            btnMarkerBlueImage.setVisibility(View.INVISIBLE);
				                            mainActivity.pushFragment(new StoreView());
				                        }
				                    });
				                    Button cancelqrcheck =(Button)dialogView.findViewById(R.id.cancelcheckbtn);
				                    cancelqrcheck.setText(local.LocalizedString("Cancel"));
				                    cancelqrcheck.setBackgroundResource(R.drawable.roundedshapefanlydarkblue);
				                    cancelqrcheck.setOnClickListener(new View.OnClickListener() {
				                        @Override
				                        public void onClick(View v)
				                        {
				                            successscanstore.dismiss();
				                            paused = false;
				                            qrHelper.mCamera.startPreview();

				                        }
				                    });
									successscanstore.setOnCancelListener(resumeOnCancel);
									successscanstore.show();
									shareprocessdialog.dismiss();
								}
							});

						}
					}
				} else
					paused = false;

			}

		}.execute();

	}

}
