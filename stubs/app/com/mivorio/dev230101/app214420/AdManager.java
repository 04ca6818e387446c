package com.mivorio.dev230101.app214420;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service: no network, no ads. It puts a plain numbered placeholder where an
 * ad would be shown, and a refresh shows the next number in it.
 */
final class AdManager {

    private static WeakReference<TextView> placeholder = new WeakReference<>(null);
    private static int shown;

    private AdManager() {
    }

    /** A layout that already shows the placeholder keeps it and shows the next number. */
    static void attachTo(Activity activity, LinearLayout layout) {
        TextView view = placeholder.get();
        if (view == null || view.getParent() != layout) {
            view = new TextView(activity);
            layout.addView(view);
            placeholder = new WeakReference<>(view);
        }
        view.setText(activity.getString(R.string.ad_placeholder, ++shown));
    }

    static void refresh() {
        TextView view = placeholder.get();
        if (view != null) {
            view.setText(view.getContext().getString(R.string.ad_placeholder, ++shown));
        }
    }
}
