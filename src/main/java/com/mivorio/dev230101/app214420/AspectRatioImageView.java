/*
 * An ImageView that sizes itself to its drawable's aspect ratio, matching width, height or both as
 * the matchSides attribute selects. The constructor reads the styled attributes once into final
 * fields. onMeasure then works out the space left inside the padding and may shrink it to a
 * fraction of a named ancestor's size. It then hands exact measure specs to ImageView's own
 * measurement. With no drawable, no positive intrinsic size or no side to match, the incoming
 * specs pass through unchanged.
 */
package com.mivorio.dev230101.app214420;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Multipliers applied to the target ancestor's width and height; both default to 1, and when
	 * both are 1 the ancestor is never consulted.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Resource id of the ancestor whose size caps the available space; -1 when the attribute is
	 * absent.
	 */
	private final int targetViewId;
	
	private final boolean matchWidth;
	private final boolean matchHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    
	    // matchSides is a bit set: bit 1 matches width, bit 2 matches height, so a value of 3
	    // sets both.
	    matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchSides, 0) & 1 ) == 1;
	    matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchSides, 0) & 2 ) == 2;
	    
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		// Every value has already been copied into fields, so nothing reads the TypedArray after
		// it is recycled.
		a.recycle();
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
    	int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    	int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
	    int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
		int extraHorizontalSpace = getPaddingLeft() + getPaddingRight();
		int extraVerticalSpace = getPaddingTop() + getPaddingBottom();
		
		// Space inside the padding, held as a double so the later ratio arithmetic keeps
		// fractions; it goes negative when the padding exceeds the spec size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - extraHorizontalSpace;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - extraVerticalSpace;
		
		// If a target view Id is requested, see if we can find the target view and use its
		// dimensions
		if ((targetViewId != -1) && ((widthRatio != 1) || (heightRatio != 1)))
		{
			ViewParent parent = this.getParent();
			// Climbs the parent chain until the id matches or the parent is no longer a View, so
			// only ancestors are searched.
			while(parent instanceof View)
			{
				View view =(View)parent;
				if(view.getId()==targetViewId)
				{
					ViewGroup.LayoutParams p = view.getLayoutParams();
					if (p != null)
					{
						// A positive fixed layout size is used before the measured size, since
						// match_parent and wrap_content are negative constants; e.g. a width of
						// 400 with ratio 0.5 and 20 padding gives 180.
						double tempAvailableWidth = 
								((p.width > 0) ? p.width : view.getMeasuredWidth()) 
								* widthRatio - extraHorizontalSpace;
						
						double tempAvailableHeight = 
								((p.height > 0) ? p.height : view.getMeasuredHeight()) 
								* heightRatio - extraVerticalSpace;

						// The target can only shrink the space, and a non-positive result is
						// ignored.
						if ((tempAvailableWidth > 0) && (availableWidth > tempAvailableWidth))
						{
							availableWidth = tempAvailableWidth;
						}
						if ((tempAvailableHeight > 0) && (availableHeight > tempAvailableHeight))
						{
							availableHeight = tempAvailableHeight;
						}
					}
					
					break;
				}
				else
				{
					parent = parent.getParent();
				}
			}
		}
	    
	    Drawable d = getDrawable();
	
	    if(d != null)
	    {
	    	if (matchWidth && matchHeight) {
	    		// Scale both dimensions
	    		double drawableWidth = d.getIntrinsicWidth();
	    		double drawableHeight = d.getIntrinsicHeight();
	    		if ((drawableWidth > 0) && (drawableHeight > 0)) {
	    			// The smaller scale keeps the drawable inside both limits: 300x200 available
	    			// for a 100x50 drawable gives scales 3 and 4, so 3 wins and the result is
	    			// 300x150 plus padding; adding 0.5 before the int cast rounds to nearest.
	    			double ratio = Math.min( 
	    					Math.abs(availableWidth / drawableWidth), 
	    					Math.abs(availableHeight / drawableHeight));
	    			super.onMeasure(
	    					MeasureSpec.makeMeasureSpec((int)(drawableWidth * ratio + 0.5) + extraHorizontalSpace, MeasureSpec.EXACTLY), 
	    					MeasureSpec.makeMeasureSpec((int)(drawableHeight * ratio + 0.5) + extraVerticalSpace, MeasureSpec.EXACTLY));  
	    		}
	    		else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);	    			
	    		}
	    	}
	    	else if (matchWidth) {
	    		// Scale width
	    		double drawableWidth = d.getIntrinsicWidth();
	    		if (drawableWidth > 0) {
		    		// The width spec stays as given and the height follows from the width, e.g.
		    		// 200 available for a 100x50 drawable gives 100 plus vertical padding.
		    		super.onMeasure(widthMeasureSpec, 
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + availableWidth * d.getIntrinsicHeight() / drawableWidth) + extraVerticalSpace, MeasureSpec.EXACTLY));  
	    		}
	    		else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);	    			
	    		}
	    	}
	    	else if (matchHeight) {
	    		// Scale height
	    		double drawableHeight = d.getIntrinsicHeight();
	    		if (drawableHeight > 0) {
		    		// Mirror of the width case: the height spec is kept and the width is
		    		// availableHeight times the drawable's width-to-height ratio.
		    		super.onMeasure(
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + availableHeight * d.getIntrinsicWidth() / drawableHeight) + extraHorizontalSpace, MeasureSpec.EXACTLY), 
		    				heightMeasureSpec);  
	    		}
	    		else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);	    			
	    		}
	    	}
	    	else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    }
	    else
	    {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
