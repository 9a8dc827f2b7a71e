/*
 * Robolectric tests give the camera widgets exact sizes and check what comes out. PicView is
 * checked by reading pixels of a rendered snapshot after a drag, a zoom and a rotation; the layout
 * and texture views are checked by their final width and height. Every check is built the same
 * way: layout() fixes the size, showPhoto() loads a two-colour photo, touch() sends events through
 * the parent, and shot() renders the view into a bitmap.
 */
package com.evnotor.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.evnotor.camera.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing really land in the bitmap, which every getPixel
 * assertion relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, and placing it at the
        // origin makes that size its bounds.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static Bitmap shot(View view) {
        // The view must be laid out first, because a width or height of 0 makes
        // Bitmap.createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static void touch(View parent, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes to the parent, so x and y are parent coordinates that the parent shifts
        // into the child's. Down time and event time are the same instant.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Gives the laid-out view a 200x100 photo: red left half, blue right half. */
    private static void showPhoto(PicView pic) {
        pic.configAfterLoading();
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 100, 100, red);
        pic.draw(photo);
    }

    @Test
    public void picViewDrawsDragsZoomsAndTurnsTheBitmap() {
        FrameLayout parent = new FrameLayout(context);
        PicView pic = new PicView(context);
        parent.addView(pic, new LayoutParams(400, 300));
        layout(parent, 400, 300);
        // The 200x100 photo is scaled by 2, and its top lands at (300 - 200) / 2 = 50. Red then
        // covers x 0-199, blue covers x 200-399, and y 20 falls in the empty band above.
        showPhoto(pic);
        // fitted to 400x200 in the middle: red left half, blue right half, white above
        assertEquals(Color.RED, shot(pic).getPixel(100, 150));
        assertEquals(Color.BLUE, shot(pic).getPixel(300, 150));
        assertEquals(Color.WHITE, shot(pic).getPixel(100, 20));

        touch(parent, MotionEvent.ACTION_DOWN, 200, 150);
        touch(parent, MotionEvent.ACTION_MOVE, 250, 150);
        touch(parent, MotionEvent.ACTION_UP, 250, 150);
        // A 50 px drag to the right moves red to x 50-249, so x 240, which was blue, turns red.
        assertEquals(Color.RED, shot(pic).getPixel(240, 150));

        pic.zoom(2);
        // Once doubled, the image reaches past the top edge, so y 20, which was white, now shows
        // red.
        assertEquals(Color.RED, shot(pic).getPixel(100, 20));

        pic.rotate(90);
        // refitted upright again and turned: red on top, blue below
        assertEquals(Color.RED, shot(pic).getPixel(200, 40));
        assertEquals(Color.BLUE, shot(pic).getPixel(200, 260));
        assertEquals(Color.WHITE, shot(pic).getPixel(60, 150));
    }

    @Test
    public void picViewDragsBetweenItsOwnMidlinesWhenPlacedRightOfAnotherView() {
        FrameLayout parent = new FrameLayout(context);
        PicView pic = new PicView(context);
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(400, 300);
        right.leftMargin = 400;
        parent.addView(pic, right);
        layout(parent, 800, 300);
        showPhoto(pic);
        // a drag to the left keeps the image across the view's middle, so it moves
        touch(parent, MotionEvent.ACTION_DOWN, 600, 150);
        touch(parent, MotionEvent.ACTION_MOVE, 550, 150);
        touch(parent, MotionEvent.ACTION_UP, 550, 150);
        // Red moves from x 0-199 to x -50-149, so x 175 turns from red to blue.
        assertEquals(Color.BLUE, shot(pic).getPixel(175, 150));
    }

    @Test
    public void squareLayoutGivesItsChildrenItsWidthAsHeight() {
        SquareLayout square = new SquareLayout(context);
        View child = new View(context);
        square.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The height is offered exactly as 600, yet the child gets 240, the width.
        layout(square, 240, 600);
        assertEquals(240, child.getWidth());
        assertEquals(240, child.getHeight());
    }

    @Test
    public void uvcTextureViewFitsFourToThreeIntoALandscapeScreen() {
        // SCREENWIDTH and SCREENHEIGHT are statics shared by every test, so the old values are
        // saved and restored before the assertions.
        int width = Util.SCREENWIDTH, height = Util.SCREENHEIGHT;
        Util.SCREENWIDTH = 1920;
        Util.SCREENHEIGHT = 1080;
        UVCCameraTextureView view = new UVCCameraTextureView(context);
        view.setAspectRatio(1);
        layout(view, 1920, 1080);
        Util.SCREENWIDTH = width;
        Util.SCREENHEIGHT = height;
        // A height of 1080 at four to three gives 1080 × 4 / 3 = 1440 wide, leaving 480 of the
        // 1920 unused.
        assertEquals(1440, view.getWidth());
        assertEquals(1080, view.getHeight());
    }

    @Test
    public void textureViewKeepsTheAspectAndRefusesANegativeOne() {
        SimpleUVCCameraTextureView view = new SimpleUVCCameraTextureView(context);
        view.setAspectRatio(4 / 3.0);
        layout(view, 1000, 1000);
        assertEquals(1000, view.getWidth());
        // The width of 1000 is kept and the height becomes 1000 / (4 / 3) = 750.
        assertEquals(750, view.getHeight());
        try {
            view.setAspectRatio(-1);
            // This runs only when no IllegalArgumentException was thrown.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
