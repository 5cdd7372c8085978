/*
 * A grid of items drawn as a bookshelf: a board bitmap and a fading shadow strip are painted under
 * every row before the items themselves. The grid also measures itself to its full content height.
 * setShelfBoardBitmap supplies the board and builds the shadow, and until it is called only the
 * items are drawn. setBoardOffset moves the boards up or down relative to the rows.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class BookShelvesGridView extends GridView {
    /**
     * Side in pixels of the square shadow bitmap, and the height of each shadow strip drawn.
     */
    private final int boardShadowSize = 40;
    private Bitmap _shadow_bitmap;
    private Bitmap _shelf_row_bg;
    /**
     * Added to the top and bottom edge of every board, which moves boards and their shadows down,
     * or up when negative, relative to the bottom of each row.
     */
    private int _board_offset = 0;
    public BookShelvesGridView(Context context) {
        super(context);
    }

    public BookShelvesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelvesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds a 40x40 bitmap that fades from translucent black at the top to fully transparent at
     * the bottom. CLAMP keeps the end colours beyond the gradient, and dispatchDraw stretches the
     * bitmap across the full width.
     */
    public void setShelfBoardBitmap(Bitmap bm) {
        _shelf_row_bg = bm;

        Paint shadowShader = new Paint();
        shadowShader.setShader(new LinearGradient(0, 0, 0, boardShadowSize, Color.parseColor("#A0000000"),
                0, Shader.TileMode.CLAMP));

        _shadow_bitmap = Bitmap.createBitmap(boardShadowSize, boardShadowSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(_shadow_bitmap);
        c.drawRect(0, 0, boardShadowSize, boardShadowSize, shadowShader);
    }

    public void setBoardOffset(int offset) { _board_offset = offset; }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MEASURED_SIZE_MASK is the largest size a view can report, so AT_MOST with it lets the grid
        // report its full content height instead of scrolling, which suits nesting in a scroll
        // view.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(
                View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST); // max height set
        super.onMeasure(widthMeasureSpec, expandSpec);

        // Writes the measured height back into the layout params so the parent lays the grid out
        // at that full height.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        int totalWidth = getWidth();
        int totalHeight = getHeight();
        // A shadow strip is drawn along the top edge across the whole width, before any rows.
        Rect shadow_src = new Rect(0, 0, boardShadowSize, boardShadowSize);
        int startX = 0, endX = totalWidth;

        Rect shadow_dest = new Rect(startX, 0, endX, boardShadowSize);

        if (_shadow_bitmap != null) {
            canvas.drawBitmap(_shadow_bitmap, shadow_src, shadow_dest, null);
        }

        if (_shelf_row_bg != null && _shadow_bitmap != null) {
            if ( getChildCount() > 0 ) {
                // Until setShelfBoardBitmap is called no board is drawn, only the items.
                Rect board_src = new Rect(0, 0, _shelf_row_bg.getWidth(), _shelf_row_bg.getHeight());
                int firstHeight = getChildAt(0).getHeight();
                int board_height = _shelf_row_bg.getHeight();
                // Every row is taken to be as tall as the first child. With a first child 200
                // tall, vertical spacing 20 and a view 650 tall, boards start at y = 200, 420 and
                // 640, plus the offset.
                int rowHeight = firstHeight + getVerticalSpacing();

                // a board with its shadow below each row of items
                for (int y = firstHeight; y < totalHeight; y += rowHeight) {
                    Rect board_dest = new Rect(startX, y + _board_offset
                            , endX, y + board_height + _board_offset);
                    canvas.drawBitmap(_shelf_row_bg, board_src, board_dest, null);
                    shadow_dest = new Rect(startX, y + board_height + _board_offset
                            , endX, y + board_height + _board_offset + boardShadowSize);

                    canvas.drawBitmap(_shadow_bitmap, shadow_src, shadow_dest, null);
                }
            }
        }

        // Called last so the items paint over the boards and shadows.
        super.dispatchDraw(canvas);
    }
}
