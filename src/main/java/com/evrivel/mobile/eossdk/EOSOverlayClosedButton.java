/*
 * Draws a small cross near the top-right corner of a full-parent view and tells its owner whether
 * a touch landed on it. offsetX and offsetY hold the cross centre in pixels, measured from the
 * right edge and from the top. onSizeChanged picks landscape or portrait values for them, and draw
 * and shouldClose both use the same square around that centre. The view starts GONE, and its owner
 * shows or hides it.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton extends View {

    private final Paint backgroundPaint;
    private final Paint linePaint;
    final float shortSide = 25.0f;
    /**
     * crossHalfSize is used directly in pixels, while shortInset and longSide are converted from
     * dp through pixelsFromDp.
     */
    final float crossHalfSize = 15.0f;
    final float shortInset = 27.0f;
    final float longSide = 48.0f;
    /* Cached variables are assigned in ::onSizeChanged */
    private final RectF bounds = new RectF();
    float width = 0.0f;
    float offsetX = 0.0f;
    float offsetY = 0.0f;

    public EOSOverlayClosedButton(Context context, ViewGroup parent) {
        super(context);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.argb(20, 20, 20, 20));

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(5.0f);

        parent.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        hideCloseButton();
        setOutlineProvider(null);

        invalidate();
    }

    private void applyLandscapeLayout() {
        // Landscape puts the cross 48 dp left of the right edge and 27 dp down, and portrait swaps
        // the two. At density 2, landscape gives offsetX 96 px and offsetY 54 px.
        offsetX = pixelsFromDp(longSide);
        offsetY = pixelsFromDp(shortInset);
    }

    private void applyPortraitLayout() {
        offsetX = pixelsFromDp(shortInset);
        offsetY = pixelsFromDp(longSide);
    }

    public void destroy() {
        setOnTouchListener(null);

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        canvas.drawLine(
                width - offsetX - crossHalfSize,
                offsetY - crossHalfSize,
                width - offsetX + crossHalfSize,
                offsetY + crossHalfSize,
                linePaint);

        canvas.drawLine(
                width - offsetX - crossHalfSize,
                offsetY + crossHalfSize,
                width - offsetX + crossHalfSize,
                offsetY - crossHalfSize,
                linePaint);

        invalidate();
    }

    public void hideCloseButton() {
        setVisibility(GONE);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        bounds.set(0.0f, 0.0f, (float) width, (float) height);
        this.width = bounds.width();

        // The first size picks the layout by aspect ratio. After that, narrower-and-taller means
        // portrait and an exact width/height swap means landscape, so 1080x2340 to 2340x1080 gives
        // landscape. Any other change keeps the current offsets.
        if (oldWidth == 0 && oldHeight == 0) {
            if (width > height) {
                applyLandscapeLayout();
            } else {
                applyPortraitLayout();
            }
        } else if (width < oldWidth && height > oldHeight) {
            applyPortraitLayout();
        } else if (width == oldHeight && height == oldWidth) {
            applyLandscapeLayout();
        }
    }

    public float pixelsFromDp(float dp) {
        return (dp * getContext().getResources().getDisplayMetrics().density);
    }

    public boolean shouldClose(float x, float y) {
        // The hit box is the square of ±15 px that the drawn lines span. In portrait at density 2
        // with width 1080, the offsets are 54 and 96, so the box covers x 1011 to 1041 and y 81 to
        // 111.
        RectF closeRect = new RectF(
                width - offsetX - crossHalfSize,
                offsetY - crossHalfSize,
                width - offsetX + crossHalfSize,
                offsetY + crossHalfSize);

        return closeRect.contains(x, y);
    }

    public void showCloseButton() {
        setVisibility(VISIBLE);
    }
}
