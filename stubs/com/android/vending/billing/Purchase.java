// Stand-in for the Google Play in-app billing helper's purchase (billing is not here).
package com.android.vending.billing;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
