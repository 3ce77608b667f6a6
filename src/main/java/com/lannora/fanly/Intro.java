/*
 * First-run introduction: slide pages with a circle indicator, plus a login and a register button
 * that both open LoginView. The only difference between the buttons is the "SignUp" flag, false or
 * true, committed to the "Fanly" preferences before the fragment switch.
 */
package com.lannora.fanly;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannora.generatedobjects.LocalizableString;
import com.viewpagerindicator.CirclePageIndicator;

public class Intro extends BaseFragment  {

    ViewPager mViewPager;
    private PendingIntent pendingIntent;
    /**
     * Initialised when the fragment is constructed through the static application context, so
     * MainActivity.getAppContext must already return a context at that point.
     */
    private SharedPreferences preferences=MainActivity.getAppContext().getSharedPreferences("Fanly",Context.MODE_PRIVATE);
    private SharedPreferences.Editor edit;
    LocalizableString local;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get strings
        local  = new LocalizableString();

        // One editor, created per view, is shared by both buttons.
        edit= preferences.edit();

        SlidePageAdapter mSlidePageAdapter = new SlidePageAdapter(mainActivity);

        mViewPager = (ViewPager)view.findViewById(R.id.pager);

        mViewPager.setAdapter(mSlidePageAdapter);
        CirclePageIndicator titleIndicator = (CirclePageIndicator)view.findViewById(R.id.titles);

        titleIndicator.setViewPager(mViewPager);



        Button loginButton = (Button)view.findViewById(R.id.btnLoginIntro);
        loginButton.setText(local.LocalizedString("Login"));
        loginButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {


                LoginView loginView = new LoginView();

                edit.putBoolean("SignUp", false);

                // commit writes synchronously, so the flag is stored before LoginView is set.
                edit.commit();

                mainActivity.setFragment(loginView);


            }
        });


        Button registerButton = (Button)view.findViewById(R.id.btnRegisterIntro);
        registerButton.setText(local.LocalizedString("Register"));
        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {

                LoginView loginView = new LoginView();

                // Same as login except the flag is true.
                edit.putBoolean("SignUp", true);
                edit.commit();
                mainActivity.setFragment(loginView);


            }
        });


    }





}
