/*
 * Tests the server-to-server adapter. It takes a Campaign already held in MediationData, caches
 * its cover and icon, and shows it in GGS2SActivity. The first test starts a local HttpServer
 * whose handler records each request path and answers 204 with no body. The campaign's impression,
 * click and destroy tracker lists all point at that server, so the order of recorded paths shows
 * when each tracker fires during show, tap and destroy. The second test gives an empty cover, an
 * empty redirect and a missing logo file in turn, and reads each failure message back from
 * reports.
 */
package com.greedygame.android.core.mediation.greedygame;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.model.Campaign;
import com.greedygame.android.core.mediation.AdapterHost;
import com.greedygame.android.core.mediation.MediationData;
import com.greedygame.android.core.reporting.event.EventReporter;
import com.greedygame.android.core.request.AdRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S2SAdapterTest extends AdapterHost {
    /**
     * The app, unit and placement ids are all null. Only the campaign inside matters, and the
     * tests fill it before each load.
     */
    private final MediationData data = new MediationData(null, null, null);

    /**
     * Sets the three URLs on the shared campaign and loads a new adapter. Because the campaign is
     * shared, texts and tracker lists set earlier carry into this load.
     */
    private void load(String cover, String icon, String redirect) {
        Campaign ad = data.getAdData();
        ad.setCoverImageUrl(cover);
        ad.setIconUrl(icon);
        ad.setRedirectUrl(redirect);
        load(new S2SAdapter(RuntimeEnvironment.getApplication(), new AdRequest(), data, callback));
    }

    @Test
    public void cachesAndShowsTheCampaignAndFiresItsTrackers() throws Exception {
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        // Binding to port 0 lets the system choose a free port, which is read back below to build
        // the tracker URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            hits.add(x.getRequestURI().getPath());
            // A response length of -1 sends no body; the adapter only needs the request to arrive.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        try {
            String tracker = "http://localhost:" + server.getAddress().getPort();
            Campaign ad = data.getAdData();
            ad.setTitle("Headline");
            ad.setBody("Description");
            ad.setCallToAction("Play");
            ad.getAssets().getImpressionUrls().add(tracker + "/impression");
            ad.getAssets().getClickUrls().add(tracker + "/click");
            ad.getAssets().getDestroyUrls().add(tracker + "/destroy");
            load(png(4, 3), png(2, 2), "https://example.com/game");
            // A successful S2S load reports only "ready", with no separate "assets parsed" step as
            // in the Facebook adapter.
            assertEquals(asList("ready"), reports);

            ActivityController<GGS2SActivity> controller = openActivity(GGS2SActivity.class, "unit-9");
            GGS2SActivity activity = controller.get();
            assertEquals("Headline|Description|Play", text(activity, R.id.ggstos_headline) + "|" + text(activity, R.id.ggstos_desc)
                    + "|" + text(activity, R.id.ggstos_cta));
            assertEquals(2, imageWidth(activity, R.id.ggstos_logo));
            assertEquals(4, imageWidth(activity, R.id.ggstos_image));
            // Tracker requests arrive off the test thread, so the test polls for them. Requiring
            // the list to equal exactly "/impression" also shows that no click or destroy hit was
            // sent yet.
            waitFor(() -> hits.equals(asList("/impression")));

            View window = activity.getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            // A down and an up at (5, 5), 50 ms apart, are sent to the decor view so the tap lands
            // on the window as a whole rather than on one button.
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals(asList("UII_CLICK [partner=S2S_CLIENT%3A0, unit_id=unit-9]"), EventReporter.getInstance().getReports());
            // The tap starts one ACTION_VIEW activity for the redirect URL. The next call
            // returning null shows it was started only once.
            Intent redirect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " https://example.com/game", redirect.getAction() + " " + redirect.getDataString());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            waitFor(() -> hits.contains("/click"));

            activity.findViewById(R.id.ggstos_closeBtn).performClick();
            assertTrue(activity.isFinishing());
            // The destroy tracker is awaited only after the controller destroys the activity. The
            // final list shows each tracker fired exactly once, in the order impression, click,
            // destroy.
            controller.destroy();
            waitFor(() -> hits.equals(asList("/impression", "/click", "/destroy")));
        } finally {
            // Stopping with no delay frees the port even when an assertion above has failed.
            server.stop(0);
        }
    }

    @Test
    public void failsWithoutACoverOrRedirectOrWhenAnAssetIsMissing() throws Exception {
        // An empty cover and an empty redirect both fail validation with the same message. Only
        // the missing logo file gets as far as caching and fails there.
        load("", png(2, 2), "https://example.com/game");
        load(png(4, 3), png(2, 2), "");
        load(png(4, 3), "file:/no/such/logo.png", "https://example.com/game");
        assertEquals(asList("failed: Asset not valid : s2s level", "failed: Asset not valid : s2s level",
                "failed: Asset cache failed : s2s level"), reports);
    }
}
