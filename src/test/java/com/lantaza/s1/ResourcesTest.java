package com.lantaza.s1;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources load in the app's context. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void packagedResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        // supportsRing is also true when the bool is missing, so its presence is checked too.
        assertNotEquals(0, context.getResources().getIdentifier(
                "lantaza_supports_ring", "bool", context.getPackageName()));
        assertTrue(AppFeatureConfiguration.supportsRing(context));
        Drawable icon = context.getDrawable(R.drawable.ic_tab_dashboard);
        assertNotNull(icon);
        assertTrue(icon.getIntrinsicWidth() > 0);
    }
}
