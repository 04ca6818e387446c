/*
 * Sets up the launcher screen and lets the host run what the screen started, so what is printed is
 * the settled state. Because Robolectric does no layout by itself, the content is laid out at 480
 * x 800 before the rows are read. It then prints the toolbar title, one line per laid-out track
 * row, and the texts of the control and ad views.
 */
package com.mivorio.dev230101.app214420;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen with Robolectric as its host and prints what it shows. Not a
 * test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() {
        Host host = new Host();
        Audio20783 screen = Robolectric.buildActivity(Audio20783.class).setup().get();
        host.run();
        View content = screen.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);

        System.out.println("Title: " + ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows that fit into the 800 px height are children of the list, so tracks beyond
        // them would not be printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        // The controls are taken to be every child of the play button's parent.
        print("Controls:", (ViewGroup) screen.findViewById(R.id.play).getParent());
        print("Ad area:", (ViewGroup) screen.findViewById(R.id.contentAdLayout));
    }

    private static void print(String heading, ViewGroup group) {
        StringBuilder line = new StringBuilder(heading);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is cast to TextView, which buttons are; any other child would throw
            // ClassCastException.
            line.append(" [").append(((TextView) group.getChildAt(i)).getText()).append(']');
        }
        System.out.println(line);
    }
}
