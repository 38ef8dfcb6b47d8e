/*
 * Stand-in for Play services' sign-in client (sign-in services are not rebuilt here): a
 * SignInClient that holds no connection and answers every sign-in request with SERVICE_MISSING.
 */
package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import app.api.ApiClient;
import app.common.ClientConfiguration;
import app.signin.SignInClient;
import app.signin2.SignInCallbacks;

import com.google.android.gms.common.ConnectionResult;

public class SignInClientImpl implements SignInClient {
    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientConfiguration settings,
            Bundle signInOptions, ApiClient.ConnectionCallbacks callbacks, ApiClient.ConnectionFailedListener listener) {
    }

    /** The sign-in options taken from the settings; the shared settings carry none. */
    public static Bundle createBundleFromClientSettings(ClientConfiguration settings) {
        return new Bundle();
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void requestSignIn(SignInCallbacks callbacks) {
        callbacks.onResolveAccount(new zak(new ConnectionResult(ConnectionResult.SERVICE_MISSING)));
    }
}
