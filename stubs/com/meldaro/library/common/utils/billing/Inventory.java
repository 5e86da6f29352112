// Stand-in for the maker's in-app billing helper library, not the real service (no store is reached).
package com.meldaro.library.common.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products a query found owned, by product id (sku).
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
