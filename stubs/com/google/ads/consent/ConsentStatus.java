// Stand-in for the Google Mobile Ads Consent SDK (not the real SDK): the user's ads consent choice.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
