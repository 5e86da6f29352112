// Stand-in for the maker's in-app billing helper library, not the real service (no store is reached).
// It answers UNPAID: setup succeeds, a query finds what OWNED_SKUS holds (always empty in the app),
// and a purchase flow ends in failure. Only a test may fill OWNED_SKUS (by reflection) to act paid.
package com.meldaro.library.common.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Same calls as the store helper; every listener is called at once, on the caller's thread.
 */
public class IabHelper {
    // Play Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The products this device owns. Nothing in the app adds to it.
     */
    private static final Set<String> OWNED_SKUS = new HashSet<String>();

    private boolean setupDone = false;
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * No store is bound and no purchase signature is checked, so neither argument is kept.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * There is no store screen to buy in: the flow ends at once, with "already owned" for an owned
     * product and "unavailable" for any other.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        synchronized (OWNED_SKUS) {
            result = OWNED_SKUS.contains(sku)
                    ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                    : new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item not available for purchase: " + sku);
        }
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns whether the result belongs to a purchase flow of this helper. The stand-in starts no
     * store screen, so no activity result ever does.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The inventory holds every owned product. No product details are kept, so querySkuDetails
     * and moreSkus change nothing.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (OWNED_SKUS) {
            for (String sku : OWNED_SKUS) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
