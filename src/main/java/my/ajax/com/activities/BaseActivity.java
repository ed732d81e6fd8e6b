package my.ajax.com.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class BaseActivity extends AppCompatActivity{
    private static final String TAG = BaseActivity.class.getSimpleName();

    private static final int INTERVAL = 240000; // 4 minutes interval between interstitials
    private Handler mHandler;
    private boolean mInterstitialIsShowing = false;
    private PublisherInterstitialAd mPublisherInterstitialAd;
    public static boolean sAppIsPaused = false;
    private Boolean mShowInterstitial = false;
    private boolean mFirstTime = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mFirstTime = true; // Prevents ads from showing directly and instead first wait for the interval (default 4 min)
        startTask();
    }

    //default checking every 4 min
    private void startTask() {
        mShowAdds.run();
    }

    // Runnable method for checking intervals and presenting an interstitial ad
    Runnable mShowAdds = new Runnable() {
        @Override
        public void run() {
            if (!mInterstitialIsShowing && !mFirstTime && !sAppIsPaused){
                showInterstitial();
            }
            mHandler.postDelayed(mShowAdds, INTERVAL);

            mFirstTime = false; // If first time is triggered from now checking is begun by default intervalTime
        }
    };

    private void endTask() {
        mHandler.removeCallbacks(mShowAdds);
    }

    @Override
    protected void onDestroy() {
        endTask();
        super.onDestroy();
    }

    // Method for showing in-between screen add of Google
    private void showInterstitial(){

        mPublisherInterstitialAd = new PublisherInterstitialAd(BaseActivity.this);
        mPublisherInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        if (!mShowInterstitial){
            requestNewInterstitial();
        }

        mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!mShowInterstitial) {
                    mPublisherInterstitialAd.show();
                    mInterstitialIsShowing = true;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mInterstitialIsShowing = false;
            }
        });
    }

    //Executes the actual request for the interstitial Ad
    private void requestNewInterstitial() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("9820826E8775C9ED6C60C926D0C37A1D")
                .addTestDevice("6399503BEF9921E170FEC3B8D08D4CBF")
                .build();

        mPublisherInterstitialAd.loadAd(adRequest);
    }
}
