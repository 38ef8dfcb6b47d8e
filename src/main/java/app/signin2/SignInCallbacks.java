/*
 * Binder callback interface whose one method delivers a zak value.
 */
package app.signin2;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onResolveAccount(zak zak);
}
