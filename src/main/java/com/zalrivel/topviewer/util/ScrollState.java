/*
 * Scroll directions passed to onUpOrCancelMotionEvent when a touch is released or cancelled.
 */
package com.zalrivel.topviewer.util;

public enum ScrollState {
    STOP, UP, DOWN,
}
