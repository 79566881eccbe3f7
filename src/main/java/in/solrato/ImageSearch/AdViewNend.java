/*
 * Serves a nend banner as a custom event for Google AdMob mediation. requestBannerAd builds the
 * view on the application context, hands it to the mediation listener, then starts loading;
 * destroy drops the reference.
 */
package in.solrato.ImageSearch;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import net.nend.android.NendAdView;

public class AdViewNend implements CustomEventBanner{

	NendAdView nendAdView;
	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity,
			String label, String serverParameter, AdSize adSize,
			MediationAdRequest request, Object customEventExtras) {
		nendAdView = new NendAdView(activity.getApplicationContext(), 0, 
		         "YOUR_NEND_API_KEY");
		listener.onReceivedAd(nendAdView);
		
		nendAdView.loadAd();

	}

	@Override
	public void destroy() {
		nendAdView = null;

	}

}
