/*
 * Feeds every touch the RecyclerView sees to a gesture detector. When the detector reports a
 * single tap over a row, it passes that row view and its adapter position to the callback. It
 * never intercepts, so rows and the list still get their own touches and scrolling.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView row with its adapter position.
 */
public class RecyclerItemClickListner implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener _listener;
    private GestureDetector _gesture_detector;

    public RecyclerItemClickListner(Context context, OnItemClickListener listener) {
        _listener = listener;
        _gesture_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on the up event of
                // a tap, which is the trigger checked below.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && _listener != null && _gesture_detector.onTouchEvent(e)) {
            _listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
