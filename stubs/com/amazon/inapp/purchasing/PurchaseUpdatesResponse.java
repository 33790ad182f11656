// Stand-in for Amazon in-app purchasing v1's PurchaseUpdatesResponse: plain; the user's receipts and revoked skus.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;

	public PurchaseUpdatesResponse(Set<Receipt> receipts, Set<String> revokedSkus) {
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Set<String> getRevokedSkus() {
		return mRevokedSkus;
	}
}
