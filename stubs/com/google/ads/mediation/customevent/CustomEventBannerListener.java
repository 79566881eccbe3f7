/*
 * Stand-in for the legacy AdMob mediation listener that takes a custom event's banner.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	/**
	 * Only onReceivedAd is declared here; the SDK's listener also has failure and click callbacks.
	 */
	void onReceivedAd(View view);
}
