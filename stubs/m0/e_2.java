// Stand-in for Play Billing's ConsumeResponseListener (called by its short name).
package m0;

import com.android.billingclient.api.BillingResult;

public interface e_2 {
    void a(BillingResult billingResult, String purchaseToken);
}
