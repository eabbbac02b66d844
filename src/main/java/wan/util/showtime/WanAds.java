/*
 * Creates a banner ad view, adds it to the layout with id RelativeLayoutAds in the activity given
 * as context, and requests an ad, all from the constructor. The pause, resume and destroy methods
 * forward to the banner, and this class's own lifecycle callbacks call them.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

public class WanAds extends Activity {

    public BannerAdView bannerView = null;
    public RelativeLayout adContainer;
    public boolean adLoaded;
    public Context context = null;

    boolean adHidden = false;

    public WanAds(Context context) {
        super();
        this.context = context;
        init();
    }

    public void destroyAd() {
        if( bannerView != null ) bannerView.destroy();
    }

    public void refreshAd(Context context) {
        if (bannerView != null) {
            // A hidden banner is only set to gone, and no ad is requested.
            if (adHidden) {
                bannerView.setVisibility(View.GONE);
            } else {
                bannerView.loadAd();
            }
        }
    }

    public void init()
    {
        // With a null context nothing is built and bannerView stays null, which every banner
        // method checks before use; otherwise the context must be an Activity for the cast below.
        if (context == null) return ;

        adContainer = ((Activity)context).findViewById(R.id.RelativeLayoutAds);
        createBanner(context);
        refreshAd(context);
    }

    public void createBanner(Context context) {
        bannerView = new BannerAdView(context);

        String clientId = "YOUR_ADFIT_CLIENT_ID";

        bannerView.setClientId(clientId);
        bannerView.setRequestInterval(20);

        String size = "320x50";
        bannerView.setAdUnitSize(size);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdFailed(int code) {
                // A failed load calls refreshAd, which requests another ad unless the banner is
                // hidden; any exception from that is dropped.
                adLoaded = false;

                try {
                    refreshAd(context);
                } catch (Exception e) {
                }
            }

            @Override
            public void onAdClicked() {
            }
        });
        try {
            // If the layout has no RelativeLayoutAds view, the container is null and the resulting
            // exception is caught, leaving the banner unattached.
            adContainer.addView(bannerView);
        }
        catch (Exception e) {
        }
    }

    protected void pauseAd() {
        if (bannerView != null) bannerView.pause();
    }

    public void resumeAd() {
        if (bannerView != null) bannerView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAd();
    }

}
