/*
 * Converts a design-unit letter spacing to pixels, then to the em fraction setLetterSpacing takes.
 */
package com.belvalix.digistamp.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose letters stand apart by a spacing given in design units.
 */
public class LetterSpacingTextView extends TextView {

	public LetterSpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpacing(int spacing) {
		// At scale 1.5, spacing 4 gives 6 px; with 24 px text that is 0.25 em. Set the text size
		// first.
		this.setLetterSpacing(CorrectSizeUtil.getValueAfterResize(spacing) / this.getTextSize());
	}
}
