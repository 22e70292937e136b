/*
 * Base for Robolectric adapter tests. Adapters are built with callback, so every status string
 * they report lands in reports; load runs initialize and loadAd, then pumps the main looper until
 * a new ready or failed entry appears. open asks GreedygameManager to show a unit, checks which
 * activity it started and builds that activity through its lifecycle, and the static helpers make
 * PNG files for ad assets and read text and image widths back from views. After each test, the
 * manager's ad and both EventReporter singletons' report lists are cleared so no state carries
 * into the next test.
 */
package com.greedygame.android.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.greedygame.android.core.campaign.GreedygameManager;
import com.greedygame.android.core.reporting.event.EventReporter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The GreedyGame SDK's part in the adapter tests: it loads an adapter, opens its ad, and waits. */
public abstract class AdapterHost {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time but collects
     * across all loads within one test.
     */
    protected final List<String> reports = new ArrayList<>();
    /**
     * Method reference: each string the adapter reports is appended to reports in call order.
     */
    protected final MediationCallback callback = reports::add;

    @After
    public void clearSdk() {
        GreedygameManager.getInstance().setMediationAd(null);
        EventReporter.getInstance().getReports().clear();
        com.greedygame.android.core.reporting.events.EventReporter.getInstance().getReports().clear();
    }

    /** Initializes and loads the adapter, and waits for its outcome (ready or failed). */
    protected void load(MediationAdapter adapter) {
        // Remembering the size makes load ignore outcomes from earlier loads in the same test, so
        // several loads in a row each wait for their own result.
        int from = reports.size();
        adapter.initialize();
        adapter.loadAd();
        waitFor(() -> reports.subList(from, reports.size()).stream().anyMatch(r -> r.equals("ready") || r.startsWith("failed")));
    }

    /** Opens the current ad in unitId, as the SDK does, and starts the activity it asks for. */
    public static <T extends Activity> T open(Class<T> type, String unitId) {
        return openActivity(type, unitId).get();
    }

    public static <T extends Activity> ActivityController<T> openActivity(Class<T> type, String unitId) {
        GreedygameManager.getInstance().showUII(unitId);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // When showUII started nothing, the intent is null and this line throws instead of
        // asserting.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A file: URL of a new PNG image of that size. */
    public static String png(int width, int height) throws IOException {
        File file = File.createTempFile("asset", ".png");
        // Deleted when the JVM exits, not at the end of the test.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes a blank bitmap of the given size, so a test can tell which file landed in a
            // view by the image width.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int imageWidth(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** Runs the main looper until done, giving background work up to 5 s. */
    public static void waitFor(BooleanSupplier done) {
        // Deadline is wall-clock time; each pass idles the main looper once, checks, then sleeps
        // 10 ms so background work can progress.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
