/*
 * Animates a view's layout width linearly from its width at construction to a target width.
 */
package co.zallario.base.custom;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ProgressAnimation extends Animation
{
	private View mView;
	private int mStartWidth;
	private int mWidth;

	public ProgressAnimation(View view, int width)
	{
		mView = view;
		mWidth = width;
		// The start width is read here, so a view not yet laid out starts from 0.
		mStartWidth = mView.getWidth();
	}

	@Override protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// From 100 to 300 at interpolated time 0.5 this sets 100 + 200 * 0.5 = 200. requestLayout
		// is needed because only the params changed.
		mView.getLayoutParams().width = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);

		mView.requestLayout();
	}

	@Override public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
	}

	/**
	 * Returning true tells the animation system the view's bounds change during the animation.
	 */
	@Override public boolean willChangeBounds()
	{
		return (true);
	}
}
