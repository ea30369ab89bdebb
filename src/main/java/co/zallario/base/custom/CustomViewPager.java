/*
 * ViewPager whose swipe handling can be switched off. When swiping_enabled is false, both touch
 * handlers return false, so the pager neither consumes nor intercepts touches and pages change
 * only through code. Swiping starts enabled.
 */
package co.zallario.base.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
	public CustomViewPager(Context context)
	{
		super(context);
	}
	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return (swiping_enabled ? super.onTouchEvent(event) : false);
	}
	
	@Override public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return (swiping_enabled ? super.onInterceptTouchEvent(event) : false);
	}
	
	public void setSwipingEnabled(boolean enabled)
	{
		swiping_enabled = enabled;
	}
	
	private boolean swiping_enabled = true;
}
