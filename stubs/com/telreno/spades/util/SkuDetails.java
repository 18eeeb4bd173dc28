// Stand-in for the In-app Billing v3 helper's SkuDetails.
package com.telreno.spades.util;

public class SkuDetails {

    private String price;

    public String getPrice() {
        return price;
    }
}
