/*
 * Stand-in for an outside side-drawer library (SimpleSideDrawer) that no package registry serves.
 * It is a small working drawer written from its callers, with exactly the members
 * DashboardActivity calls: the constructor, setLeftBehindContentView, toggleLeftDrawer and
 * closeLeftSide.
 */
package com.selvevo.shared.view.Dashboard;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left drawer behind the activity's content. Built after setContentView, it moves the window's
 * content into itself and puts itself into the window, so the drawer's views are found through
 * the activity's findViewById. Opening slides the content right by the drawer's width; a tap on
 * the slid content closes the drawer.
 */
public class SimpleSideDrawer extends FrameLayout {

    private static final float DRAWER_WIDTH_RATIO = 0.8f;
    private static final long SLIDE_DURATION = 250;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final View mOverlay;
    private int mDrawerWidth;
    private boolean mLeftOpen;

    public SimpleSideDrawer(Activity activity) {
        super(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);

        mBehind = new FrameLayout(activity);
        mBehind.setVisibility(INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));

        mAbove = new FrameLayout(activity);
        mAbove.addView(content);
        mOverlay = new View(activity);
        mOverlay.setVisibility(GONE);
        mOverlay.setOnClickListener(v -> closeLeftSide());
        mAbove.addView(mOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the drawer's layout, replacing any earlier one, and returns its root.
     */
    public View setLeftBehindContentView(int layoutId) {
        mBehind.removeAllViews();
        View behind = LayoutInflater.from(getContext()).inflate(layoutId, mBehind, false);
        mBehind.addView(behind);
        return behind;
    }

    public void toggleLeftDrawer() {
        if (mLeftOpen) {
            closeLeftSide();
        } else {
            openLeftSide();
        }
    }

    public void closeLeftSide() {
        mLeftOpen = false;
        mOverlay.setVisibility(GONE);
        mAbove.animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(() -> {
            if (!mLeftOpen) {
                mBehind.setVisibility(INVISIBLE);
            }
        });
    }

    private void openLeftSide() {
        mLeftOpen = true;
        mBehind.setVisibility(VISIBLE);
        mOverlay.setVisibility(VISIBLE);
        mAbove.animate().translationX(mDrawerWidth).setDuration(SLIDE_DURATION);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mDrawerWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * DRAWER_WIDTH_RATIO);
        mBehind.getLayoutParams().width = mDrawerWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
