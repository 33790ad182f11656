// Stand-in for Amazon in-app purchasing v1's Receipt: plain; the sku bought, its kind and a subscription's period.
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String mSku;
	private final Item.ItemType mItemType;
	private final SubscriptionPeriod mSubscriptionPeriod;

	public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod) {
		mSku = sku;
		mItemType = itemType;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() {
		return mSku;
	}

	public Item.ItemType getItemType() {
		return mItemType;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return mSubscriptionPeriod;
	}
}
