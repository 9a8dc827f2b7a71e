/*
 * Three callbacks an implementing view must provide; the interface holds no state of its own.
 */
package com.evnotor.camera.widget;

/**
 * A view that sizes itself to a requested width/height ratio and follows the screen's pause and
 * resume.
 */
public interface AspectRatioViewInterface {
	public void setAspectRatio(double aspectRatio);

	public void onPause();

	public void onResume();
}
