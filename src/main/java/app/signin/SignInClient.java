/*
 * Adds disconnect and requestSignIn, which takes SignInCallbacks, to ClientApi.Client.
 */
package app.signin;

import app.api.ClientApi;
import app.signin2.SignInCallbacks;

public interface SignInClient extends ClientApi.Client {
	void disconnect();

	void requestSignIn(SignInCallbacks callbacks);
}
