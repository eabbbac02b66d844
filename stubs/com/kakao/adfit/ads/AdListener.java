// Stand-in for the ad library's listener (the ad service is not reachable here): only the calls
// that WanAds makes.
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int code);

    void onAdClicked();
}
