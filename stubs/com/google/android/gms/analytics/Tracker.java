// Stand-in for Google Analytics' Tracker: keeps the screens it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<String> _screens = new ArrayList<String>();
    private String _screen_name;

    public void setScreenName(String screenName) {
        _screen_name = screenName;
    }

    /**
     * Screen-view names are kept locally here, while the real tracker dispatches every hit.
     */
    public synchronized void send(Map<String, String> params) {
        if ("screenview".equals(params.get("&t"))) {
            _screens.add(_screen_name);
        }
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public synchronized List<String> getScreens() {
        return new ArrayList<String>(_screens);
    }
}
