/*
 * Builds the sign-in client as a Play services SignInClientImpl. It passes the context, looper,
 * settings, a Bundle derived from those settings and the two connection listeners.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.api.ApiClient;
import app.api.ClientApi;
import app.common.ClientConfiguration;

final class SignInClientBuilder extends ClientApi.ClientBuilder {
    @Override
    public final ClientApi.Client buildClient(
    		Context context,
			Looper looper,
			ClientConfiguration settings,
			Object object,
			ApiClient.ConnectionCallbacks callbacks,
			ApiClient.ConnectionFailedListener listener
	) {
		// object must be null or a SignInConfig, or this cast throws ClassCastException.
		SignInConfig signInConfig = (SignInConfig) object;
		return new com.google.android.gms.signin.internal.SignInClientImpl(context, looper, true, settings,
				com.google.android.gms.signin.internal.SignInClientImpl.createBundleFromClientSettings(settings), callbacks, listener);
	}
}
