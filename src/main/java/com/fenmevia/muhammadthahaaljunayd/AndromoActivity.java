/*
 * Gives each screen a shared lifecycle. onCreate has the subclass set its layout, then shows or
 * hides the action bar and its up arrow. onPostCreate reads the toolbar theme's colours, passes
 * them to onToolbarSwatchReady, and then posts onDelayedAdLoad to run later. The abstract getters
 * are each screen's answers to these questions. onOptionsItemSelected uses isParentReachable to
 * send the up arrow back to MainActivity.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view, the action bar with its title and up
 * navigation to the launcher, hands the toolbar theme's colours to onToolbarSwatchReady once the
 * screen is built, and then asks it to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Called from onCreate before getSupportActionBar, so an action bar that the layout installs
     * is already in place when it is configured.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens the launcher lists; ParentChecker treats null as listing none.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        // With a zero resource the colours are never read and onToolbarSwatchReady is not called
        // for this screen.
        if (themeRes != 0) {
            int[] colors = ThemeUtils.obtainThemeColors(this, themeRes);
            int primary = ThemeUtils.getPrimaryColor(colors);
            // The secondary colour is looked up with the primary as its second argument, and the
            // body text colour from both; only the primary and the text colour reach the callback.
            onToolbarSwatchReady(primary, ThemeUtils.getBodyTextColor(colors, ThemeUtils.getSecondaryColor(colors, primary)));
        }
        // Posting to the decor view runs onDelayedAdLoad after this callback returns; the
        // isFinishing check skips it for a screen that is already closing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called with the toolbar theme's background and text colours; screens tint their controls.
     */
    protected void onToolbarSwatchReady(int titleBackgroundColor, int bodyTextColor) {
    }

    /**
     * Called once the screen is laid out; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and closes the
        // screens above it, rather than stacking a new one, and this screen then finishes. Other
        // items, and home on a screen with no parent, go to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen can go up to the launcher when the launcher lists it.
     */
    public static class ParentChecker {
        /**
         * Reachable when the activity's fully qualified class name, such as
         * com.fenmevia.muhammadthahaaljunayd.MainActivity, appears in its own parent list.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }
}
