// Stand-in for Google Play services' LocationClient, which no package registry serves: connect
// reports onConnected at once, with no location of its own.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
    }

    /**
     * Calls onConnected at once with a null hint and never fails, where Play services connects
     * asynchronously.
     */
    public void connect() {
        mConnected = true;
        mCallbacks.onConnected(null);
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return false;
    }
}
