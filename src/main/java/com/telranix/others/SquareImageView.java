/*
 * An ImageView whose height is forced to equal its measured width, so it stays square at whatever
 * width its parent gives it.
 */
package com.telranix.others;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Params are null until the view is added to a parent, and null params cannot be set.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null)
			setLayoutParams(params);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Passes the params straight to the superclass with no change.
		super.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height spec is ignored after the normal measure, and the measured width sets both
		// sides: a width of 300 px gives a 300 by 300 view.
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

}
