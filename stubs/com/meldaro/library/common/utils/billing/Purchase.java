// Stand-in for the maker's in-app billing helper library, not the real service (no store is reached).
package com.meldaro.library.common.utils.billing;

/**
 * An owned product.
 */
public class Purchase {
    final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
