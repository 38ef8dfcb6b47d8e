// Stand-in for Play Billing's BillingClientStateListener (called by its short name).
package m0;

import com.android.billingclient.api.BillingResult;

public interface c_2 {
    /** The connection to the store was lost. */
    void a();

    /** Setting up the connection ended with this result. */
    void b(BillingResult billingResult);
}
