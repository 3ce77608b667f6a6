/*
 * Help screen that inflates the help layout and replaces the action bar's up indicator with the
 * app's back arrow once its view is created.
 */
package com.lannora.fanly;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

public class HelpFrag extends BaseFragment
{
    ScrollView help;

    private ImageView homeBack;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_hulp, container, false);

    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState)
    {
        // Nothing in this class restores the indicator, so it stays on the shared action bar after
        // this fragment leaves.
        super.onViewCreated(view, savedInstanceState);

        //Object van drawable maken
        Drawable upArrow = getResources().getDrawable(R.drawable.backfanly2);

        // Use the custom up arrow in the action bar
        mainActivity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }
}
