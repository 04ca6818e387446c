package com.mivorio.dev230101.app214420;

/**
 * Attribute sets of the app's own views, indexed as the views read them.
 */
final class ViewAttrs {

	static final class styleable {
		// 0 matchSides, 1 heightRatio, 2 targetView, 3 widthRatio: res/values/attrs.xml declares
		// them in that order, so their ids, and so these indices, ascend the same way.
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
