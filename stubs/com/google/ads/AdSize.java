/*
 * Stand-in for the legacy AdMob mediation banner size, handed to custom events.
 */
package com.google.ads;

public final class AdSize {
	/**
	 * BANNER here carries no width or height, unlike the SDK's 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
