// Stands in for android.support.v7.app.ActionBarActivity (support library v7, not served from
// Maven Central): a FragmentActivity (support-v4 r7, which also brings supportInvalidateOptionsMenu)
// whose action bar is the app's Toolbar, set as the platform's own action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = new ActionBar(getActionBar());
    }

    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }

    // Back pops the platform's fragment stack, which the app's screens use, before it leaves; r7's
    // FragmentActivity only pops its own.
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate())
            super.onBackPressed();
    }
}
