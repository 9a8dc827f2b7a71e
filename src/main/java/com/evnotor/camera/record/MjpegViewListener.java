/*
 * Supplies empty handlers for the bitmap, success and error callbacks, so all three are ignored.
 */
package com.evnotor.camera.record;

import android.graphics.Bitmap;

public class MjpegViewListener implements ImjpegViewListener {

	@Override
	public void hasBitmap(Bitmap bitmap) {
		
	}

	@Override
	public void sucess() {
		
	}

	@Override
	public void error() {
		
	}

}
