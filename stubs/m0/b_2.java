// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (called by its short name).
package m0;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult billingResult);
}
