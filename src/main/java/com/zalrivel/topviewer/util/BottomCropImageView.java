/*
 * Scales the drawable so it covers the whole frame, then pins it to the bottom edge. Any overflow
 * is cut from the top and split evenly left and right. The matrix is rebuilt each time the frame
 * is set, so it follows size changes.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fills its frame with the picture and crops from the top, keeping the bottom.
 */
public class BottomCropImageView extends ImageView {

    public BottomCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public BottomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float width = r - l;
            float height = b - t;
            // The larger ratio makes both sides fill. For example, a 100x200 picture in a 300x300
            // frame gives max(3, 1.5) = 3, so it becomes 300x600.
            float scale = Math.max(width / d.getIntrinsicWidth(), height / d.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // With those numbers dx = (300 - 300) / 2 = 0 and dy = 300 - 600 = -300, which hides
            // the top 300 pixels.
            matrix.postTranslate((width - d.getIntrinsicWidth() * scale) / 2, height - d.getIntrinsicHeight() * scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
