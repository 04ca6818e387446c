/*
 * Turns an activity index into a title to show, trying a string resource named after the array
 * entry first.
 */
package com.mivorio.dev230101.app214420;

import android.content.Context;
import android.content.res.Resources;

/**
 * Readable names of the app's activities, found by their index in R.array.activity_000_classes.
 */
final class ResourceNames {

    private ResourceNames() {
    }

    /**
     * The string "ENTRY_activity_title" of the entry at that index, or the entry itself when there
     * is no such string. An index outside the array gives the app's name.
     */
    static String nameOf(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            // Covers negative and too-large indexes alike.
            return context.getString(R.string.app_name);
        }
        // getIdentifier returns 0 when no resource matches; for an entry "Foo" it looks up the
        // string named "Foo_activity_title" in the app's own package.
        int titleId = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? res.getString(titleId) : classes[index];
    }
}
