/*
 * A single-method callback; result is typed Object, so implementers cast it.
 */
package com.evnotor.camera.widget;

/**
 * Called by a CustomDialog with the dialog's result (the entered text, or "" after a save).
 */
public interface DialogListener {
	public void showDialog(Object result);
}
