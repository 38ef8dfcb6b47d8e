package app.signin;

/**
 * Extra sign-in option that SignInConfig takes and does not keep.
 */
public final class SignInMarker {
}
