/*
 * Holds the ad placement and ad unit id strings, and builds AdMob AdViews that fill a list row's
 * width and already have an ad request in flight. getAdView always gives a smart banner.
 * getAdBlock checks isTablet and gives a smart banner on large or bigger screens, and a medium
 * rectangle on smaller ones. Callers pass one of the id constants as unitId. The builders are
 * static and lock on the class, so views are built one at a time.
 */
package my.ajax.com.banners;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.AbsListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Banners {

    private static Banners sInstance;
    private Context mContext;

    private Banners(Context context){
        this.mContext = context;
    }

    /**
     * Created lazily. The context from the first call is the one kept, and contexts passed on
     * later calls are ignored.
     */
    public static Banners getInstance(Context context){
        if (sInstance == null) {
            sInstance = new Banners(context);
        }
        return sInstance;
    }


    /**
     * Placement ids in pairs: a plain one and a _TABLET one for each screen area.
     */
    public static final String PLC_AD_ARTICLE = "<PLACEMENT_ID_ARTICLE>";
    public static final String PLC_AD_ARTICLE_TABLET = "<PLACEMENT_ID_ARTICLE_TABLET>";
    public static final String PLC_AD_STAND = "<PLACEMENT_ID_STAND>";
    public static final String PLC_AD_STAND_TABLET = "<PLACEMENT_ID_STAND_TABLET>";
    public static final String PLC_AD_COMPETITION = "<PLACEMENT_ID_COMPETITION>";
    public static final String PLC_AD_COMPETITION_TABLET = "<PLACEMENT_ID_COMPETITION_TABLET>";
    public static final String PLC_AD_LAST_MATCH = "<PLACEMENT_ID_LAST_MATCH>";
    public static final String PLC_AD_LAST_MATCH_TABLET = "<PLACEMENT_ID_LAST_MATCH_TABLET>";
    public static final String PLC_AD_NEXT_MATCH = "<PLACEMENT_ID_NEXT_MATCH>";
    public static final String PLC_AD_NEXT_MATCH_TABLET = "<PLACEMENT_ID_NEXT_MATCH_TABLET>";
    public static final String PLC_AD_COMMENT = "<PLACEMENT_ID_COMMENT>";
    public static final String PLC_AD_COMMENT_TABLET = "<PLACEMENT_ID_COMMENT_TABLET>";
    public static final String PLC_AD_TWITTER = "<PLACEMENT_ID_TWITTER>";
    public static final String PLC_AD_TWITTER_TABLET = "<PLACEMENT_ID_TWITTER_TABLET>";
    public static final String PLC_AD_GAME_OVERVIEW = "<PLACEMENT_ID_GAME_OVERVIEW>";
    public static final String PLC_AD_GAME_OVERVIEW_TABLET = "<PLACEMENT_ID_GAME_OVERVIEW_TABLET>";
    public static final String PLC_AD_ABOUT = "<PLACEMENT_ID_ABOUT>";
    public static final String PLC_AD_ABOUT_TABLET = "<PLACEMENT_ID_ABOUT_TABLET>";
    public static final String PLC_AD_PROGRAMME_FRAGMENT = "<PLACEMENT_ID_PROGRAMME_FRAGMENT>";
    public static final String PLC_AD_PROGRAMME_FRAGMENT_TABLET = "<PLACEMENT_ID_PROGRAMME_FRAGMENT_TABLET>";
    public static final String PLC_AD_NEWS = "<PLACEMENT_ID_NEWS>";
    public static final String PLC_AD_NEWS_TABLET = "<PLACEMENT_ID_NEWS_TABLET>";

    /**
     * Ad unit ids. These and the smart-banner ids below are what callers pass as unitId.
     */
    public static final String AD_TEST = "<AD_UNIT_ID_TEST>";
    public static final String AD_TEST_ONLY_DTT_BANNER = "<AD_UNIT_ID_TEST>";
    public static final String AD_REFERENCE = "<AD_UNIT_ID_REFERENCE>";
    public static final String AD_NEWS_BLOCK = "<AD_UNIT_ID_NEWS_BLOCK>";
    public static final String AD_TABLET_NEWS_BLOCK = "<AD_UNIT_ID_TABLET_NEWS_BLOCK>";

    //    smart banners
    public static final String AD_SMART_BANNER_UPCOMING_MATCH = "<AD_UNIT_ID_SMART_BANNER_UPCOMING_MATCH>";
    public static final String AD_SMART_BANNER_TWITTER = "<AD_UNIT_ID_SMART_BANNER_TWITTER>";
    public static final String AD_SMART_BANNER_TABLE = "<AD_UNIT_ID_SMART_BANNER_TABLE>";
    public static final String AD_SMART_BANNER_SUMMARY = "<AD_UNIT_ID_SMART_BANNER_SUMMARY>";
    public static final String AD_SMART_BANNER_RANKING = "<AD_UNIT_ID_SMART_BANNER_RANKING>";
    public static final String AD_SMART_BANNER_PROGRAMMA_FRAGMENT = "<AD_UNIT_ID_SMART_BANNER_PROGRAMMA_FRAGMENT>";
    public static final String AD_SMART_BANNER_MATCH_DETAILS = "<AD_UNIT_ID_SMART_BANNER_MATCH_DETAILS>";
    public static final String AD_SMART_BANNER_COMPETITION = "<AD_UNIT_ID_SMART_BANNER_COMPETITION>";
    public static final String AD_SMART_BANNER_COMMENT_ARTICLE = "<AD_UNIT_ID_REFERENCE>";
    public static final String AD_SMART_BANNER_ARTICLE_TEST = "<AD_UNIT_ID_SMART_BANNER_ARTICLE_TEST>";
    public static final String AD_SMART_BANNER_BOTTOM_ARTICLE = "<AD_UNIT_ID_SMART_BANNER_BOTTOM_ARTICLE>";

    //    smart banners
    public static final String AD_TABLET_SMART_BANNER_UPCOMING_MATCH = "<AD_UNIT_ID_TABLET_SMART_BANNER_UPCOMING_MATCH>";
    public static final String AD_TABLET_SMART_BANNER_TWITTER = "<AD_UNIT_ID_TABLET_SMART_BANNER_TWITTER>";
    public static final String AD_TABLET_SMART_BANNER_TABLE = "<AD_UNIT_ID_TABLET_SMART_BANNER_TABLE>";
    public static final String AD_TABLET_SMART_BANNER_SUMMARY = "<AD_UNIT_ID_TABLET_SMART_BANNER_SUMMARY>";
    public static final String AD_TABLET_SMART_BANNER_RANKING = "<AD_UNIT_ID_TABLET_SMART_BANNER_RANKING>";
    public static final String AD_TABLET_SMART_BANNER_PROGRAMMA_FRAGMENT = "<AD_UNIT_ID_TABLET_SMART_BANNER_PROGRAMMA_FRAGMENT>";
    public static final String AD_TABLET_SMART_BANNER_MATCH_DETAILS = "<AD_UNIT_ID_TABLET_SMART_BANNER_MATCH_DETAILS>";
    public static final String AD_TABLET_SMART_BANNER_COMPETITION = "<AD_UNIT_ID_TABLET_SMART_BANNER_COMPETITION>";
    public static final String AD_TABLET_SMART_BANNER_COMMENT_ARTICLE = "<AD_UNIT_ID_TABLET_SMART_BANNER_COMMENT_ARTICLE>";
    public static final String AD_TABLET_SMART_BANNER_BOTTOM_ARTICLE = "<AD_UNIT_ID_TABLET_SMART_BANNER_BOTTOM_ARTICLE>";

    /**
     * Full-width smart banner. Its row height is AdSize.SMART_BANNER's height in pixels for this
     * screen.
     */
    private synchronized static AdView smartBannerView(Context context, String unitId) {
        AdView smartAdView = new AdView(context);
        AdSize adSize = AdSize.SMART_BANNER;
        // Ad size and unit id must both be set before loadAd, or the AdView refuses to load.
        smartAdView.setEnabled(true);
        smartAdView.setAdSize(AdSize.SMART_BANNER);
        smartAdView.setAdUnitId(unitId);
        // SMART_BANNER's getHeight() is the negative AUTO_HEIGHT marker, not dp: ask for pixels.
        int height = adSize.getHeightInPixels(context);
        // AbsListView.LayoutParams lets the view be returned directly as a row of a ListView or
        // GridView.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, height);
        smartAdView.setLayoutParams(params);
        // The emulator and the listed device ids are registered as test devices, so they get test
        // ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("F6FA36DEE75765069E6373F2AA0B474A")
                .addTestDevice("89E4DEC075204A03A76D48D546F6C10E")
                .addTestDevice("5B00FF9E9AD716B3804C3D2A760DC155")
                .addTestDevice("67DD1FD33342685CBA14DD5B6F1E4E16")
                .addTestDevice("0F70C4A853F9FB3B6A238354FAA75734")
                .build();
        // Loading starts right away, before the caller attaches the view. The ad fills in
        // asynchronously.
        smartAdView.loadAd(adRequest);
        return smartAdView;
    }


    /**
     * Builds the same view as smartBannerView. It is kept separate so getAdBlock's tablet path has
     * its own builder.
     */
    private synchronized static AdView tabletListView(Context context, String unitId) {
        AdView smartAdView = new AdView(context);
        AdSize adSize = AdSize.SMART_BANNER;
        // Same steps as smartBannerView. Size and unit id go in before loadAd.
        smartAdView.setEnabled(true);
        smartAdView.setAdSize(AdSize.SMART_BANNER);
        smartAdView.setAdUnitId(unitId);
        // SMART_BANNER's getHeight() is the negative AUTO_HEIGHT marker, not dp: ask for pixels.
        int height = adSize.getHeightInPixels(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, height);
        smartAdView.setLayoutParams(params);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("F6FA36DEE75765069E6373F2AA0B474A")
                .addTestDevice("89E4DEC075204A03A76D48D546F6C10E")
                .addTestDevice("5B00FF9E9AD716B3804C3D2A760DC155")
                .addTestDevice("67DD1FD33342685CBA14DD5B6F1E4E16")
                .addTestDevice("0F70C4A853F9FB3B6A238354FAA75734")
                .build();
        // The request is sent before the view is attached to any list.
        smartAdView.loadAd(adRequest);
        return smartAdView;
    }

    /**
     * Always returns a smart banner, whatever the screen size. Not synchronized itself, but it
     * locks on the class through smartBannerView.
     */
    public static AdView getAdView(Context context, String unitId) {
            return smartBannerView(context , unitId);
    }

    /**
     * Synchronized on the class, the same lock the two private builders use.
     */
    public static synchronized AdView getAdBlock(Context context, String unitId) {

        AdView adView;
        // Large and extra-large screens get a full-width smart banner. Normal and small screens
        // get the boxed medium rectangle below.
        if(isTablet(context)){
            // tablet
            adView = tabletListView(context, unitId);

        } else{
            // smartphone
            adView = new AdView(context);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(unitId);

            // Children of the AdView are made non-focusable so the ad row doesn't take focus or
            // clicks away from list navigation.
            for (int i =0;i<adView.getChildCount();i++){
                adView.getChildAt(i).setFocusable(false);
            }
            adView.setFocusable(false);
            float density = context.getResources().getDisplayMetrics().density;
            // MEDIUM_RECTANGLE's height is 250 dp, turned into pixels by hand. At density 2.0 that
            // gives 500 px, and at 1.5 it gives 375 px.
            int height = Math.round(AdSize.MEDIUM_RECTANGLE.getHeight() * density);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, height);
            adView.setLayoutParams(params);
            // This request registers one more test device than the smart-banner builders do.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("F6FA36DEE75765069E6373F2AA0B474A")
                    .addTestDevice("89E4DEC075204A03A76D48D546F6C10E")
                    .addTestDevice("5B00FF9E9AD716B3804C3D2A760DC155")
                    .addTestDevice("67DD1FD33342685CBA14DD5B6F1E4E16")
                    .addTestDevice("0F70C4A853F9FB3B6A238354FAA75734")
                    .addTestDevice("2B31D1E00ADB426BC5ACE5CB825A2451")
                    .build();
            adView.loadAd(adRequest);
        }

        return adView;
    }

    /**
     * Masks screenLayout down to its size bits. SIZE_LARGE and SIZE_XLARGE meet the threshold and
     * return true. SIZE_SMALL, SIZE_NORMAL and an undefined size (0) return false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
