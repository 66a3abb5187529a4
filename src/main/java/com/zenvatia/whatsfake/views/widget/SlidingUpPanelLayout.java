/*
 * Lays out two children at the full size of the layout: the first at the top, and the second, the
 * panel, with its top at 0 when EXPANDED or at the height minus collapsedPanelHeight when
 * COLLAPSED. A ViewDragHelper moves the panel. Touches are offered to it in onInterceptTouchEvent
 * and onTouchEvent, drags are clamped between the two tops, and a release picks a state and
 * settles the panel there, animated through computeScroll. panelState is read by layout, dragging
 * and setPanelState alike to find the panel's resting top.
 */
package com.zenvatia.whatsfake.views.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.R;

/**
 * Two children: the main content, filling the layout, and a panel above it that slides up from
 * the bottom. Collapsed, only collapsedPanelHeight of the panel shows (none by default); expanded,
 * it covers the layout. The panel can be dragged; while expanded, a drag on its scrollable view
 * scrolls that view and only pulls the panel down once the view is scrolled to its top.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED
    }

    private final ViewDragHelper dragHelper;
    private PanelState panelState = PanelState.COLLAPSED;
    private int collapsedPanelHeight;
    private View scrollableView;
    private float downY;
    /**
     * A reused buffer for the scrollable view's screen position, so hit tests allocate nothing.
     */
    private final int[] location = new int[2];

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        collapsedPanelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_collapsedPanelHeight, 0);
        a.recycle();
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        panelState = state;
        View panel = getPanel();
        // The panel is animated only when it exists, the layout has a height and the helper has
        // somewhere to move it. Otherwise the next layout places it straight at the new state's
        // top.
        if (panel != null && getHeight() > 0 && dragHelper.smoothSlideViewTo(panel, panel.getLeft(), targetTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            requestLayout();
        }
    }

    /**
     * The panel's scrolling child (a list or grid), which keeps its own drags while it can scroll.
     */
    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    private View getPanel() {
        // Any children after the second are measured but never laid out.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int collapsedTop() {
        return getHeight() - collapsedPanelHeight;
    }

    private int targetTop() {
        return panelState == PanelState.EXPANDED ? 0 : collapsedTop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as given whatever their mode, and each child is measured to
        // exactly that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, r - l, b - t);
        }
        View panel = getPanel();
        if (panel != null) {
            int top = targetTop();
            // The panel keeps the full layout height, so when collapsed most of it lies below the
            // bottom edge. With collapsedPanelHeight 0 it is entirely off-screen.
            panel.layout(0, top, r - l, top + (b - t));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        // While the panel is expanded and the touch is on the scrollable view, the gesture stays
        // with that view if it moves up from the down position or if the view can still scroll
        // toward its top. Only a downward drag with the view at its top reaches the helper, which
        // is cancelled here so it keeps no half-started drag.
        if (panelState == PanelState.EXPANDED && isOnScrollableView(ev)
                && (ev.getY() <= downY || scrollableView.canScrollVertically(-1))) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    private boolean isOnScrollableView(MotionEvent ev) {
        if (scrollableView == null || !scrollableView.isShown()) {
            return false;
        }
        scrollableView.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x < location[0] + scrollableView.getWidth()
                && y >= location[1] && y < location[1] + scrollableView.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        View panel = getPanel();
        return dragHelper.getCapturedView() != null
                || (panel != null && dragHelper.isViewUnder(panel, (int) ev.getX(), (int) ev.getY()));
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getPanel();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return collapsedTop();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Tops are clamped between 0, which is expanded, and collapsedTop, so the panel never
            // goes above the layout or below its collapsed place.
            return Math.max(0, Math.min(top, collapsedTop()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // An upward fling expands the panel and a downward one collapses it. With no velocity
            // the nearer state wins: on a 1000-pixel layout with collapsedPanelHeight 0, the
            // midpoint is 500, so a release at top 400 expands and at 600 collapses.
            boolean expand = yvel < 0 || (yvel == 0 && releasedChild.getTop() < collapsedTop() / 2);
            panelState = expand ? PanelState.EXPANDED : PanelState.COLLAPSED;
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetTop());
            ViewCompat.postInvalidateOnAnimation(SlidingUpPanelLayout.this);
        }
    }
}
