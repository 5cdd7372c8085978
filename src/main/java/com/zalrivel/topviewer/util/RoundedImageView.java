/*
 * Clips each draw of the image to a rounded rectangle the size of the view. The 8 dp corner radius
 * is converted to pixels on every draw.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners.
 */
public class RoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 8;
    /**
     * Reused across draws and reset each time, so the clip always matches the current width and
     * height.
     */
    private Path _clip_path = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        _clip_path.reset();
        _clip_path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.save();
        // The clip sits between save and restore so it limits only this view's drawing.
        canvas.clipPath(_clip_path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
