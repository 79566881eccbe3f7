/*
 * Stand-in for the nend banner view: no ad service is reached, and loadAd shows a plain grey
 * banner in its place.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class NendAdView extends View {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
	}

	public void loadAd() {
		setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.GRAY);
	}
}
