// Stand-in for Google Play services' GoogleApiClient: connect() always succeeds and calls onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks;
    private boolean _connecting = false;
    private boolean _connected = false;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        _context = context;
        _callbacks = callbacks;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Connecting always succeeds here: onConnected runs later on the main thread with a null hint,
     * and failure listeners are never called, unlike the real client.
     */
    public void connect() {
        if (_connected || _connecting) {
            return;
        }
        _connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!_connecting) {
                    return;
                }
                _connecting = false;
                _connected = true;
                for (ConnectionCallbacks callbacks : _callbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        _connecting = false;
        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    public boolean isConnecting() {
        return _connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context _context;
        private final List<ConnectionCallbacks> _callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            _context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            _callbacks.add(listener);
            return this;
        }

        /**
         * The listener is dropped here, while the real builder calls it when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, _callbacks);
        }
    }
}
