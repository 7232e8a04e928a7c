/*
 * Keeps one shared scale factor, screen width over 640, set whenever getInstance receives an
 * activity, and applies it to a view tree in one recursive pass. correctSize rescales layout
 * sizes, margins, paddings and text size in place, so running it twice on the same views scales
 * them twice; each tree must be passed only once.
 */
package com.belvalix.digistamp.model;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Layouts are drawn on a 640 px wide design; this scales sizes, margins, paddings and text of a
 * view tree from design units to the screen's pixels.
 */
public class CorrectSizeUtil {

	protected static final float DESIGN_WIDTH = 640f;
	protected static float scale = 1f;
	private static CorrectSizeUtil instance;
	protected boolean isUseTag = false;

	/**
	 * The scale is read from the activity's screen; a null activity keeps the last one.
	 */
	public static CorrectSizeUtil getInstance(Activity activity) {
		if (instance == null) {
			instance = new CorrectSizeUtil();
		}
		if (activity != null) {
			// A 1080 px wide screen gives 1080 / 640 = 1.6875.
			scale = activity.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
		}
		return instance;
	}

	/**
	 * With tags in use, views that carry a tag keep the size they were laid out with.
	 */
	public void setIsUseTag(boolean isUseTag) {
		this.isUseTag = isUseTag;
	}

	public static int getValueAfterResize(int value) {
		// With scale 1.6875, 40 design units become round(67.5) = 68 px.
		return Math.round(value * scale);
	}

	public void correctSize(View view) {
		// A tagged view is skipped only while tags are in use; its children are still visited
		// below.
		if (!this.isUseTag || view.getTag() == null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null) {
				// Zero and the negative constants MATCH_PARENT and WRAP_CONTENT are kept as they
				// are.
				params.width = (params.width > 0) ? getValueAfterResize(params.width) : params.width;
				params.height = (params.height > 0) ? getValueAfterResize(params.height) : params.height;
				if (params instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
					margins.setMargins(getValueAfterResize(margins.leftMargin), getValueAfterResize(margins.topMargin),
							getValueAfterResize(margins.rightMargin), getValueAfterResize(margins.bottomMargin));
				}
				view.setLayoutParams(params);
			}
			view.setPadding(getValueAfterResize(view.getPaddingLeft()), getValueAfterResize(view.getPaddingTop()),
					getValueAfterResize(view.getPaddingRight()), getValueAfterResize(view.getPaddingBottom()));
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				// getTextSize is already in pixels, so the size is multiplied directly and set
				// back in pixel units.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
			}
		}
		// Adapter views are not descended into, since their rows come from the adapter.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				this.correctSize(group.getChildAt(i));
			}
		}
	}
}
