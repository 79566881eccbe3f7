/*
 * Stand-in for the nend banner view: no ad service is reached, and loadAd shows a plain grey
 * banner in its place.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class NendAdView extends View {
	/**
	 * spotId and apiKey are ignored here; the real view uses them to fetch its ad.
	 */
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
	}

	public void loadAd() {
		setBackgroundColor(Color.GRAY);
	}

	/** Takes a 320x50 banner's room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec), (int) (50 * density));
	}
}
