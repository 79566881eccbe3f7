/*
 * Stand-in for the Google Mobile Ads banner view: no ad service is reached. It keeps what it is
 * given, and loadAd shows a plain grey banner of the asked size in its place.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A plain View here, whereas the SDK's AdView is a ViewGroup that holds the loaded ad.
 */
public class AdView extends View {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.GRAY);
		requestLayout();
	}

	/** Takes the banner's height once a size is set, and no room before. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(adSize == null ? 0 : (int) (adSize.width * density), widthMeasureSpec),
				adSize == null ? 0 : (int) (adSize.height * density));
	}
}
