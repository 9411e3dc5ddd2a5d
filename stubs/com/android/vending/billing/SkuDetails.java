// Stand-in for the Google Play in-app billing helper's product details (billing is not here).
package com.android.vending.billing;

/**
 * Holds one product's details exactly as a test passes them to the constructor.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final double mPriceAmount;
    private final String mCurrencyCode;

    public SkuDetails(String sku, String title, String description, String price, double priceAmount, String currencyCode) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        mPriceAmount = priceAmount;
        mCurrencyCode = currencyCode;
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
    public double getPriceAmount() { return mPriceAmount; }
    public String getCurrencyCode() { return mCurrencyCode; }
}
