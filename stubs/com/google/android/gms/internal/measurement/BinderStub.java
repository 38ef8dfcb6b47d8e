/*
 * Stand-in for Play services' measurement binder base (Play services are not served here): hands
 * on to the app's own app.ipc.BinderStub.
 */
package com.google.android.gms.internal.measurement;

public abstract class BinderStub extends app.ipc.BinderStub {
    protected BinderStub(String descriptor) {
        super(descriptor);
    }
}
