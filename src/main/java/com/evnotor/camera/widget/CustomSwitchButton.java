/*
 * A CompoundButton with no extra drawing. The two short constructors pass defStyle 0 to the full
 * one, which makes the view clickable so CompoundButton's click handling toggles it.
 */
package com.evnotor.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch of the settings page. A tap toggles the checked state and calls the
 * OnCheckedChangeListener; the look comes from its background, which follows state_checked.
 */
public class CustomSwitchButton extends CompoundButton {

	public CustomSwitchButton(Context context) {
		this(context, null, 0);
	}

	public CustomSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without a button style a CompoundButton does not take taps.
		setClickable(true);
	}
}
