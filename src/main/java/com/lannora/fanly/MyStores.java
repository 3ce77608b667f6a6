/*
 * Shows the user's stores from the local database as a list sorted by points, highest first, and
 * reloads that list whenever a "StoresUpdated" local broadcast arrives while the view exists. On
 * view creation it starts a DataUpdater, caches the store count in the "Fanly" preferences and
 * rewrites the side drawer labels, where the voucher and store rows show their cached counts.
 * Tapping a store saves its id in preferences and pushes a StoreView. The add-store button opens a
 * dialog whose send button posts a SuggestedStore on a background task; insidePopup and
 * addstorediag carry the dialog state between clicks.
 */
package com.lannora.fanly;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannora.businesslogic.base.MenuAdapter;
import com.lannora.businesslogic.base.SideDrawerItem;
import com.lannora.generatedobjects.LocalizableString;
import com.lannora.generatedobjects.SuggestedStore;
import com.lannora.generatedobjects.User;
import com.lannora.generatedobjects.UserStore;
import com.lannora.helpers.RestHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyStores extends BaseFragment implements View.OnClickListener {

	private TextView tvMyStoresTitle;
	private Fragment lastFragment;
	private ImageButton btnPopStore, btnGoToMap;
	private LocalizableString local;
	private static final int CONTENT_VIEW_ID = 10101010;
	private Button btnAddStore;
	/**
	 * True from building the add-store dialog until it is dismissed by the cross button or after a
	 * send; it decides whether onClick builds a dialog or closes one.
	 */
	private boolean insidePopup;
	private AlertDialog addstorediag;
	/**
	 * Kept so the broadcast receiver can find the list view through the activity.
	 */
	MainActivity tempMain;

	PopupWindow pw;

	/**
	 * Stays null when the database read throws, and the adapter is then built with null.
	 */
	List<UserStore> userstoresList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_mystores, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		local = new LocalizableString();

		System.out.println("My Stores has been created");


		DataUpdater dataUpdater = new DataUpdater();
		dataUpdater.doUpdate(mainActivity);


		// The receiver reloads the list whenever a "StoresUpdated" broadcast arrives, such as
		// after the update started just above, until the view is destroyed.
		LocalBroadcastManager.getInstance(mainActivity).registerReceiver(
				mMessageReceiver, new IntentFilter("StoresUpdated"));




		Tracker t = ((MyApplication) getActivity().getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Mijn spaarprogramma's");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());


		// The two reflective exceptions are only printed, so a failed read leaves the list null
		// instead of aborting the view setup.
		try {
			userstoresList = new UserStore().getFromDb(
					MainActivity.getAppContext(), null, null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		}

		SharedPreferences preferences = MainActivity.getAppContext()
				.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// The cached count drives the store row label below. When the read failed, a previously
		// stored count is left in place.
		if (userstoresList != null) {
			editor.putInt("storePrefCount", userstoresList.size()).commit();
		} else if (preferences.getInt("storePrefCount", 0) == 0) {
			editor.putInt("storePrefCount", 0).commit();
		}


		local = new LocalizableString();

		mainActivity.setMenuEnabled(true);
		tempMain = mainActivity;

		View v = mainActivity.mMenuDrawer.getMenuView();

		SideDrawerItem firstItem = mainActivity.items.get(0);

		// An empty first title leads to building an adapter once and selecting row 2 before the
		// labels are filled in below.
		if (firstItem.mTitle.equals("")) {

			mainActivity.mAdapter = new MenuAdapter(mainActivity,
					mainActivity.items, mainActivity.selected,
					mainActivity.unSelected);
			mainActivity.mAdapter.setListener(mainActivity);
			mainActivity.setMenuItemSelected(2);
			((ListView) v.findViewById(R.id.menuListView))
					.setAdapter(mainActivity.mAdapter);

		}

		mainActivity.items.set(0,
				new SideDrawerItem(
						local.LocalizedString("MenuStoresNearbyAndroid"),
						R.drawable.fanlyradarwhite));


		// With a cached count the label gets the count in bold markup, e.g. voucherPrefCount 3
		// gives the localized label followed by " <b>(3)</b>"; with 0 the plain label is used.
		if (preferences.getInt("voucherPrefCount", 0) == 0) {
			mainActivity.items.set(
					1,
					new SideDrawerItem(local.LocalizedString("MyVouchers"),
							R.drawable.voucher_white));
		} else {
			mainActivity.items.set(
					1,
					new SideDrawerItem(local.LocalizedString("MyVouchers")
							+ " <b>("
							+ preferences.getInt("voucherPrefCount", 0) + ")</b>",
							R.drawable.voucher_white));
		}


		// Same rule for the store row, using the count written just above, so a list of 5 stores
		// shows " <b>(5)</b>".
		if (preferences.getInt("storePrefCount", 0) != 0) {
			mainActivity.items.set(
					2,
					new SideDrawerItem(local.LocalizedString("MyStoresAndroid")
							+ " <b>("
							+ preferences.getInt("storePrefCount", 0) + ")</b>",
							R.drawable.storeico));
		} else {
			mainActivity.items.set(
					2,
					new SideDrawerItem(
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


		// A fresh adapter over the rewritten items; position 2 is the store row set above, marking
		// this screen as active.
		mainActivity.mAdapter = new MenuAdapter(mainActivity,
				mainActivity.items, mainActivity.selected,
				mainActivity.unSelected);
		mainActivity.mAdapter.setActivePosition(2);

		ListView lv = (ListView) v.findViewById(R.id.menuListView);
		// The active row gets the unSelected colour and the previously active row gets the
		// selected colour. A negative previous position means no row was active before. A row
		// not laid out yet is coloured by the adapter set below.
		if (lv.getChildAt(mainActivity.mAdapter.getmActivePosition()) != null)
			lv.getChildAt(mainActivity.mAdapter.getmActivePosition())
					.setBackgroundColor(mainActivity.unSelected);

		if (mainActivity.mAdapter.getmPrevActivePosition() >= 0) {
			lv.getChildAt(mainActivity.mAdapter.getmPrevActivePosition())
					.setBackgroundColor(mainActivity.selected);
		}

		// Recording the current row as the previous one lets the next screen recolour this row
		// when it takes over.
		mainActivity.mAdapter.setmPrevActivePosition(mainActivity.mAdapter
				.getmActivePosition());
		mainActivity.mAdapter.setListener(mainActivity);

		((ListView) v.findViewById(R.id.menuListView))
				.setAdapter(mainActivity.mAdapter);

		// Initialize the TextView for the title
		tvMyStoresTitle = (TextView) getActivity().findViewById(
				R.id.tvMyStoresTitle);

		tvMyStoresTitle.setText(local.LocalizedString("MyStoresAndroid"));

		// Add a store
		btnAddStore = (Button) getActivity().findViewById(R.id.addstore);
		btnAddStore.setText(local.LocalizedString("AddStore"));
		btnAddStore.setOnClickListener(MyStores.this);



		// The compass button belongs to the activity, so it is shown here and hidden again on item
		// click and in onDetach.
		btnGoToMap = (ImageButton) getActivity()
				.findViewById(R.id.btnCompassButton2);


		btnGoToMap.setVisibility(View.VISIBLE);

		btnGoToMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				mainActivity.setFragment(new MapFragment());
			}
		});


		final ListView listview = (ListView) mainActivity
				.findViewById(R.id.storesListView);

		listview.setVerticalFadingEdgeEnabled(true);
		listview.setFadingEdgeLength(100);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				// commit writes the id synchronously, so it is stored before StoreView is pushed.
				final UserStore listItem = (UserStore) listview
						.getItemAtPosition(position);

				SharedPreferences preferences = MainActivity.getAppContext()
						.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
				preferences.edit().putInt("StoreId", listItem.Store_Id)
						.commit();

				btnGoToMap.setVisibility(View.INVISIBLE);
				mainActivity.pushFragment(new StoreView());

			}
		});

		if (userstoresList != null) {
			// o2 is compared to o1, giving descending points: stores with 5 and 12 points list as
			// 12, then 5. Collections.sort is stable, so equal points keep their database order.
			Collections.sort(userstoresList, new Comparator<UserStore>() {
				@Override
				public int compare(UserStore o1, UserStore o2) {
					return Integer.valueOf(o2.Points).compareTo(
							Integer.valueOf(o1.Points));
				}
			});
		}

		listview.setAdapter(new UserStoreAdapter(mainActivity, userstoresList));

	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated. Each new view registers again, and the
		// receiver does not outlive this view.
		LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		btnGoToMap.setVisibility(View.INVISIBLE);
	}

	// this activates the add store popup
	@Override
	public void onClick(View v) {
		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// This listener serves both the add-store button and the dialog's red cross. insidePopup
		// tracks whether the dialog is open, so the second click dismisses it instead of building
		// another one; a dialog closed by the back key or an outside touch is no longer showing.
		if (!insidePopup || !addstorediag.isShowing()) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			insidePopup = true;

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					mainActivity);

			View dialogView = inflater.inflate(R.layout.diag_addstore, null);

			dialogBuilder.setView(dialogView);

			addstorediag = dialogBuilder.create();
			ImageButton crossBtn = (ImageButton) dialogView
					.findViewById(R.id.redcross);
			crossBtn.setOnClickListener(MyStores.this);

			TextView titleTV = (TextView) dialogView.findViewById(R.id.tvLogin);
			titleTV.setText(local.LocalizedString("AddStore"));

			TextView descriptionTV = (TextView) dialogView
					.findViewById(R.id.tvLogin1);
			descriptionTV.setText(local.LocalizedString("AddStoreDesc"));

			final EditText storeNameField = (EditText) dialogView.findViewById(R.id.SuggestedStoreName);
			storeNameField.setHint(local.LocalizedString("NameStore"));
			final EditText cityField = (EditText) dialogView.findViewById(R.id.Street);
			cityField.setHint(local.LocalizedString("City"));

			Button addBtn = (Button) dialogView
					.findViewById(R.id.btnAddStore);
			addBtn.setText(local.LocalizedString("Send"));
			addBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The field text is read when the task runs, and an empty name or city
							// is posted as it is.
							SuggestedStore suggestedStore = new SuggestedStore();
							suggestedStore.Name = storeNameField.getText().toString();
							suggestedStore.City = cityField.getText().toString();
							RestHelper Rest = new RestHelper(
									MainActivity.getAppContext());
							// post hands back the exception when the server refuses the suggestion.
							Object result = Rest.post(SuggestedStore.class,
									suggestedStore, "");
							// Only a SuggestedStore result counts as accepted; then the user is
							// fetched again and saved locally. Any other result skips the refresh,
							// but the dialog is still closed.
							if (result instanceof SuggestedStore) {
								User user = Rest.get(User.class);
								if (user != null)
									user.Save(MainActivity.getAppContext());
							}

							// doInBackground runs off the main thread, so the dismissal and the
							// flag reset are posted to the UI thread. Resetting insidePopup lets
							// the next button click build a new dialog.
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									addstorediag.dismiss();
									insidePopup = false;
								}
							});
							return null;
						}
					}.execute();

				}
			});

			// A freshly created dialog is not yet showing, so this shows it once.
			if (!addstorediag.isShowing())
				addstorediag.show();
		} else {
			// Reached from the cross button while the dialog is open: clears the flag first, then
			// closes it.
			insidePopup = false;
			addstorediag.dismiss();
		}
	}

	/**
	 * Reloads and re-sorts the stores on each broadcast and replaces the list adapter. It uses a
	 * local list that shadows the field, so the field keeps the list read when the view was
	 * created.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");

			System.out.println("Received the message from DataUpdater!: "
					+ message);

			final ListView listview = (ListView) tempMain
					.findViewById(R.id.storesListView);


			// The list view is missing when the stores layout is not in the activity; the
			// broadcast is then ignored.
			if (listview != null) {
				List<UserStore> userstoresList = null;
				try {
					userstoresList = new UserStore().getFromDb(
							MainActivity.getAppContext(), null, null);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				}

				if (userstoresList != null) {
					Collections.sort(userstoresList, new Comparator<UserStore>() {
						@Override
						public int compare(UserStore o1, UserStore o2) {
							return Integer.valueOf(o2.Points).compareTo(
									Integer.valueOf(o1.Points));
						}
					});
				}

				// The cached store count and the drawer label are not refreshed here, only the
				// list.
				listview.setAdapter(new UserStoreAdapter(tempMain, userstoresList));
			}
		}
	};
}
