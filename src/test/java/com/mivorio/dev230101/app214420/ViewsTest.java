/*
 * Tests three view and library behaviours on plain Robolectric activities. measured() builds an
 * AspectRatioImageView inside a 400 x 400 FrameLayout that it names as the target ancestor, gives
 * it a 100 x 50 drawable with a 2:1 ratio, and measures it with an exact width and a height
 * limited by the same size. The three ratio tests vary matchSides, the target share and whether
 * any ancestor has the target id. A DetachingRecyclerView is checked for dropping its adapter when
 * it is removed, and Glide for picking up the configuration from the manifest.
 */
package com.mivorio.dev230101.app214420;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Both ratio attributes get the same value, so the target's share is square: 0.5 of 400 x 400
     * gives 200 x 200.
     */
    private static AspectRatioImageView measured(Activity activity, String matchSides, String ratio, int offered) {
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.widget_frame);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchSides, matchSides)
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .addAttribute(R.attr.targetView, "@android:id/widget_frame")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        target.addView(view);
        activity.setContentView(target, target.getLayoutParams());
        // The width is exactly offered and the height is at most offered, so any height the view
        // chooses must fit within offered.
        view.measure(MeasureSpec.makeMeasureSpec(offered, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(offered, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = measured(activity, "width", "1", 300);
        // Matching width only: 300 wide, and 300 x 50 / 100 = 150 high for the 2:1 drawable.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsItsShareOfTheTargetAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Half of the 400 x 400 target leaves 200 x 200: a 100 x 50 drawable scales by 2.
        AspectRatioImageView view = measured(activity, "width|height", "0.5", 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewKeepsTheOfferedSpaceWhenNoAncestorIsTheTarget() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = measured(activity, "width|height", "0.5", 300);
        ((View) view.getParent()).setId(View.NO_ID);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps the row view.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        // The adapter, set before the list was attached, is still there once it is attached.
        assertNotNull(list.getAdapter());

        root.removeView(list);
        // Removing the view from its parent detaches it, and the list then has no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public and is read by reflection; its value is the format
        // Glide.get set when it first built the instance from the manifest's configuration.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
