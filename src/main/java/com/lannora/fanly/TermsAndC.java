/*
 * Shows the localized terms heading in bold above the terms text, inside a white scroll view built
 * in code rather than inflated from a layout. When the caller sets disableMenu before the view is
 * created, the menu is switched off and the home indicator becomes a back arrow.
 */
package com.lannora.fanly;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannora.generatedobjects.LocalizableString;

/**
 * The terms and conditions. Opened during login with disableMenu set, the drawer stays locked.
 */
public class TermsAndC extends BaseFragment {
    public boolean disableMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocalizableString local = new LocalizableString();
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(getActivity());
        text.setPadding(pad, pad, pad, pad);
        text.setTextColor(Color.BLACK);
        // Html.fromHtml parses the markup, so any tags inside the localized terms text are
        // rendered too, not shown as literal text.
        text.setText(Html.fromHtml("<b>" + local.LocalizedString("TermsAndC") + "</b><br/><br/>"
                + local.LocalizedString("TermsAndCText")));
        ScrollView scroll = new ScrollView(getActivity());
        // Opaque and clickable: when pushed it lies over the screen below.
        scroll.setBackgroundColor(Color.WHITE);
        scroll.setClickable(true);
        scroll.addView(text);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read only once the view exists, so disableMenu has to be set before the fragment is
        // shown; setting it later has no effect.
        if (disableMenu) {
            mainActivity.setMenuEnabled(false);
            mainActivity.getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.backfanly2));
        }
    }
}
