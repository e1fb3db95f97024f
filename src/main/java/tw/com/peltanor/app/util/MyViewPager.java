/*
 * A ViewPager whose swiping can be turned off: when isSwipable is false, both touch hooks return
 * false, so no drag starts and touches reach child views, while setCurrentItem still changes pages
 * from code.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private boolean isSwipable = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsSwipable(boolean isSwipable) {
        this.isSwipable = isSwipable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipable && super.onTouchEvent(event);
    }
}
