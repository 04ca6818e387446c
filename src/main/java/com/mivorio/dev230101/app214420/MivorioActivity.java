/*
 * Runs the start-up every screen shares from onCreate: the subclass sets its content, the action
 * bar is hidden or given Up, the theme's primary colours go to the status bar and to the subclass,
 * and an ad refresh is queued for one second later. onDestroy removes that refresh if it is still
 * pending. NavigationHelper checks whether a parent activity is declared in the app.
 */
package com.mivorio.dev230101.app214420;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content and the toolbar through the subclass's hooks,
 * and loads the ad a moment after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();
    /**
     * Kept as one Runnable instance because removeCallbacks matches the object posted; a new
     * method reference in onDestroy would remove nothing.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;

    protected abstract void setContentView();

    /** Called with the toolbar's colours once they are known; -1 for a colour the theme lacks. */
    protected abstract void onToolbarSwatchReady(int vibColor, int mutedColor);

    /** True when the subclass colours the window itself; otherwise the status bar takes the muted colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen offers Up to its parent when the parent is reachable. */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is fetched, so one the subclass installs along with its
        // content is the one set up below.
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            // Up shows only when both hooks return true; a detail screen whose parent is not
            // reachable gets no arrow.
            toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
        }

        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorPrimaryDark});
        int vibColor = colors.getColor(0, -1);
        int mutedColor = colors.getColor(1, -1);
        colors.recycle();
        // setStatusBarColor exists from Lollipop, API 21, so older devices keep their default
        // status bar.
        if (!getHandleCustomWindowColor() && mutedColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(mutedColor);
        }
        onToolbarSwatchReady(vibColor, mutedColor);

        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public void onDelayedAdLoad() {
        AdManager.refresh();
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items; a hidden menu is not
     * displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // Example: when the subclass passes hidden as true, false is returned even though super
        // returns true, so the items stay inflated but no menu is shown.
        return super.onCreateOptionsMenu(menu) && !hidden;
    }

    public static class NavigationHelper {
        /** True when the parent, a class name relative to the app's package, is one of its activities. */
        public boolean isParentReachable(Activity activity, String parentName) {
            // Example: with package com.example.app and parentName Main, the name looked up is
            // com.example.app.Main.
            ComponentName parent = new ComponentName(activity, activity.getPackageName() + "." + parentName);
            try {
                // Throws NameNotFoundException when no such activity is declared in the manifest;
                // the info itself is not used.
                activity.getPackageManager().getActivityInfo(parent, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
