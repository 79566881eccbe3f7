/*
 * Stand-in for the legacy AdMob mediation request handed to custom events; it carries nothing.
 */
package com.google.ads.mediation;

public class MediationAdRequest {
}
