// Stand-in for the in-app billing helper (the store's billing service, not available here).
// Every purchase answers unpaid: nothing is ever bought or owned.
package com.galnevel.PathAwayPro.inAppUtils;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean purchased, String sku);
	}

	public IabHelper(Context ctx) {
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(false, sku);
	}
}
