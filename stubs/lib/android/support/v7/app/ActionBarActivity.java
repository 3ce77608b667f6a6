// Stand-in for appcompat's ActionBarActivity (appcompat is not served): a FragmentActivity whose support action bar is the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null)
            supportActionBar = new ActionBar(getActionBar());
        return supportActionBar;
    }
}
