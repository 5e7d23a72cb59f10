package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' API client (not served by any package registry). There is no
 * Play services process here, so connecting always succeeds at once and reports onConnected to the
 * registered callbacks, as a device with Play services and a signed-in user would.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ArrayList<ConnectionCallbacks> callbacks;
    private final ArrayList<OnConnectionFailedListener> failedListeners;
    private final ArrayList<Api<?>> apis;
    private final ArrayList<Object> apiOptions;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
        apis = new ArrayList<Api<?>>(builder.apis);
        apiOptions = new ArrayList<Object>(builder.apiOptions);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Options the client was built with for the given API, or null.
     */
    public Object getApiOptions(Api<?> api) {
        int index = apis.indexOf(api);
        return index < 0 ? null : apiOptions.get(index);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The stub calls onConnected before connect returns, always with a null hint, and never calls
     * the failed listeners. Play services' connect returns at once and reports the outcome later
     * through onConnected or onConnectionFailed.
     */
    public void connect() {
        if (connected)
            return;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks))
            callback.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    public static final class Builder {
        final Context context;
        final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        final ArrayList<Api<?>> apis = new ArrayList<Api<?>>();
        final ArrayList<Object> apiOptions = new ArrayList<Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            apiOptions.add(options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
