/*
 * Groups the marker types of a service API with an abstract builder. The builder turns a context,
 * looper, shared settings, options and connection listeners into a Client.
 */
package app.api;

import android.content.Context;
import android.os.Looper;

import app.common.ClientConfiguration;

/**
 * A service API: the builder that makes its client, the client, and the options the client takes.
 */
public final class ClientApi {
    /**
     * Never instantiated; it only holds nested types.
     */
    private ClientApi() {
    }

    /** A connected client of the API. */
    public interface Client {
    }

    /** Options a client is built with. */
    public interface Options {
    }

    /** Makes a client for the given options, settings and listeners. */
    public abstract static class ClientBuilder {
        /**
         * options arrives typed as Object, not as Options.
         */
        public abstract Client buildClient(Context context, Looper looper, ClientConfiguration settings, Object options,
                ApiClient.ConnectionCallbacks callbacks, ApiClient.ConnectionFailedListener listener);
    }
}
