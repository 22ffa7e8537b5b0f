package com.google.ads.mediation;

/** Stand-in for AdMob's mediation ad request: the custom event only receives it. */
public class MediationAdRequest {
}
