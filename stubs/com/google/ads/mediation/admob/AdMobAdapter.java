// Stand-in for the Google Mobile Ads SDK (not the real SDK): the AdMob adapter class, used only as
// the key of the network extras bundle in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
