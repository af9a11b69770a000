/*
 * A ViewPager that ignores touch drags and key paging, so pages change only through calls in code,
 * and every page change is animated over a fixed duration. Both constructors use reflection to
 * replace the pager's private scroller with FixedScroller. FixedScroller forces every scroll to
 * last 350 ms along a decelerating curve.
 */
package br.com.belvizo.babidiboo.support.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
        initScroller();
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting lets child views receive every touch, and no swipe can start from
        // here.
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // Blocks the arrow and tab keys that ViewPager would otherwise use to change pages.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false consumes no touch, so a drag on the pager itself never moves it.
        return false;
    }

    // Swaps ViewPager's internal scroller for one with a fixed duration
    private void initScroller() {
        try {
            // If the field is missing or can't be set, the error is printed and the default
            // scroller stays in place.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            FixedScroller scroller = new FixedScroller(this.getContext());

            mScroller.set(this, scroller);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class FixedScroller extends Scroller {
        public FixedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Whatever duration the pager requests is replaced by 350 ms.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
