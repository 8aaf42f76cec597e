// Stands in for android.support.v4.widget.DrawerLayout (support library, not in the support-v4 r7
// jar on Maven Central): a FrameLayout whose child with layout_gravity start is a drawer, gone while
// closed and drawn over the content while open; no sliding, no edge swipe. A tap beside the open
// drawer closes it. The listener hears of each open and close, with the state changes around it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    /**
     * This interface has no onDrawerSlide, which the support library's DrawerListener declares.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);
        void onDrawerClosed(View drawerView);
        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child == findDrawer(Gravity.START))
            child.setVisibility(GONE);
    }

    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (childGravity != LayoutParams.UNSPECIFIED_GRAVITY
                    && (childGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK))
                return child;
        }
        return null;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    // Without an edge swipe the user opens the drawer only through the toggle, so unlocking needs
    // nothing; locking closed shuts an open drawer.
    public void setDrawerLockMode(int lockMode) {
        if (lockMode == LOCK_MODE_LOCKED_CLOSED)
            closeDrawer(Gravity.START);
    }

    // The window paints behind the status bar (MainActivity sets its colour) and this layout does
    // not draw under it, so there is nothing here to colour.
    public void setStatusBarBackgroundColor(int color) {
    }

    public void openDrawer(int gravity) {
        setOpen(findDrawer(gravity), true);
    }

    public void closeDrawer(int gravity) {
        setOpen(findDrawer(gravity), false);
    }

    public void closeDrawer(View drawerView) {
        setOpen(drawerView, false);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawerView.getVisibility() == VISIBLE;
    }

    /**
     * Here a gravity with no drawer does nothing, whereas the support library's openDrawer and
     * closeDrawer throw IllegalArgumentException.
     */
    private void setOpen(View drawer, boolean open) {
        if (drawer == null || isDrawerOpen(drawer) == open)
            return;
        if (listener != null)
            listener.onDrawerStateChanged(STATE_SETTLING);
        drawer.setVisibility(open ? VISIBLE : GONE);
        if (open)
            drawer.bringToFront();
        if (listener != null) {
            if (open)
                listener.onDrawerOpened(drawer);
            else
                listener.onDrawerClosed(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = findDrawer(Gravity.START);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && drawer != null && isDrawerOpen(drawer)
                && ev.getX() > drawer.getRight()) {
            closeDrawer(drawer);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
