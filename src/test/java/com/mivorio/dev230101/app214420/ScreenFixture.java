/*
 * Provides the helpers ScreenTest uses to act on the launched Audio20783 screen. launch() sets up
 * the activity, lets the host run what it started, and then looks up the running AudioService, so
 * service stays null until launch() is called. Rows are reached through a forced layout, because
 * rows exist only once the list has been laid out. Each action helper ends with host.run() so the
 * service and worker effects are in place before a test asserts.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launched screen and what its user does on it: taps, long presses and menu choices, each
 * followed by the host's running of what they start.
 */
abstract class ScreenFixture {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    Host host = new Host();
    Audio20783 screen;
    AudioService service;

    ActivityController<Audio20783> controller;

    Audio20783 launch() {
        controller = Robolectric.buildActivity(Audio20783.class).setup();
        screen = controller.get();
        host.run();
        // The service is looked up by SoundboardService's class name but cast to AudioService, so
        // the object registered under that name must be an AudioService.
        service = (AudioService) host.running.get(SoundboardService.class.getName());
        return screen;
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    View row(int index) {
        RecyclerView list = list();
        // The list is measured and laid out at 480 x 800 so that view holders exist;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and
        // .itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    Menu menu() {
        // Invalidating and then idling rebuilds the menu, so visibility, checked state and
        // expanded action views reflect the screen's current state.
        screen.invalidateOptionsMenu();
        host.idle();
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    void choose(int id) {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses a track, chooses the entry with that label from its context menu, and runs what it starts. */
    void longPress(int index, int label) {
        pick(index, label);
        host.run();
    }

    /**
     * Does not call host.run(), so a test can look at the state after the choice but before
     * anything it starts has run.
     */
    void pick(int index, int label) {
        assertTrue(row(index).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched on their displayed text, so the label is resolved to a string
            // before it is compared.
            if (screen.getString(label).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test if no entry has the label, rather than silently choosing nothing.
        throw new AssertionError("No entry " + screen.getString(label));
    }
}
