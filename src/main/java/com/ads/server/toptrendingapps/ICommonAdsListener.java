/*
 * Declares two no-argument callbacks, onInicialize and onStart, for implementers.
 */
package com.ads.server.toptrendingapps;

public interface ICommonAdsListener {
    void onInicialize();
    void onStart();
}
