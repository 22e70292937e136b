/*
 * Exercises the Facebook mediation adapter under Robolectric. A stubbed NativeAd is placed in the
 * static NativeAd.testAd slot, the adapter loads it, and the callbacks it fires are read back from
 * the reports list that AdapterHost fills. The first test follows one ad through parsing into
 * MediationData and then into GGFacebookActivity, where impression, clicks and close are reported.
 * The second test drives each failure branch in turn. testAd and SdkChecker.facebookAvailable are
 * static, so clearNetwork restores them after every test and one test's ad or missing SDK cannot
 * carry into the next.
 */
package com.greedygame.android.core.mediation.facebook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.NativeAd;
import com.greedygame.android.R;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.mediation.AdapterHost;
import com.greedygame.android.core.mediation.MediationData;
import com.greedygame.android.core.reporting.event.EventReporter;
import com.greedygame.android.core.request.AdRequest;
import com.greedygame.android.core.utils.sdk.SdkChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest extends AdapterHost {
    /**
     * Every adapter built here gets this same MediationData, so the parsed texts the first test
     * checks are read from this field rather than from the adapter.
     */
    private final MediationData data = new MediationData("app", "unit", "placement-1");

    @After
    public void clearNetwork() {
        NativeAd.testAd = null;
        SdkChecker.facebookAvailable = true;
    }

    /**
     * Returns a NativeAd with fixed texts and the given image URLs, so a test can pass a real
     * image or a path that does not exist to make caching fail.
     */
    private static NativeAd ad(String cover, String icon) {
        return new NativeAd(null, null) {
            @Override public Image getAdCoverImage() { return new Image(cover); }
            @Override public Image getAdIcon() { return new Image(icon); }
            @Override public String getAdTitle() { return "Title"; }
            @Override public String getAdBody() { return "Body"; }
            @Override public String getAdCallToAction() { return "Install"; }
            @Override public String getAdSocialContext() { return "Liked by friends"; }
        };
    }

    /**
     * Each call makes a new adapter over the same data and the host's callback, so several loads
     * in one test append to a single reports list.
     */
    private FacebookAdapter adapter() {
        return new FacebookAdapter(RuntimeEnvironment.getApplication(), new AdRequest(), data, callback);
    }

    @Test
    public void loadsCachesAndShowsTheAdAndReportsItsImpressionAndClicks() throws Exception {
        NativeAd.testAd = ad(png(4, 3), png(2, 2));
        FacebookAdapter adapter = adapter();
        // After loading, reports holds "assets parsed" and then "ready", so parsing is reported
        // before the ad is ready.
        load(adapter);
        assertEquals(asList("assets parsed", "ready"), reports);
        assertEquals("Title|Body|Install", data.getAdData().getHeadline() + "|" + data.getAdData().getDescription() + "|" + data.getAdData().getCtaText());
        HashMap<String, String> extras = new HashMap<>();
        // fillExtras puts the placement id under ad_network and the ad's social context under
        // social_context.
        adapter.fillExtras(extras);
        assertEquals("placement-1", extras.get("ad_network"));
        assertEquals("Liked by friends", extras.get("social_context"));

        // The activity is opened with unit-7, and that unit id then appears in the click event
        // reported below.
        GGFacebookActivity activity = open(GGFacebookActivity.class, "unit-7");
        assertEquals("Title|Body|Install", text(activity, R.id.native_ad_title) + "|" + text(activity, R.id.native_ad_body)
                + "|" + text(activity, R.id.native_ad_call_to_action));
        // The icon was made by png(2, 2), so a width of 2 shows that the cached icon reached the
        // ImageView.
        assertEquals(2, imageWidth(activity, R.id.native_ad_icon));
        // Draining the main looper lets posted work run first; the expected list puts the
        // impression ahead of the click.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.native_ad_call_to_action).performClick();
        // After these two clicks the list gains clicked, opened and closed, yet EventReporter
        // records only a single UII_CLICK event.
        activity.findViewById(R.id.gg_container).performClick();
        assertEquals(asList("assets parsed", "ready", "impression", "clicked", "opened", "closed"), reports);
        assertEquals(asList("UII_CLICK [partner=EMPTY%3A0, unit_id=unit-7]"), EventReporter.getInstance().getReports());
        activity.findViewById(R.id.content_closeBtn).performClick();
        assertTrue(activity.isFinishing());

        // The activity is opened and the looper drained a second time, but the frequency check
        // requires only one impression across both openings.
        open(GGFacebookActivity.class, "unit-7");
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(reports, "impression"));
    }

    @Test
    public void failsWithoutTheSdkWithoutAnAdAndWithoutAnAsset() throws Exception {
        // With the SDK flag off, the load fails with the "sdk not found" message and
        // buildMediatedAd returns null.
        SdkChecker.facebookAvailable = false;
        FacebookAdapter adapter = adapter();
        load(adapter);
        assertNull(adapter.buildMediatedAd());
        SdkChecker.facebookAvailable = true;
        // The SDK is present again but testAd is still null, so this load fails with the network
        // error message.
        load(adapter());
        // The icon path does not exist, so parsing succeeds and caching fails; this is why "assets
        // parsed" comes just before the cache failure in the expected list.
        NativeAd.testAd = ad(png(4, 3), "file:/no/such/icon.png");
        load(adapter());
        assertEquals(asList("failed: Facebook sdk not found", "failed: Facebook ad load failed-Network Error",
                "assets parsed", "failed: Facebook asset cache failed"), reports);
        // None of the three failed loads leaves a mediated ad in GreedygameManager.
        assertNull(GreedygameManager.getInstance().getMediationAd());
    }
}
