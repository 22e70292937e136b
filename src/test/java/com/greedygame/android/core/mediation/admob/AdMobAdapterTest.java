/*
 * Drives AdMobAdapter through the static AdLoader.testAd field: each test places a fake
 * NativeContentAd or NativeAppInstallAd there, loads it with AdapterHost.load, and checks the
 * reports, the native assets copied into MediationData, the extras, and the views of
 * GGAdMobActivity once the unit is opened. Image URLs point to PNG files of different sizes, so a
 * rendered bitmap's width shows which asset went to which view. The @After hook resets testAd and
 * SdkChecker.admobAvailable, so no test depends on the order they run in.
 */
package com.greedygame.android.core.mediation.admob;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.RatingBar;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.greedygame.android.R;
import com.greedygame.android.core.mediation.AdapterHost;
import com.greedygame.android.core.mediation.MediationData;
import com.greedygame.android.core.reporting.events.EventReporter;
import com.greedygame.android.core.request.AdRequest;
import com.greedygame.android.core.sdk.checks.SdkChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterTest extends AdapterHost {
    /**
     * The adapter writes parsed native assets into this object, which the first test reads back.
     */
    private final MediationData data = new MediationData("app-id", "unit-id", null);

    @After
    public void clearNetwork() {
        // Both are static, so without this reset one test's ad or disabled SDK flag would carry
        // into the next.
        AdLoader.testAd = null;
        SdkChecker.admobAvailable = true;
    }

    /**
     * Wraps a file URL from png as an ad image; only getUri is overridden.
     */
    private static NativeAd.Image image(String url) {
        return new NativeAd.Image() {
            @Override public Uri getUri() { return Uri.parse(url); }
        };
    }

    /**
     * Body is null, and the second test expects the description view to show the headline instead;
     * images may be null, as the failure test uses.
     */
    private static NativeAppInstallAd installAd(List<NativeAd.Image> images, String icon) {
        return new NativeAppInstallAd() {
            @Override public CharSequence getHeadline() { return "Game"; }
            @Override public List<NativeAd.Image> getImages() { return images; }
            @Override public CharSequence getBody() { return null; }
            @Override public NativeAd.Image getIcon() { return image(icon); }
            @Override public CharSequence getCallToAction() { return "Install"; }
            @Override public Double getStarRating() { return 4.5; }
            @Override public CharSequence getStore() { return "Store"; }
            @Override public CharSequence getPrice() { return "Free"; }
            @Override public VideoController getVideoController() { return new VideoController(); }
            @Override public void destroy() { }
        };
    }

    private AdMobAdapter adapter() {
        return new AdMobAdapter(RuntimeEnvironment.getApplication(), new AdRequest(), data, callback);
    }

    @Test
    public void loadsCachesAndShowsAContentAdAndReportsItsClick() throws Exception {
        // The sizes differ so the width checks can tell the cover (4) from the logo (2).
        String cover = png(4, 3), logo = png(2, 2);
        AdLoader.testAd = new NativeContentAd() {
            @Override public CharSequence getHeadline() { return "Headline"; }
            @Override public List<NativeAd.Image> getImages() { return asList(image(cover)); }
            @Override public CharSequence getBody() { return "Body"; }
            @Override public NativeAd.Image getLogo() { return image(logo); }
            @Override public CharSequence getCallToAction() { return "Open"; }
            @Override public CharSequence getAdvertiser() { return "Advertiser"; }
            @Override public VideoController getVideoController() { return new VideoController(); }
            @Override public void destroy() { }
        };
        AdMobAdapter adapter = adapter();
        load(adapter);
        // The whole list is compared, because reports holds only this test's entries.
        assertEquals(asList("assets parsed", "ready"), reports);
        assertEquals(cover + "|" + logo + "|Headline", data.getNativeAssets().getImageUrl() + "|" + data.getNativeAssets().getIconUrl()
                + "|" + data.getNativeAssets().getHeadline());
        HashMap<String, String> extras = new HashMap<>();
        adapter.fillExtras(extras);
        // A content ad yields only the advertiser as an extra.
        assertEquals(Collections.singletonMap("advertiser", "Advertiser"), extras);

        // unit-3 goes to showUII, and it, not data's unit-id, appears in the click report below.
        GGAdMobActivity activity = open(GGAdMobActivity.class, "unit-3");
        assertEquals("Headline|Body|Open|Advertiser", text(activity, R.id.contentad_headline) + "|" + text(activity, R.id.contentad_desc)
                + "|" + text(activity, R.id.contentad_cta) + "|" + text(activity, R.id.contentad_advertiser));
        assertEquals(2, imageWidth(activity, R.id.contentad_logo));
        assertEquals(4, imageWidth(activity, R.id.contentad_image));
        activity.findViewById(R.id.gg_container).performClick();
        // The partner value is percent-encoded, %3A standing for the colon in
        // ADMOB_CONTENT_AD:native.
        assertEquals(asList("UII_CLICK [AD_TYPE_KEY=ADMOB_CONTENT_AD, partner=ADMOB_CONTENT_AD%3Anative, unit_id=unit-3]"),
                EventReporter.getInstance().getReports());
        // Tapping the close button must finish the activity.
        activity.findViewById(R.id.content_closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsAnAppInstallAdWithItsRatingPriceAndStore() throws Exception {
        AdLoader.testAd = installAd(asList(image(png(4, 3))), png(2, 2));
        AdMobAdapter adapter = adapter();
        load(adapter);
        HashMap<String, String> extras = new HashMap<>();
        adapter.fillExtras(extras);
        // TreeMap sorts the keys so the string form does not depend on HashMap order; the 4.5
        // rating appears as text.
        assertEquals("{price=Free, star_rating=4.5, store=Store}", new java.util.TreeMap<>(extras).toString());

        GGAdMobActivity activity = open(GGAdMobActivity.class, "unit-4");
        assertEquals("Game|Game|Install|Free|Store", text(activity, R.id.appinstall_headline) + "|" + text(activity, R.id.appinstall_desc)
                + "|" + text(activity, R.id.appinstall_cta) + "|" + text(activity, R.id.appinstall_price) + "|" + text(activity, R.id.appinstall_store));
        // Delta 0 demands the exact float, which works because 4.5 is exactly representable.
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.appinstall_rating)).getRating(), 0);
        assertEquals(2, imageWidth(activity, R.id.appinstall_icon));
        assertEquals(4, imageWidth(activity, R.id.appinstall_image));
        activity.findViewById(R.id.gg_container).performClick();
        assertEquals(asList("UII_CLICK [AD_TYPE_KEY=ADMOB_APP_INSTALL_AD, partner=ADMOB_APP_INSTALL_AD%3Anative, unit_id=unit-4]"),
                EventReporter.getInstance().getReports());
    }

    @Test
    public void failsWithoutTheSdkWithoutAnAdAndWithoutAnImage() throws Exception {
        // Three loads in sequence: first with the SDK flagged missing, then with the SDK present
        // but no test ad, then with an install ad whose image list is null, which parses but fails
        // to cache.
        SdkChecker.admobAvailable = false;
        load(adapter());
        SdkChecker.admobAvailable = true;
        load(adapter());
        AdLoader.testAd = installAd(null, png(2, 2));
        load(adapter());
        // Each load waits for its own outcome, so the entries follow the load order without
        // interleaving.
        assertEquals(asList("failed: Admob sdk not found", "failed: Admob ad load failed-2", "assets parsed",
                "failed: admob asset cache failed"), reports);
    }
}
