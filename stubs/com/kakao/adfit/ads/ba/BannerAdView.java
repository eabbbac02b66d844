// Stand-in for the ad library's banner (the ad service is not reachable here): a View that reaches
// no ad network, so its settings go nowhere and it takes no room. loadAd calls no listener back,
// because a failure call-back would make WanAds.refreshAd load again at once, without end.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.view.View;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends View {
    public BannerAdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setClientId(String clientId) {
    }

    public void setRequestInterval(int requestInterval) {
    }

    public void setAdUnitSize(String adUnitSize) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
