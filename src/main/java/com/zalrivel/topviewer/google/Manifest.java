/*
 * Exposes the app's C2D_MESSAGE permission name as the constant Manifest.permission.C2D_MESSAGE.
 */
package com.zalrivel.topviewer.google;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.zalrivel.topviewer.google.permission.C2D_MESSAGE";
    }
}
