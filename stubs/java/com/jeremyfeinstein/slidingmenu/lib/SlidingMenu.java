// Stand-in for the SlidingMenu library: a plain layer view. The activity content sits below and
// a right-hand menu layer is shown or hidden over it. No touch sliding and no animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int RIGHT = 1;

    private final FrameLayout menuLayer;
    private float fadeDegree;
    private int touchModeAbove;
    private int mode;

    public SlidingMenu(Activity activity) {
        super(activity);
        menuLayer = new FrameLayout(activity);
        menuLayer.setClickable(true);
        menuLayer.setVisibility(View.GONE);
        addView(menuLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT));
    }

    /**
     * These three setters only store their value, which nothing reads; the library uses them for
     * the fade, touch handling and the menu's side.
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * slideStyle is ignored, and the content is always moved from android.R.id.content.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        if (parent == null) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        }
        int index = 0;
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            addView(child, index++, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        parent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSecondaryMenu(int layoutRes) {
        menuLayer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuLayer, true);
    }

    public void setRightBehindOffset(int offset) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuLayer.getLayoutParams();
        params.leftMargin = offset;
        menuLayer.setLayoutParams(params);
    }

    public boolean isMenuShowing() {
        return menuLayer.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        menuLayer.setVisibility(View.VISIBLE);
        menuLayer.bringToFront();
    }

    public void showContent() {
        menuLayer.setVisibility(View.GONE);
    }
}
