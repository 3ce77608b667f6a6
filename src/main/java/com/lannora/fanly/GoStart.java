/*
 * Welcome screen that fills a title and a two-line description from localized strings, and starts
 * Intro when the GO button is pressed.
 */
package com.lannora.fanly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannora.generatedobjects.LocalizableString;

public class GoStart extends BaseFragment {
    LocalizableString local;
    TextView tvStartTitle;
    TextView tvStartDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gostart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        local  = new LocalizableString();

        tvStartTitle=(TextView)view.findViewById(R.id.startTitle);
        tvStartTitle.setText(local.LocalizedString("WelcomeTitle"));

        tvStartDesc=   (TextView)view.findViewById(R.id.startDetails);
        // The pattern splits on a literal backslash followed by n in the localized text. At least
        // two parts must exist or descLines[1] throws.
        String[] descLines=local.LocalizedString("WelcomeDescAndroid").split("\\\\n");
        // Only the first two parts are shown, joined by a real newline. Text with three parts
        // loses the third.
        tvStartDesc.setText(descLines[0]+"\n"+descLines[1]);


        Button goButton =(Button)view.findViewById(R.id.btnGO);
        // Intro is set through the one-argument setFragment; nothing else happens on GO.
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                    //start intro
                    mainActivity.setFragment(new Intro());
            }
        });
    }

}
