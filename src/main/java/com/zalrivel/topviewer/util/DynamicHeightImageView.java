/*
 * Measures at the width it is offered and a height scaled by the drawable's aspect ratio. Until a
 * drawable with a positive width is present, normal measuring applies.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView whose height follows the loaded picture's aspect at the given width.
 */
public class DynamicHeightImageView extends NetworkImageView {

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer maths truncates, and the height spec is ignored. For example, width 360 with a
        // 400x300 picture gives 360 * 300 / 400 = 270.
        setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
    }
}
