// Stand-in for the In-app Billing v3 helper's Purchase.
package com.telreno.spades.util;

public class Purchase {

    private final String sku;
    private final String orderId;

    public Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }
}
