// Stands in for android.support.v7.app.ActionBarDrawerToggle (support library v7, not served from
// Maven Central): ties the action bar's Home button to a DrawerLayout. While the drawer indicator is
// on, Home shows a plain square and opens or closes the drawer; while off, Home shows the indicator set
// with setHomeAsUpIndicator and the activity handles the press.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;
    private final Drawable drawerIndicator;
    private boolean drawerIndicatorEnabled = true;
    private int homeAsUpIndicator;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
        float density = activity.getResources().getDisplayMetrics().density;
        // The drawer indicator: a plain white square as a placeholder.
        ShapeDrawable square = new ShapeDrawable(new RectShape());
        square.setIntrinsicWidth((int) (18 * density));
        square.setIntrinsicHeight((int) (18 * density));
        square.getPaint().setColor(Color.WHITE);
        this.drawerIndicator = square;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        drawerIndicatorEnabled = enable;
        syncState();
    }

    public boolean isDrawerIndicatorEnabled() {
        return drawerIndicatorEnabled;
    }

    public void setHomeAsUpIndicator(int resId) {
        homeAsUpIndicator = resId;
        syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !drawerIndicatorEnabled)
            return false;
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.openDrawer(Gravity.START);
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    public void syncState() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar == null)
            return;
        if (drawerIndicatorEnabled)
            bar.setHomeAsUpIndicator(drawerIndicator);
        else
            bar.setHomeAsUpIndicator(homeAsUpIndicator);
        bar.setHomeActionContentDescription(drawerLayout.isDrawerOpen(Gravity.START) ? closeDescription : openDescription);
    }
}
