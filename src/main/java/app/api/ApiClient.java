package app.api;

/**
 * Client of a service API; its callers hand in the connection listeners below when a client is built.
 */
public interface ApiClient {
    /** Told when the client connects or its connection is suspended. */
    interface ConnectionCallbacks {
    }

    /** Told when the client fails to connect. */
    interface ConnectionFailedListener {
    }
}
