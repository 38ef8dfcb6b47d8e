package app.common;

/**
 * Settings shared by the clients that a ClientApi.ClientBuilder makes.
 */
public final class ClientConfiguration {
}
