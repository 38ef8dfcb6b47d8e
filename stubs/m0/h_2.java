// Stand-in for Play Billing's SkuDetailsResponseListener (called by its short name).
package m0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface h_2 {
    void a(BillingResult billingResult, List skuDetails);
}
