/*
 * Stand-in for the Google Mobile Ads request: it carries nothing, as no ad service is reached.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	/**
	 * Only build is offered, none of the SDK's setters such as addKeyword.
	 */
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
