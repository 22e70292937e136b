/*
 * Checks that PackageInfoProvider returns the package info for the context's own package. It must
 * return null, without throwing, when the context names a package the package manager does not
 * know.
 */
package com.greedygame.android.core.reporting.crash.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoProviderTest {

    @Test
    public void givesTheAppsPackageInfoOrNullForAnUnknownPackage() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getPackageName(), new PackageInfoProvider(app).getPackageInfo().packageName);
        // Overriding only getPackageName keeps the real application behind the wrapper, so the
        // unknown name is the one difference between the two lookups.
        Context unknown = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "no.such.app";
            }
        };
        assertNull(new PackageInfoProvider(unknown).getPackageInfo());
    }
}
