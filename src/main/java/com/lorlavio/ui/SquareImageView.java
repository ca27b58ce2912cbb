/*
 * An image view that measures its height under the parent's width constraint instead of its own
 * height constraint.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	/* Constructors */
	public SquareImageView(Context context) {
		super(context);
	}
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed twice, so the height spec the parent supplies is never used.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
	
	
}
