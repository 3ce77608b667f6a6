/*
 * Base for fragments that need their host MainActivity. While attached it keeps a reference to the
 * host and opens the private "Fanly" preferences. If the host is not a MainActivity, the cast
 * error is only printed and mainActivity stays null.
 */
package com.lannora.fanly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment
{
    public MainActivity mainActivity;
    private SharedPreferences preferences;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mainActivity = (MainActivity) activity;

            preferences = mainActivity.getSharedPreferences("Fanly", Context.MODE_PRIVATE);
        }
        catch(ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        mainActivity = null;
    }
}
