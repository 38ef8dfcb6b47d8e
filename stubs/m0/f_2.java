// Stand-in for Play Billing's PurchasesResponseListener (called by its short name).
package m0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface f_2 {
    void a(BillingResult billingResult, List purchases);
}
