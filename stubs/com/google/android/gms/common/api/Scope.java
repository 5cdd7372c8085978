// Stand-in for Google Play services' Scope: an OAuth scope.
package com.google.android.gms.common.api;

public class Scope {
    private final String _uri;

    public Scope(String scopeUri) {
        _uri = scopeUri;
    }

    @Override
    public String toString() {
        return _uri;
    }
}
