/*
 * Shows one store voucher and lets the user redeem it, gift it by e-mail, or save it to their
 * vouchers. onViewCreated reads ids from the "Fanly" SharedPreferences, loads the Voucher,
 * UserVoucher and Store rows from the local database, fills the layout, and enables or dims the
 * buttons by points. Clicks go through onClick to Redeem, Gift or addUserVoucher. addUserVoucher
 * first posts a UserVoucher, writes its id under "VoucherId" and then calls Redeem or Gift, which
 * both read that key back. Network calls run in AsyncTasks on the thread pool. The voucherExpired
 * field links their background and UI phases and is reset at the end of each flow.
 */
package com.lannora.fanly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannora.generatedobjects.Gift;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.Store;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.generatedobjects.UserVoucher;
import com.lannora.generatedobjects.Voucher;
import com.lannora.generatedobjects.VoucherStatus;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.resource.ResourceException;

/**
 * Fragment whose buttons all call back into its own onClick, so the switch there decides which
 * flow a button starts.
 */
public class VoucherView extends BaseFragment implements OnClickListener {
	/**
	 * The voucher on screen, set in onViewCreated. Redeem, Gift and addUserVoucher all dereference
	 * it, so they rely on onViewCreated having loaded it first.
	 */
	Voucher voucher;

	ImageView ivCatImage;

	private ImageView homeBack;

	private AlertDialog redeemvouchdiagconf;

	private AlertDialog redeemvouchdiag;
	
	private AlertDialog incheckendiag;
	
	private AlertDialog sharevoucherdialog;
	
	private AlertDialog shareprocessdialog;

	/**
	 * True when no local user voucher backs the shown voucher. The click handlers then call
	 * addUserVoucher, so a user voucher is posted before Redeem or Gift runs. It also decides
	 * whether the redeem popup and Gift lower "voucherPrefCount".
	 */
	Boolean noUserVoucher;

	/**
	 * User voucher returned by the POST in Redeem's confirm path when none existed yet. The next
	 * step deletes it locally and then on the server.
	 */
	UserVoucher noVoucherYetVoucher;
	
	/**
	 * When non-null, onViewCreated uses it in place of the row found by "VoucherId". The save
	 * button marks it published, and Gift falls back to its id when no matching row is found.
	 */
	UserVoucher checkedUserVoucher;
	
	/**
	 * Picks the mode of the use button. When true, the top button is shown and the use button
	 * publishes checkedUserVoucher, which must then be non-null. When false, the use button
	 * redeems.
	 */
	boolean isCheckedVoucher;
	
	/**
	 * Set on worker threads whenever a server error message contains "Expired", and read in
	 * onPostExecute to choose between the expiry dialog and the success popup. Each flow sets it
	 * back to false at its end, so a later attempt starts clear.
	 */
	boolean voucherExpired = false;
	
	String storeName;
	
	Store currentStore;
	
	/**
	 * Stays null when the store has no bio, and null hides the whole bio section in onViewCreated.
	 */
	String storeBioDesc;
	
	Dialog checkingInDialog;
	
	/**
	 * Points balance of the user at this store. When null, onViewCreated skips the points check.
	 * Redeem's refresh step builds its GET query from its Id.
	 */
	UserStore userstore;
	
	private LocalizableString local;

	/**
	 * Parsed from voucher.PhotoURL in onViewCreated. The image is loaded only when parsing
	 * succeeded and left this non-null.
	 */
	URL url;

	/**
	 * Uptime in milliseconds of the last accepted use-button click. Starting at 0 lets the first
	 * click pass once the device has been up for 2.5 seconds.
	 */
	private long mLastClickTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last argument false keeps the inflater from attaching the view; the fragment
		// framework adds it to the container itself.
		return inflater.inflate(R.layout.fragment_voucher, container, false);
	}

	/**
	 * Loads the voucher and its store, fills the screen and sets the button states. Which voucher
	 * is shown depends on "VoucherId": with -1 or no value, "StoreVoucherId" names the voucher
	 * directly. Database errors are only logged.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final SharedPreferences preferences = MainActivity.getAppContext()
				.getSharedPreferences("Fanly", Context.MODE_PRIVATE);

		local = new LocalizableString();
		// Disk caching is set as the default for every displayImage call made through this loader.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mainActivity).defaultDisplayImageOptions(defaultOptions)
				.build();

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// Get tracker.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Voucher pagina");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		Button buttonTop = (Button) view.findViewById(R.id.voucher_top_button);
		Button buttonUse = (Button) view.findViewById(R.id.voucher_use_button);
		Button buttonGift = (Button) view.findViewById(R.id.voucher_gift_button);

		// Looked up in the activity's view tree, not in the fragment's view, like most views
		// below.
		ivCatImage = (ImageView) mainActivity
				.findViewById(R.id.ivCatImagev);
		
		Drawable _upArrow = getResources().getDrawable(
				R.drawable.backfanly2);
		mainActivity.getSupportActionBar()
				.setHomeAsUpIndicator(_upArrow);

		buttonGift.setText(local.LocalizedString("Gift"));

		
		TextView validTilltv = (TextView) view.findViewById(R.id.TextView01);
		validTilltv.setText(local.LocalizedString("ValidUntil"));

		// Save mode shows the extra top button and labels the use button for saving. Redeem mode
		// hides the top button.
		if (isCheckedVoucher) {
			buttonTop.setVisibility(View.VISIBLE);
			buttonUse.setBackgroundResource(R.drawable.roundedshapefanlyblue);
			buttonUse.setText(local.LocalizedString("SaveVoucherBtn"));
		} else {
			buttonTop.setVisibility(View.GONE);
			buttonUse.setBackgroundResource(R.drawable.roundedshapefanlynewgreen);
			buttonUse.setText(local.LocalizedString("Redeem"));
		}

		
		// -1 is the marker for "no user voucher chosen". Any other stored value, including 0,
		// takes the user-voucher path.
		if (preferences.getInt("VoucherId", -1) != -1) {
			noUserVoucher = false;

			try {
				// The key is known to exist here, so the fallback 1 passed to getInt is not used.
				UserVoucher userVoucher = new UserVoucher()
						.getObjectFromDb(mainActivity.getApplicationContext(),
								"Id=" + preferences.getInt("VoucherId", 1),
								null);
				if (checkedUserVoucher != null) {
					userVoucher = checkedUserVoucher;
				}
				// The voucher is found through the user voucher's Voucher_Id, so the stored id is
				// treated as a user-voucher id.
				if (userVoucher != null) {
					voucher = new Voucher()
							.getObjectFromDb(
									mainActivity.getApplicationContext(), "Id="
											+ userVoucher.Voucher_Id, null);
				} else {
					// With no matching user voucher row, the same stored id is used directly as a
					// voucher id, and the screen is marked as having no user voucher.
					voucher = new Voucher().getObjectFromDb(
							mainActivity.getApplicationContext(),
							"Id=" + preferences.getInt("VoucherId", 1), null);
					noUserVoucher = true;

					// A voucher that costs points cannot be used without a user voucher. For
					// example, with Points 50 both buttons are disabled and dimmed to 40%. With
					// Points 0 they stay active, and addUserVoucher then posts it as redeemed.
					if (voucher.Points != 0) {
						buttonUse.setEnabled(false);
						buttonGift.setEnabled(false);
						buttonUse.setTextColor(Color.parseColor("#FFFFFF"));
						buttonGift.setTextColor(Color.parseColor("#FFFFFF"));

						buttonUse.setAlpha(0.4f);
						buttonGift.setAlpha(0.4f);

					}
				}
				Store store = new Store().getObjectFromDb(
						mainActivity.getApplicationContext(),
						"Id=" + voucher.Store_Id, null);

				storeName = store.Name;
				currentStore = store;
				if (store.StoreBio != null) {
					storeBioDesc = store.StoreBio;
				}

				// Builds a drawable name from the category id, so ShopCategory_Id 3 gives
				// "shopcat3white". getIdentifier returns 0 when no drawable has that name.
				String imageName = "shopcat" + store.ShopCategory_Id + "white";
				Context context = ivCatImage.getContext();
				int id = context.getResources().getIdentifier(imageName,
						"drawable",
						mainActivity.getPackageName());
				ivCatImage.setImageResource(id);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			}
		} else {
			// Without a chosen user voucher, the voucher comes from "StoreVoucherId", and actions
			// must first create a user voucher.
			noUserVoucher = true;

			try {
				voucher = new Voucher().getObjectFromDb(
						mainActivity.getApplicationContext(), "Id="
								+ preferences.getInt("StoreVoucherId", 1), null);

				Store store = new Store().getObjectFromDb(
						mainActivity.getApplicationContext(),
						"Id=" + voucher.Store_Id, null);

				storeName = store.Name;
				currentStore = store;
				if (store.StoreBio != null) {
					storeBioDesc = store.StoreBio;
				}
				String imageName = "shopcat" + store.ShopCategory_Id + "white";
				Context context = ivCatImage.getContext();
				int id = context.getResources().getIdentifier(imageName,
						"drawable",
						mainActivity.getPackageName());
				ivCatImage.setImageResource(id);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			}
		}
		
		ImageView imageView = (ImageView) mainActivity
				.findViewById(R.id.voucher_imageView);

		TextView storeNameTextView = (TextView) mainActivity
				.findViewById(R.id.voucher_storeName_textView);
		
		TextView validUntilTextView = (TextView) mainActivity
				.findViewById(R.id.voucher_valid_until_textView);
		
		TextView titleTextView = (TextView) mainActivity
				.findViewById(R.id.voucher_title_textView);
		
		TextView descriptionTextView = (TextView) mainActivity
				.findViewById(R.id.voucher_description_textView);
		
		TextView storedescvoucher = (TextView) mainActivity
				.findViewById(R.id.storebiodesc);
		
		TextView storeTtlvoucher = (TextView) mainActivity
				.findViewById(R.id.storettl);

		// The store title and bio are shown only together. Without a bio, the dotted separator is
		// hidden as well.
		if (storeBioDesc != null) {
			storeTtlvoucher.setText(storeName);
			storedescvoucher.setText(storeBioDesc);
		} else {
			ImageView seperator = (ImageView) mainActivity
					.findViewById(R.id.voucher_dots4);
			seperator.setVisibility(View.GONE);
			storedescvoucher.setVisibility(View.GONE);
			storeTtlvoucher.setVisibility(View.GONE);
		}
		
		buttonUse.setOnClickListener(this);
		buttonGift.setOnClickListener(this);
		buttonTop.setOnClickListener(this);
		
		// Runs after the earlier Points check, so when the balance covers the cost it enables both
		// buttons again. For example, with balance 30 and cost 50 both buttons are disabled; with
		// balance 60 both are enabled.
		if(userstore != null && voucher != null){
			if(userstore.Points < voucher.Points){
				buttonUse.setEnabled(false);
				buttonGift.setEnabled(false);
				buttonUse.setTextColor(Color.parseColor("#FFFFFF"));
				buttonGift.setTextColor(Color.parseColor("#FFFFFF"));

				buttonUse.setAlpha(0.4f);
				buttonGift.setAlpha(0.4f);
			}else {
				buttonUse.setEnabled(true);
				buttonGift.setEnabled(true);
			}
		}

		// A malformed PhotoURL leaves url unchanged, and the exception is only logged.
		try {
			url = new URL(voucher.PhotoURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (url != null)
			imageLoader.displayImage(url.toString(), imageView);

		// Shows the expiry as two-digit day, two-digit month and four-digit year, separated by
		// dashes.
		String availableTill = (String) DateFormat.format("dd-MM-yyyy",
				voucher.AvailableTill);
		validUntilTextView.setText(availableTill);
		storeNameTextView.setText(storeName);
		titleTextView.setText(voucher.Title);
		descriptionTextView.setText(voucher.Description);

		// Tapping the store name opens that store's page.
		storeNameTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				SharedPreferences preferences = MainActivity.getAppContext()
						.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
				// commit writes synchronously, so "StoreId" holds the new value before StoreView
				// is created.
				preferences.edit().putInt("StoreId", voucher.Store_Id).commit();
				mainActivity.setMenuEnabled(true);
				mainActivity.mMenuDrawer
						.setDrawerIndicatorEnabled(true);
				mainActivity.setFragment(new StoreView());
			}

		});

		// Repeats the category icon lookup from the stored store and makes the icon visible, which
		// the earlier branches do not do.
		if (currentStore != null) {
			String imageName = "shopcat" + currentStore.ShopCategory_Id + "white";
			Context context = ivCatImage.getContext();
			int id = context.getResources().getIdentifier(imageName,
					"drawable",
					mainActivity.getPackageName());
			ivCatImage.setImageResource(id);
			ivCatImage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sends each button to its flow. Without a user voucher, addUserVoucher runs first and calls
	 * Redeem or Gift itself once its POST finishes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The top button always redeems, in either mode.
		case R.id.voucher_top_button:
			if (noUserVoucher) {
				addUserVoucher(false);

			} else {
				Redeem();
			}

			break;
		case R.id.voucher_gift_button:
			if (noUserVoucher) {
				addUserVoucher(true);
			} else {
				Gift();
			}

			break;
		case R.id.voucher_use_button:
			// mis-clicking prevention, using threshold of 2500 ms
			if (SystemClock.elapsedRealtime() - mLastClickTime >= 2500) {
				mLastClickTime = SystemClock.elapsedRealtime();
				// In redeem mode the use button behaves like the top button. In save mode it
				// publishes checkedUserVoucher and shows a confirmation dialog.
				if (!isCheckedVoucher) {
					if (noUserVoucher) {
						addUserVoucher(false);

					} else {
						Redeem();
					}

				} else {
					// The PATCH sends only IsPublished = true for the row whose ID is in the
					// query. Its result is not awaited or checked.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							RestHelper Rest = new RestHelper(
									MainActivity.getAppContext());
							UserVoucher patchvoucher = new UserVoucher();
							patchvoucher.IsPublished = true;
							Rest.patch(UserVoucher.class, patchvoucher,
									"?ID=" + checkedUserVoucher.Id);

							return null;
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {
							});

					// The local copy is marked and saved at once, without waiting for the PATCH
					// above.
					checkedUserVoucher.IsPublished = true;
					checkedUserVoucher.Save(MainActivity.getAppContext());

					local = new LocalizableString();
					mainActivity.mMenuDrawer.getMenuView();
					final SharedPreferences preferences = MainActivity
							.getAppContext().getSharedPreferences("Fanly",
									Context.MODE_PRIVATE);
					// The count is read before the increment, so 4 becomes 5.
					final int newVoucherCount = preferences.getInt(
							"voucherPrefCount", 0);

					// This runs on the UI thread already, so runOnUiThread runs the runnable
					// immediately.
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {

							Editor editor = preferences.edit();
							editor.putInt("voucherPrefCount", newVoucherCount + 1)
									.commit();
						}
					});

					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// inflate dialog
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							mainActivity);

					// Reuses the share-dialog layout with save texts. Its button leads to
					// MyVouchers instead of sharing.
					View dialogView = inflater.inflate(
							R.layout.diag_sharevoucher, null);

					dialogBuilder.setView(dialogView);

					final AlertDialog savevoucherdiag = dialogBuilder.create();

					TextView titletv = (TextView) dialogView
							.findViewById(R.id.tvLogin);

					TextView tv = (TextView) dialogView
							.findViewById(R.id.sharevouchertv);

					titletv.setText(local.LocalizedString("Hurray"));
					tv.setText(local.LocalizedString("saveVoucher"));

					ImageButton crossBtn = (ImageButton) dialogView
							.findViewById(R.id.redcross);
					crossBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							savevoucherdiag.dismiss();

						}
					});

					Button sharevoucherbtn = (Button) dialogView
							.findViewById(R.id.diagvouchbtnshare);
					sharevoucherbtn.setText(local.LocalizedString("MyVouchers"));

					sharevoucherbtn
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									savevoucherdiag.dismiss();
									// The hamburger icon replaces the back arrow, because
									// MyVouchers is a top-level screen.
									mainActivity.setFragment(new MyVouchers());

									Drawable _upArrow = getResources()
											.getDrawable(
													R.drawable.hamb3bigwhite);
									mainActivity.getSupportActionBar()
											.setHomeAsUpIndicator(_upArrow);

								}
							});
					savevoucherdiag.show();

				}

			}

			break;
		default:
		}
	}

	/**
	 * Builds three dialogs and shows only the first question dialog. Yes there opens the confirm
	 * dialog 300 ms later. Confirm deletes the user voucher on the server, which redeems it, or
	 * posts one first if none matches. It then shows the success popup or the expiry dialog. The
	 * expiry dialog built first is shown only from server-error paths.
	 */
	public void Redeem() {
		final SharedPreferences preferences = MainActivity.getAppContext()
				.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
		UserVoucher mUserVoucher = null;
		Voucher mCurrentVoucher = null;
		try {
			// The fallback of 1 is used if "VoucherId" is missing. If no row matches, or the row
			// is of another voucher (an id left from before), mUserVoucherf is null, and the
			// confirm handler then takes the path that posts a new user voucher.
			mUserVoucher = new UserVoucher().getObjectFromDb(
					mainActivity.getApplicationContext(),
					"Id=" + preferences.getInt("VoucherId", 1), null);
			if (mUserVoucher != null && mUserVoucher.Voucher_Id != voucher.Id)
				mUserVoucher = null;
			mCurrentVoucher = voucher;
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
		} catch (java.lang.InstantiationException e2) {
			e2.printStackTrace();
		}

		// A final copy, so the anonymous click handler and tasks below can read the user voucher
		// found here.
		final UserVoucher mUserVoucherf = mUserVoucher;

		// Built ahead and shown later from worker-thread error paths through runOnUiThread. Its Ok
		// button only dismisses the dialog.
		CustomDialog.Builder customBuilderExpire = new CustomDialog.Builder(
				mainActivity);
		customBuilderExpire
				.setTitle(local.LocalizedString("VoucherExpiredTitle"))
				.setMessage(local.LocalizedString("VoucherExpiredDesc"))
				.setPositiveButton("Ok",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		final Dialog dialogExpire = customBuilderExpire.create(R.layout.diag);

		// show at the bottom, full width
		Window windowExpire = dialogExpire.getWindow();
		WindowManager.LayoutParams wlpExpire = windowExpire.getAttributes();
		wlpExpire.gravity = Gravity.BOTTOM;
		windowExpire.setAttributes(wlpExpire);

		dialogExpire.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// dialog animation
		dialogExpire.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

		// confirm redeem dialog
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				mainActivity);

		View dialogView = inflater.inflate(R.layout.diag_redeemvouchconfirm,
				null);

		dialogBuilder.setView(dialogView);

		// Kept in a field, because the Yes button of the first dialog and the later onPostExecute
		// methods show and dismiss it.
		redeemvouchdiagconf = dialogBuilder.create();

		TextView titletv = (TextView) dialogView.findViewById(R.id.redeemttl);

		TextView tv = (TextView) dialogView.findViewById(R.id.redeemdesc);

		// mCurrentVoucher comes from the voucher field, which must already be set. If it is null,
		// this line throws.
		titletv.setText(mCurrentVoucher.Title);
		tv.setText(local.LocalizedString("GiveCashierAndroid"));

		ImageButton crossBtn = (ImageButton) dialogView
				.findViewById(R.id.redcross);
		crossBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				redeemvouchdiagconf.dismiss();

			}
		});

		Button confirmuse = (Button) dialogView.findViewById(R.id.redeemconfirm);
		confirmuse.setText(local.LocalizedString("Redeem"));

		// The confirm button starts the server work. Which path runs depends on whether a matching
		// user voucher was found when Redeem was called.
		confirmuse.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				redeemvouchdiagconf.dismiss();
				
				if (mUserVoucherf == null) {
					// Three chained tasks: the POST creates a user voucher, its onPostExecute
					// deletes it locally and starts the server DELETE, and that task's
					// onPostExecute refreshes the store points.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							RestHelper Rest = new RestHelper(
									MainActivity.getAppContext());
							try {
								UserVoucher curuserVoucher = new UserVoucher();
								curuserVoucher.Voucher_Id = voucher.Id;
								
								// RestHelper.post answers most refusals with null; the catch
								// then reads the refusal.
								noVoucherYetVoucher = Rest.post(
										UserVoucher.class, curuserVoucher, "");
								if (noVoucherYetVoucher == null)
									throw new IllegalStateException("UserVoucher refused");

							} catch (Exception e) {
								// The text from Rest.responseText is parsed as JSON and its
								// "ExceptionMessage" read. A missing key throws JSONException,
								// which is only logged and leaves voucherExpired unchanged.
								try {
									String respEnt = Rest.responseText("{}");
									JSONObject jsonObj = new JSONObject(respEnt);
									String message = jsonObj
											.getString("ExceptionMessage");
									System.out.println("Error message voucher: "
											+ message);
									// A plain substring test: any message containing "Expired"
									// counts as an expired voucher.
									if (message.contains("Expired")) {
										voucherExpired = true;
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

								e.printStackTrace();
							}

							return null;

						}

						@Override
						protected void onPostExecute(Void v) {
							// Runs on the UI thread. This expiry dialog's Ok button also switches
							// to MyVouchers, unlike the prebuilt one.
							if (voucherExpired) {
								CustomDialog.Builder customBuilderExpire = new CustomDialog.Builder(
										mainActivity);
								customBuilderExpire
										.setTitle(
												local.LocalizedString("VoucherExpiredTitle"))
										.setMessage(
												local.LocalizedString("VoucherExpiredDesc"))
										.setPositiveButton(
												"Ok",
												new android.content.DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														mainActivity
																.setFragment(new MyVouchers());
														mainActivity.mMenuDrawer.setDrawerIndicatorEnabled(true);
													}
												});

								final Dialog dialogExpire = customBuilderExpire
										.create(R.layout.diag);

								// show at the bottom, full width
								Window windowExpire = dialogExpire.getWindow();
								WindowManager.LayoutParams wlpExpire = windowExpire
										.getAttributes();
								wlpExpire.gravity = Gravity.BOTTOM;
								windowExpire.setAttributes(wlpExpire);

								dialogExpire
										.getWindow()
										.setLayout(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.WRAP_CONTENT);

								// dialog animation
								dialogExpire.getWindow()
										.getAttributes().windowAnimations = R.style.dialog_animation;
								dialogExpire.show();
							} else if (noVoucherYetVoucher != null) {
								try {
									// The local row is removed before the server DELETE is sent.
									noVoucherYetVoucher
											.deleteObjectFromDb(MainActivity.getAppContext());

								} catch (SQLiteException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (java.lang.InstantiationException e) {
									e.printStackTrace();
								} catch (ResourceException nex) {
									nex.printStackTrace();
								}

								new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(
											Void... params) {
										RestHelper Rest = new RestHelper(
												MainActivity.getAppContext());
										try {

											// Deleting the user voucher on the server is the
											// redeem step itself.
											Rest.delete(UserVoucher.class,
													"?id="
															+ noVoucherYetVoucher.Id);

										} catch (Exception e) {
											try {
												String respEnt = Rest.responseText("{}");
												JSONObject jsonObj = new JSONObject(
														respEnt);
												String message = jsonObj
														.getString("ExceptionMessage");
												System.out
														.println("Expired?!?!?!?: "
																+ message);
												// On expiry, the prebuilt dialog is shown and the
												// app switches to MyStores with the menu opened.
												if (message.contains("Expired")) {
													voucherExpired = true;

													mainActivity
															.runOnUiThread(new Runnable() {
																public void run() {
																	dialogExpire.show();

																	mainActivity.mMenuDrawer.setDrawerIndicatorEnabled(true);
																	mainActivity.mMenuDrawer.openMenu();
																	mainActivity.setFragment(new MyStores());
																}
															});

												}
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

										// The confirm dialog was already dismissed in the click
										// handler, so this second dismiss has no visible effect.
										redeemvouchdiagconf.dismiss();
										// Only a successful redeem refreshes the points and shows
										// the success popup.
										if (!voucherExpired) {
											
											new AsyncTask<Void, Void, Void>() {

												@Override
												protected Void doInBackground(
														Void... params) {
													RestHelper Rest = new RestHelper(
															MainActivity
																	.getAppContext());
													try {

														// Fetches the user-store rows for userstore.Id and
														// saves each one, so the local points match the
														// server. Any exception here, including a null
														// userstore, is caught and only logged.
														UserStore[] stores = Rest
																.get(UserStore[].class,
																		"?ID="
																				+ userstore.Id);
														for (UserStore store : stores) {
															store.Save(MainActivity
																	.getAppContext());
														}

													} catch (Exception e) {
														e.printStackTrace();
													}

													return null;
												}
											}.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new Void[] {});

											// The popup is sized to the full display in pixels and
											// is focusable, which the last constructor argument
											// sets.
											DisplayMetrics metrics = new DisplayMetrics();
											getActivity()
													.getWindowManager()
													.getDefaultDisplay()
													.getMetrics(metrics);
											LayoutInflater inflater = (LayoutInflater) getActivity()
													.getSystemService(
															Context.LAYOUT_INFLATER_SERVICE);

											// inflate popup layout
											final PopupWindow pw = new PopupWindow(
													inflater.inflate(
															R.layout.redeem_success,
															null, true),
													metrics.widthPixels,
													metrics.heightPixels, true);

											TextView pwTitle = (TextView) pw
													.getContentView()
													.findViewById(R.id.title);

											pwTitle.setText(local
													.LocalizedString("SucceededTitleAndroid"));

											TextView pwDescription = (TextView) pw
													.getContentView()
													.findViewById(R.id.message);

											pwDescription.setText(local
													.LocalizedString("SucceededDescAndroid"));

											Button backStore = (Button) pw
													.getContentView()
													.findViewById(
															R.id.backToStores);

											backStore
													.setText(local
															.LocalizedString("BackStoreAndroid"));

											backStore
													.setOnClickListener(new View.OnClickListener() {

														
														public void onClick(
																View v) {
															pw.dismiss();

															mainActivity.mMenuDrawer
																	.getMenuView();
															final SharedPreferences preferences = MainActivity
																	.getAppContext()
																	.getSharedPreferences(
																			"Fanly",
																			Context.MODE_PRIVATE);
															// The count is read when the back button is pressed.
															// With 5 stored and noUserVoucher true, it becomes
															// 4.
															final int newVoucherCount = preferences
																	.getInt("voucherPrefCount",
																			0);
															if (noUserVoucher) {
																mainActivity
																		.runOnUiThread(new Runnable() {
																			public void run() {

																				Editor editor = preferences
																						.edit();
																				editor.putInt(
																						"voucherPrefCount",
																						newVoucherCount - 1)
																						.commit();
																			}
																		});
															}

															Drawable upArrow = getResources()
																	.getDrawable(
																			R.drawable.hamb3bigwhite);
															mainActivity
																	.getSupportActionBar()
																	.setHomeAsUpIndicator(
																			upArrow);

															mainActivity.mMenuDrawer
																	.setDrawerIndicatorEnabled(true);

															mainActivity.mMenuDrawer
																	.openMenu();

															Drawable _upArrow = mainActivity
																	.getResources()
																	.getDrawable(
																			R.drawable.hamb3bigwhite);
															mainActivity.getSupportActionBar()
																	.setHomeAsUpIndicator(
																			_upArrow);

															mainActivity
																	.setFragment(new MyStores());

														}
													});

											// The action bar height comes from the theme and stays
											// 0 if the attribute does not resolve. It is passed as
											// the y offset, so the centred popup moves down by
											// that many pixels.
											pw.setAnimationStyle(R.style.PopupWindowAnimation);
											TypedValue tv = new TypedValue();
											int actionBarHeight = 0;
											if (mainActivity.getTheme()
													.resolveAttribute(
															android.R.attr.actionBarSize,
															tv, true))
												actionBarHeight = TypedValue
														.complexToDimensionPixelSize(
																tv.data,
																getResources()
																		.getDisplayMetrics());
											pw.showAtLocation(
													mainActivity
															.getWindow()
															.getDecorView()
															.getRootView(),
													Gravity.CENTER, 0,
													actionBarHeight);

										}
										// Reset after either outcome, so the next redeem or gift
										// starts without the expired flag.
										voucherExpired = false;
									}
								}.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[] {});

							}

						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});

				} else {
					// A matching user voucher exists, so the redeem is a single server DELETE of
					// that row.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							RestHelper Rest = new RestHelper(
									MainActivity.getAppContext());
							try {

								Rest.delete(UserVoucher.class, "?id="
										+ mUserVoucherf.Id);

							} catch (Exception e) {
								try {
									String respEnt = Rest.responseText("{}");
									JSONObject jsonObj = new JSONObject(respEnt);
									String message = jsonObj
											.getString("ExceptionMessage");
									System.out.println("Expired?!?!?!?: "
											+ message);
									if (message.contains("Expired")) {
										voucherExpired = true;

										mainActivity
												.runOnUiThread(new Runnable() {
													public void run() {
														dialogExpire.show();

														mainActivity.mMenuDrawer
																.setDrawerIndicatorEnabled(true);
														mainActivity.mMenuDrawer
																.openMenu();
														mainActivity
																.setFragment(new MyStores());
													}
												});

									}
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
							// Runs on the UI thread after the DELETE, whatever its outcome.
							redeemvouchdiagconf.dismiss();
							if (!voucherExpired) {
								DisplayMetrics metrics = new DisplayMetrics();
								getActivity().getWindowManager()
										.getDefaultDisplay().getMetrics(metrics);
								LayoutInflater inflater = (LayoutInflater) getActivity()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);

								// inflate popup layout
								final PopupWindow pw = new PopupWindow(inflater
										.inflate(R.layout.redeem_success, null,
												false), metrics.widthPixels,
										metrics.heightPixels, true);

								TextView pwTitle = (TextView) pw
										.getContentView().findViewById(
												R.id.title);

								pwTitle.setText(local
										.LocalizedString("SucceededTitleAndroid"));

								TextView pwDescription = (TextView) pw
										.getContentView().findViewById(
												R.id.message);
								pwDescription.setText(local
										.LocalizedString("SucceededDescAndroid"));

								Button backStore = (Button) pw.getContentView()
										.findViewById(R.id.backToStores);
								backStore
										.setText(local
												.LocalizedString("BackStoreAndroid"));

								// The count is lowered when the popup is built, not when its
								// button is pressed. It is skipped only for a loaded voucher whose
								// VoucherStatus_Id is 2. For example, status 3 turns a count of 5
								// into 4.
								if (voucher != null) {
									if (voucher.VoucherStatus_Id != 2) {
										mainActivity.mMenuDrawer
												.getMenuView();
										final SharedPreferences preferences = MainActivity
												.getAppContext()
												.getSharedPreferences("Fanly",
														Context.MODE_PRIVATE);
										final int newVoucherCount = preferences
												.getInt("voucherPrefCount", 0);
										mainActivity
												.runOnUiThread(new Runnable() {
													public void run() {

														Editor editor = preferences
																.edit();
														editor.putInt(
																"voucherPrefCount",
																newVoucherCount - 1)
																.commit();
													}
												});
									}
								} else {
									mainActivity.mMenuDrawer
											.getMenuView();
									final SharedPreferences preferences = MainActivity
											.getAppContext()
											.getSharedPreferences("Fanly",
													Context.MODE_PRIVATE);
									final int newVoucherCount = preferences
											.getInt("voucherPrefCount", 0);
									mainActivity
											.runOnUiThread(new Runnable() {
												public void run() {

													Editor editor = preferences
															.edit();
													editor.putInt(
															"voucherPrefCount",
															newVoucherCount - 1)
															.commit();
												}
											});
								}
								// The back button only navigates. The count was already changed
								// above.
								backStore
										.setOnClickListener(new View.OnClickListener() {

											public void onClick(View v) {
												pw.dismiss();

												mainActivity.mMenuDrawer
														.setDrawerIndicatorEnabled(true);

												mainActivity.mMenuDrawer
														.openMenu();

												Drawable _upArrow = mainActivity
														.getResources()
														.getDrawable(
																R.drawable.hamb3bigwhite);
												mainActivity
														.getSupportActionBar()
														.setHomeAsUpIndicator(
																_upArrow);

												mainActivity
														.setFragment(new MyStores());
											}
										});

								pw.setAnimationStyle(R.style.PopupWindowAnimation);
								TypedValue tv = new TypedValue();
								int actionBarHeight = 0;
								if (mainActivity
										.getTheme()
										.resolveAttribute(
												android.R.attr.actionBarSize,
												tv, true))
									actionBarHeight = TypedValue
											.complexToDimensionPixelSize(
													tv.data, getResources()
															.getDisplayMetrics());
								// This popup is anchored to the activity's root layout view, while
								// the other redeem path uses the decor view.
								pw.showAtLocation((View) getActivity().findViewById(
										R.id.rootRelativeLayout),
										Gravity.CENTER, 0, actionBarHeight);
							}
							voucherExpired = false;
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});

					// The local row is deleted right after the task starts, on the UI thread,
					// without waiting for the server's answer.
					try {
						mUserVoucherf
								.deleteObjectFromDb(MainActivity.getAppContext());

					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (java.lang.InstantiationException e) {
						e.printStackTrace();
					} catch (ResourceException nex) {
						nex.printStackTrace();
					}

				}

			}
		});

		LayoutInflater inflater1 = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate dialog
		AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(
				mainActivity);

		View dialogView1 = inflater1.inflate(
				R.layout.diag_redeemvouch, null);

		dialogBuilder1.setView(dialogView1);

		// This first dialog only asks whether to redeem. The work is done by the confirm dialog
		// built above.
		redeemvouchdiag = dialogBuilder1.create();

		TextView titletvconf = (TextView) dialogView1
				.findViewById(R.id.redeemttl);

		TextView tvconf = (TextView) dialogView1
				.findViewById(R.id.redeemdesc);

		titletvconf.setText(local.LocalizedString("RedeemVoucherAndroid"));
		tvconf.setText(local.LocalizedString("ChangeVoucherAndroid"));

		ImageButton crossBtn1 = (ImageButton) dialogView1
				.findViewById(R.id.redcross);
		crossBtn1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				redeemvouchdiag.dismiss();

			}
		});

		Button usevouchconf = (Button) dialogView1
				.findViewById(R.id.redeemyes);
		usevouchconf.setText(local.LocalizedString("Yes"));

		// The 300 ms delay lets this dialog close before the confirm dialog opens. The Handler
		// posts to the UI thread's looper.
		usevouchconf.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				redeemvouchdiag.dismiss();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						redeemvouchdiagconf.show();

					}
				}, 300);

			}
		});

		Button cancelvouch = (Button) dialogView1
				.findViewById(R.id.redeemcancel);
		cancelvouch.setText(local.LocalizedString("Cancel"));

		cancelvouch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				redeemvouchdiag.dismiss();

			}
		});

		new CustomDialog.Builder(mainActivity);

		// Only the question dialog is shown here. The confirm dialog opens only through its Yes
		// button.
		redeemvouchdiag.show();
	}
	
	/**
	 * Creates a user voucher for the shown voucher on the server, then continues with Redeem when
	 * isGift is false or Gift when it is true. The follow-up always runs, even when the POST
	 * failed.
	 */
	public void addUserVoucher(Boolean isGift) {
		final SharedPreferences preferences = MainActivity.getAppContext()
				.getSharedPreferences("Fanly", Context.MODE_PRIVATE);

		final UserVoucher userVoucher = new UserVoucher();
		userVoucher.Voucher_Id = voucher.Id;

		// Records the chosen voucher id under "NumberVoucher" before the POST.
		preferences.edit().putInt("NumberVoucher", voucher.Id).commit();
		VoucherStatus status = null;
		// A voucher that costs no points is posted already carrying the status whose Title is
		// 'Redeemed', found in the local database.
		if (voucher.Points == 0) {
			try {
				status = new VoucherStatus().getObjectFromDb(
						MainActivity.getAppContext(), "Title='Redeemed'", null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			}
			userVoucher.VoucherStatus_Id = status.Id;
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				RestHelper Rest = new RestHelper(MainActivity.getAppContext());
				UserVoucher postedvoucher = null;
				try {
					postedvoucher = Rest.post(UserVoucher.class, userVoucher,
							"");
				} catch (Exception e) {
					try {
						// The error text is parsed like in Redeem: only an "ExceptionMessage"
						// containing "Expired" sets the flag.
						String respEnt = Rest.responseText("{}");
						JSONObject jsonObj = new JSONObject(respEnt);
						String message = jsonObj.getString("ExceptionMessage");
						System.out.println("Error message voucher: " + message);
						if (message.contains("Expired")) {
							voucherExpired = true;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					e.printStackTrace();
				}

				// The new row is saved and its id stored under "VoucherId" only when the POST
				// returned an object and the voucher has not expired.
				if (postedvoucher != null) {
					if (!voucherExpired) {
						postedvoucher.Save(MainActivity.getAppContext());
						preferences.edit().putInt("VoucherId", postedvoucher.Id)
								.commit();
					}
				}
				return null;

			}

			@Override
			protected void onPostExecute(Void v) {
				if (!isGift) {
					// Redeem and Gift run only after the POST finishes, because both read
					// "VoucherId" from preferences, and doInBackground has just written the new id
					// there. If the POST failed or the voucher had expired, "VoucherId" keeps its
					// old value, and the follow-up flow takes the row it points to only when that
					// row is of this voucher.
					Redeem();
				} else {
					 Gift();
				}
			}
		}.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

	}
	
	/**
	 * Shows the gift dialog. Its E-mail button shows a progress dialog and runs a task that posts
	 * a Gift, removes the local user voucher and refreshes points and user data. The task then
	 * returns a mail chooser intent, which onPostExecute starts with request code 4221.
	 */
	public void Gift() {
		// share voucher

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				mainActivity);

		View dialogView = inflater.inflate(R.layout.diag_sharevoucher,
				null);

		dialogBuilder.setView(dialogView);

		sharevoucherdialog = dialogBuilder.create();

		TextView titletv = (TextView) dialogView
				.findViewById(R.id.tvLogin);

		TextView tv = (TextView) dialogView
				.findViewById(R.id.sharevouchertv);

		titletv.setText(local.LocalizedString("GiftVoucher"));
		tv.setText(local.LocalizedString("ChooseDescVoucherAndroid"));

		ImageButton crossBtn = (ImageButton) dialogView
				.findViewById(R.id.redcross);
		crossBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sharevoucherdialog.dismiss();

			}
		});

		Button sharevoucherbtn = (Button) dialogView
				.findViewById(R.id.diagvouchbtnshare);
		// The share button is labelled "E-mail" without localization.
		sharevoucherbtn.setText("E-mail");

		sharevoucherbtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sharevoucherdialog.dismiss();
				
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// inflate dialog
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						mainActivity);

				View dialogView = inflater
						.inflate(R.layout.diag_sharevoucherprocessing,
								null);

				dialogBuilder.setView(dialogView);

				shareprocessdialog = dialogBuilder
						.create();

				TextView titletv = (TextView) dialogView
						.findViewById(R.id.tvLogin);

				titletv.setText(local.LocalizedString("SendGift"));

				// Already on the UI thread, so the progress dialog is shown at once, before the
				// task starts.
				mainActivity
						.runOnUiThread(
								new Runnable() {
									public void run() {
										shareprocessdialog
												.show();
									}
								});

				new AsyncTask<Void, Void, Intent>() {

					@Override
					protected Intent doInBackground(
							Void... params) {
						final SharedPreferences preferences = MainActivity
								.getAppContext()
								.getSharedPreferences(
										"Fanly",
										Context.MODE_PRIVATE);
						User currentUser = null;
						UserVoucher userVoucher = null;
						Store store = null;
						User profile = null;
						try {
							// sqlEscapeString wraps the value in single quotes and doubles inner
							// quotes, so a'b becomes 'a''b'. An empty stored name gives ''.
							currentUser = new User()
									.getObjectFromDb(
											mainActivity
													.getApplicationContext(),
											"FirstName="
													+ DatabaseUtils.sqlEscapeString(
															preferences
																	.getString(
																			"FirstName",
																			"")),
											null);
							// "VoucherId" normally holds the id just written by addUserVoucher, or
							// the one chosen before this screen opened.
							userVoucher = new UserVoucher()
									.getObjectFromDb(
											mainActivity
													.getApplicationContext(),
											"Id="
													+ preferences
															.getInt(
																	"VoucherId",
																	1),
											null);
							store = new Store()
									.getObjectFromDb(
											mainActivity
													.getApplicationContext(),
											"Id="
													+ voucher.Store_Id,
											null);
							// The user is matched by "Username" as an e-mail address.
							// String.valueOf turns a missing value into the text "null", which is
							// then searched for.
							profile = new User()
									.getObjectFromDb(
											mainActivity
													.getApplicationContext(),
											"EmailAddress="
													+ DatabaseUtils.sqlEscapeString(
															String.valueOf(preferences
																	.getString(
																			"Username",
																			null))),
											null);
						} catch (IllegalAccessException e1) {
							e1.printStackTrace();
						} catch (java.lang.InstantiationException e1) {
							e1.printStackTrace();
						}

						// a "VoucherId" left from before may name a user voucher of another voucher
						if (userVoucher != null && userVoucher.Voucher_Id != voucher.Id)
							userVoucher = null;
						Gift gift = new Gift();
						// The gift carries the user's own e-mail address from the profile row.
						gift.EmailAddress = profile.EmailAddress;
						// Uses the row matched by "VoucherId" first, then checkedUserVoucher. If
						// neither exists, the gift is posted with no user-voucher id set.
						if (userVoucher != null) {
							gift.UserVoucher_Id = userVoucher.Id;
						} else {
							if (checkedUserVoucher != null) {
								gift.UserVoucher_Id = checkedUserVoucher.Id;
							}
						}

						RestHelper Rest = new RestHelper(
								MainActivity.getAppContext());
						// Stays null when the POST fails, and null stops both the local delete and
						// the mail intent below.
						Gift giftcode = null;
						try {
							giftcode = Rest.post(
									Gift.class, gift, "");
							if (giftcode == null)
								throw new IllegalStateException("Gift refused");

						} catch (Exception e) {
							try {
								String respEnt = Rest.responseText("{}");
								JSONObject jsonObj = new JSONObject(
										respEnt);
								String message = jsonObj
										.getString("ExceptionMessage");
								// On expiry the dialog is built and shown on the UI thread. Its
								// localized Ok button leads to MyVouchers.
								if (message.contains("Expired")) {
									voucherExpired = true;

									mainActivity
											.runOnUiThread(new Runnable() {
												public void run() {
													CustomDialog.Builder customBuilderExpire = new CustomDialog.Builder(
															mainActivity);
													customBuilderExpire
															.setTitle(
																	local
																			.LocalizedString("VoucherExpiredTitle"))
															.setMessage(
																	local
																			.LocalizedString("VoucherExpiredDesc"))
															.setPositiveButton(
																	local
																			.LocalizedString("Ok"),
																	new android.content.DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			dialog.dismiss();
																			mainActivity
																					.setFragment(new MyVouchers());

																			mainActivity.mMenuDrawer
																					.setDrawerIndicatorEnabled(true);
																		}
																	});

													final Dialog dialogExpire = customBuilderExpire
															.create(R.layout.diag);

													// show at the bottom,
													// full width
													Window windowExpire = dialogExpire
															.getWindow();
													WindowManager.LayoutParams wlpExpire = windowExpire
															.getAttributes();
													wlpExpire.gravity = Gravity.BOTTOM;
													windowExpire
															.setAttributes(wlpExpire);

													dialogExpire
															.getWindow()
															.setLayout(
																	ViewGroup.LayoutParams.MATCH_PARENT,
																	ViewGroup.LayoutParams.WRAP_CONTENT);

													// dialog animation
													dialogExpire
															.getWindow()
															.getAttributes().windowAnimations = R.style.dialog_animation;
													dialogExpire
															.show();

												}
											});

								}
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

						// The local user voucher is deleted once the Gift POST succeeded.
						if (userVoucher != null && giftcode != null) {
							try {
								userVoucher
										.deleteObjectFromDb(MainActivity
												.getAppContext());

								// The count is lowered only when the screen opened with a user
								// voucher. With 3 stored, it becomes 2.
								if (!noUserVoucher) {
									mainActivity.mMenuDrawer
											.getMenuView();
									final SharedPreferences preferencesnew = MainActivity
											.getAppContext()
											.getSharedPreferences(
													"Fanly",
													Context.MODE_PRIVATE);
									final int newVoucherCount = preferencesnew
											.getInt(
													"voucherPrefCount",
													0);
									mainActivity
											.runOnUiThread(new Runnable() {
												public void run() {

													Editor editor = preferencesnew
															.edit();
													editor.putInt(
															"voucherPrefCount",
															newVoucherCount - 1)
															.commit();
												}
											});
								}

							} catch (SQLiteException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (java.lang.InstantiationException e) {
								e.printStackTrace();
							}
						}
						// giftcode, store and currentUser are all used below.
						Intent mail = null;
						if (!voucherExpired && giftcode != null) {
							// Fetches the user-store rows without a query and saves them, so local
							// point balances reflect the gift.
							UserStore[] updatedStore = Rest
									.get(UserStore[].class);
							// a failed fetch gives null and saves nothing
							if (updatedStore != null)
								for (UserStore s : updatedStore) {
									s.Save(MainActivity
											.getAppContext());
								}

							// Refreshes the current user; a null result saves nothing.
							User user = Rest.get(User.class);
							if (user != null)
								user.Save(MainActivity.getAppContext());

							local = new LocalizableString();
							String subject = "Fanly gift";

							// The localized template takes its format arguments in this order:
							// voucher title, store name, gift code, the localized app-store link
							// text and the sender's first name.
							String bodyMessage = String
									.format(local
											.LocalizedString("AndroidLiveGiftVoucher"),
											voucher.Title,
											store.Name,
											giftcode.VoucherGuid,
											local.LocalizedString("AppstoreLink"),
											currentUser.FirstName);

							Intent emailActivity = new Intent(
									Intent.ACTION_SEND);

							// The body is HTML, and Html.fromHtml turns it into styled text for
							// mail apps that accept it.
							emailActivity.setType("text/html");
							emailActivity
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											subject);

							emailActivity
									.putExtra(
											android.content.Intent.EXTRA_TEXT,
											Html.fromHtml(bodyMessage));
							// createChooser lets the user pick the mail app, with the given string
							// as the chooser title.
							mail = Intent.createChooser(
									emailActivity,
									"Select your Email Provider :");
						}

						// Reset on the worker thread before returning, so the next flow starts
						// without the expired flag.
						voucherExpired = false;
						return mail;
					}

					@Override
					protected void onPostExecute(Intent mail) {
						// The progress dialog always closes. The mail chooser starts only when the
						// gift succeeded.
						shareprocessdialog.dismiss();
						if (mail != null)
							mainActivity.startActivityForResult(mail, 4221);
					}
				}.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});

			}
		});
		
		sharevoucherdialog.show();
		
	}
	
	/**
	 * Puts the default Bluetooth adapter into the requested state. It returns the result of enable
	 * or disable when a change is needed, or true when the adapter is already in that state. For
	 * example, enable true with the adapter on returns true and makes no call.
	 */
	public boolean setBluetooth(boolean enable) {
	    // BluetoothManager exists only from API 18, so the check with its prompt runs only there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    	verifyBluetooth();
	    }
	    
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    boolean isEnabled = bluetoothAdapter.isEnabled();
	    if (enable && !isEnabled) {
	        return bluetoothAdapter.enable();
	    } 
	    else if(!enable && isEnabled) {
	        return bluetoothAdapter.disable();
	    }

	    return true;
	}

	/**
	 * Only informs the user. An adapter that is off produces a prompt to enable Bluetooth, but
	 * this method does not turn it on. Any RuntimeException, such as one from a null manager or
	 * adapter, shows the dialog saying Bluetooth LE is not supported.
	 */
	private void verifyBluetooth() {
	    try {
	        final BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
	        if (bluetoothManager.getAdapter().isEnabled() == false) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	            builder.setTitle(local.LocalizedString("BluetoothEnabled"));
	            builder.setMessage(local.LocalizedString("BluetoothEnableNow"));
	            builder.setPositiveButton(android.R.string.ok, null);
	            // The dismiss listener does nothing, so closing the dialog has no further effect.
	            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                }
	            });
	            builder.show();
	        }
	    }
	    catch (RuntimeException e) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	        builder.setTitle(local.LocalizedString("NoBluetoothLE"));
	        builder.setMessage(local.LocalizedString("NoSupportBluetoothLE"));
	        builder.setPositiveButton(android.R.string.ok, null);
	        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                }
	            });
	        builder.show();

	    }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

	}

}
