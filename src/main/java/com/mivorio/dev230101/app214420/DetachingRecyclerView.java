/*
 * A RecyclerView that drops its adapter when detached from its window, so it keeps no adapter or
 * child views while off screen.
 */
package com.mivorio.dev230101.app214420;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	// end constructors

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the existing child views along with clearing the
		// adapter.
		swapAdapter(null, true);
	}
	// end onDetachedFromWindow

}
