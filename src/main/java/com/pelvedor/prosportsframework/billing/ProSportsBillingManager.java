package com.pelvedor.prosportsframework.billing;

import com.pelvedor.inappbilling.BillingManager;

/**
 * The app's billing service: BillingManager, held as the one instance that BillingManager.purchase uses.
 */
public class ProSportsBillingManager extends BillingManager {
	public static ProSportsBillingManager getInstance() {
		// Made on the first call; until then BillingReceiver drops billing broadcasts.
		if (mInstance == null)
			mInstance = new ProSportsBillingManager();
		return (ProSportsBillingManager) mInstance;
	}
}
