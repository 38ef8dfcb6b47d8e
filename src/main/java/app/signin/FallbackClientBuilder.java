/*
 * Client builder whose buildClient never returns: throw null raises a NullPointerException on
 * every call, whatever arguments are passed.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.api.ApiClient;
import app.api.ClientApi;
import app.common.ClientConfiguration;

final class FallbackClientBuilder extends ClientApi.ClientBuilder {
	@Override
	public final ClientApi.Client buildClient(Context context, Looper looper, ClientConfiguration settings, Object object, ApiClient.ConnectionCallbacks callbacks, ApiClient.ConnectionFailedListener listener) {
		throw null;
	}
}
