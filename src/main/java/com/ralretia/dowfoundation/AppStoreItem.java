/*
 * Holds one store product's Java-side state and mirrors it to a native object identified by the
 * owner handle. The constructor registers the item with the store, which assigns its SKU. The
 * store then fills in details through the setters and pushes them with updateNativeInfo and
 * updateNativeStatus. purchase() either re-reports an owned item or passes it to the store's
 * buyProduct, whose outcome comes back through the report methods.
 */
package com.ralretia.dowfoundation;

public class AppStoreItem {
	/**
	 * The numeric values are what cross JNI. The constructor maps an incoming int to a constant by
	 * position through values()[iStatus], while updateNativeStatus sends value(). Both agree only
	 * because the values 0, 1 and 2 match the declaration order. An int outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public enum EStatus {
		eNotPurchased(0),
		ePurchased(1),
		ePurchasing(2);

		private final int value;

		private EStatus(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	};

	private AppStoreInterface store;
	private Boolean clearedForSale = false;
	private String identifier;
	private String title;
	private String description;
	private String sku;
	private String localizedPrice;
	/**
	 * -1 and "not_available" are sent to native by updateNativeInfo when the store never supplied
	 * price details.
	 */
	private double mPriceAmount = -1;
	private String mCurrencyCode = "not_available";
	private EStatus status = EStatus.eNotPurchased;
	/**
	 * Opaque native handle passed back as the first argument of every native call.
	 */
	private long owner;

	public AppStoreItem(long iOwner, String iIdentifier, int iStatus, AppStoreInterface iStore) {
		owner = iOwner;
		identifier = iIdentifier;
		status = EStatus.values()[iStatus];
		store = iStore;

		// Runs after identifier is set, because the store reads getIdentifier here to compute and
		// set the SKU. The item is handed to the store before the constructor returns.
		store.registerAppStoreItem(this);
	}

	public static AppStoreItem newInstance(long iOwner, String iIdentifier, int iStatus, AppStoreInterface iStore) {
		return new AppStoreItem(iOwner, iIdentifier, iStatus, iStore);
	}

	/**
	 * An owned item never reaches the store: status 1 is simply sent to native again. Any other
	 * item is marked ePurchasing before buyProduct, so a failed-purchase callback can find it.
	 */
	public void purchase() {
		if (status == EStatus.ePurchased) {
			setStatus(EStatus.ePurchased);
			updateNativeStatus();
		} else {
			setStatus(EStatus.ePurchasing);
			store.buyProduct(this);
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setTitle(String iTitle) {
		title = iTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String iDescription) {
		description = iDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setSku(String iSku) {
		sku = iSku;
	}

	public String getSku() {
		return sku;
	}

	public void setLocalizedPrice(String iLocalizedPrice) {
		localizedPrice = iLocalizedPrice;
	}

	public String getLocalizedPrice() {
		return localizedPrice;
	}

	public void setClearedForSale(Boolean iClearedForSale) {
		clearedForSale = iClearedForSale;
	}	

	public Boolean getClearedForSale() {
		return clearedForSale;
	}

	public void setPriceAmount(double iPriceAmount) { mPriceAmount = iPriceAmount; }
	public double getPriceAmount() { return mPriceAmount; }
	public void setCurrencyCode(String iCurrencyCode) { mCurrencyCode = iCurrencyCode; }
	public String getCurrencyCode() { return mCurrencyCode; }

	public void setStatus(EStatus iStatus) {
		status = iStatus;
	}

	public EStatus getStatus() {
		return status;
	}										

	public void updateNativeInfo() {
		// The price is narrowed from double to float for the native side.
		updateNativeInfo( owner, title, description, localizedPrice, clearedForSale, (float)mPriceAmount, mCurrencyCode );
	}

	public void updateNativeStatus() {
		updateNativeStatus( owner, status.value() );
	}

	public void reportSuccessfulPurchase() {
		reportSuccessfulPurchase( owner );
	}

	public void reportFailedPurchase() {
		reportFailedPurchase( owner );
	}

	public native void updateNativeInfo(long owner, String title, String description, String localizedPrice, boolean clearedForSale, float priceAmount, String currencyCode);
	public native void updateNativeStatus(long owner, int status);
	public native void reportSuccessfulPurchase(long owner);
	public native void reportFailedPurchase(long owner);
}
