/*
 * Shows a localized success screen after a redemption, with a custom back arrow in the action bar.
 * Its button turns the drawer indicator back on, opens the menu, restores the menu icon and
 * replaces the content with MyStores.
 */
package com.lannora.fanly;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannora.generatedobjects.LocalizableString;

/**
 * The Class SuccessRedeem.
 */
public class SuccessRedeem extends BaseFragment {

	private LocalizableString local;

	@Override
	/**
	 * This inflates the xml of this fragment.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.redeem_success, container, false);
	}

	@SuppressWarnings("deprecation")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		
		local = new LocalizableString();
		
		// The custom arrow set here stays in place until the button restores the menu icon.
		Drawable upArrow = getResources().getDrawable(R.drawable.backfanly2);
		mainActivity.getSupportActionBar().setHomeAsUpIndicator(upArrow);

		TextView pwTitle = (TextView) view.findViewById(R.id.title);
		pwTitle.setText(local.LocalizedString("SucceededTitleAndroid"));

		TextView pwDescription = (TextView) view.findViewById(R.id.message);
		pwDescription.setText(local.LocalizedString("SucceededDescAndroid"));

		Button backStore = (Button) view.findViewById(R.id.backToStores);
		backStore.setText(local.LocalizedString("BackStoreAndroid"));
		backStore.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mainActivity.mMenuDrawer.setDrawerIndicatorEnabled(true);
				mainActivity.mMenuDrawer.openMenu();

				Drawable _upArrow = mainActivity.getResources().getDrawable(R.drawable.hamb3bigwhite);
				mainActivity.getSupportActionBar().setHomeAsUpIndicator(_upArrow);
						
				// MyStores replaces whatever fragment sits in the container with id 10101010,
				// using the enter and exit animations.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
			    transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim);
				transaction.replace(10101010, new MyStores());
				transaction.commit();
			}
		});
	}
}
