/*
 * Checks that the toolbox page and the GlassUi colour fields follow the AppTheme mode and accent.
 * AppTheme.set stores the choice and GlassUi.apply copies it into static colours, so apply has to
 * run after set before anything reads them. findText, all and collect walk a view tree
 * depth-first, each parent before its children, and are shared with other tests.
 */
package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlassUiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void toolboxPageShowsItsTextsAndIconsInEitherTheme() {
        // Both modes run in one test, so the second page is built after the palette has changed.
        for (int mode : new int[]{AppTheme.MODE_LIGHT, AppTheme.MODE_DARK}) {
            AppTheme.set(context, mode, AppTheme.ACCENT_MINT);
            GlassUi.apply(context);
            ToolboxPageView page = new ToolboxPageView(context, null);
            TextView title = findText(page, "百宝箱");
            assertNotNull(title);
            // The title must use the palette's text colour for the current mode.
            assertEquals(AppTheme.palette(context).text, title.getCurrentTextColor());
            assertNotNull(findText(page, "现成商品"));
            List<ImageView> icons = new ArrayList<>();
            collect(page, ImageView.class, icons);
            // At least four icons must be present, and each must have a drawable set.
            assertTrue(icons.size() >= 4);
            for (ImageView icon : icons) {
                assertNotNull(icon.getDrawable());
            }
        }
    }

    @Test
    public void themeChangeReachesTheColours() {
        AppTheme.set(context, AppTheme.MODE_DARK, AppTheme.ACCENT_AMBER);
        GlassUi.apply(context);
        assertTrue(GlassUi.DARK);
        assertEquals(0xFF0E0E0E, GlassUi.BG);
        // 墨黑 is inked light on the dark background, so the accent items stay visible.
        assertEquals(0xFFE0E0E0, GlassUi.ACCENT);
        int darkText = GlassUi.TEXT;

        AppTheme.set(context, AppTheme.MODE_LIGHT, AppTheme.ACCENT_MINT);
        GlassUi.apply(context);
        assertEquals(0xFFFBFAF7, GlassUi.BG);
        // Light mode only has to differ from the dark text colour; no particular value is
        // required.
        assertNotEquals(darkText, GlassUi.TEXT);
        // The diagnostics page compares a tone with OK, so OK must differ from the other tones.
        assertNotEquals(GlassUi.OK, GlassUi.WARN);
        assertNotEquals(GlassUi.OK, GlassUi.BAD);
        assertNotEquals(GlassUi.OK, GlassUi.T3);
    }

    static TextView findText(View view, String text) {
        List<TextView> all = new ArrayList<>();
        collect(view, TextView.class, all);
        for (TextView t : all) {
            // contentEquals compares characters, so styled text with the same characters also
            // matches; the first match in tree order wins, and null means none was found.
            if (text.contentEquals(t.getText())) {
                return t;
            }
        }
        return null;
    }

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(view, type, out);
        return out;
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // The root is checked before its children, so a root of the type comes first in the list.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }
}
