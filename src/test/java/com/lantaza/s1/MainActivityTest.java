/*
 * Launches MainActivity through Robolectric, works the UI by visible text and content
 * descriptions, and asserts on what is attached to the window. The first test answers the consent
 * prompt with the local-only choice and walks the tabs. It then opens and closes secondary pages
 * and checks that a toolbox page goes away when another tab is chosen. The second sets dark mode,
 * checks that text colours change, and checks that a new activity reads the mode back.
 */
package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: tabs, secondary pages, the consent prompt and the appearance settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void consentThenEveryTabAndASecondaryPageOpenAndClose() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        // First launch asks for consent; the choice is recorded.
        Ui.clickText(decor, "仅本地使用");
        // Once a choice is made, the prompt is gone and the saved record holds the local-only
        // scope.
        assertNull(Ui.findText(decor, "同意全文"));
        assertEquals(ConsentSettings.Scope.LOCAL_ONLY,
                ConsentSettings.loadConsentRecord(controller.get()).scope);

        // Tabs are matched by content description, using each tab's title.
        Ui.clickDescription(decor, AppTab.ECOSYSTEM.title);
        assertNotNull(Ui.find(decor, EcosystemPageView.class));
        Ui.clickDescription(decor, AppTab.TOOLBOX.title);
        assertNotNull(Ui.find(decor, ToolboxPageView.class));
        Ui.clickDescription(decor, AppTab.MINE.title);
        MinePageView mine = Ui.find(decor, MinePageView.class);
        assertNotNull(mine);
        assertNotNull(Ui.findText(decor, "隐私同意：仅本地使用 · 2026.10"));

        Ui.clickText(decor, "关于");
        AboutPage about = Ui.find(decor, AboutPage.class);
        assertNotNull(about);
        assertTrue(about.isAttachedToWindow());
        // Back detaches the secondary page and leaves the Mine page attached beneath it.
        Ui.clickDescription(decor, "返回");
        assertFalse(about.isAttachedToWindow());
        assertTrue(mine.isAttachedToWindow());

        // A toolbox cell opens its page over the toolbox tab.
        Ui.clickDescription(decor, AppTab.TOOLBOX.title);
        Ui.clickText(decor, "圈速");
        assertNotNull(Ui.find(decor, LapPage.class));
        // Switching tab removes the toolbox's secondary page.
        Ui.clickDescription(decor, AppTab.DASHBOARD.title);
        assertNull(Ui.find(decor, LapPage.class));
    }

    @Test
    public void appearanceChoiceRecoloursThePagesAndSurvivesARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = first.get().getWindow().getDecorView();
        Ui.clickText(decor, "同意全文");
        Ui.clickDescription(decor, AppTab.MINE.title);
        // In these assertions 0xFF121212 is the light-mode text colour and 0xFFF2F2F2 the dark
        // one.
        assertEquals(0xFF121212, Ui.findText(decor, "我的").getCurrentTextColor());
        Ui.clickText(decor, "外观与主题");
        Ui.clickText(decor, AppTheme.MODE_TITLES[AppTheme.MODE_DARK]);
        // The pages are rebuilt in the dark palette and the settings page stays open.
        decor = first.get().getWindow().getDecorView();
        assertEquals(0xFFF2F2F2, Ui.findText(decor, "外观与主题").getCurrentTextColor());
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        decor = second.get().getWindow().getDecorView();
        // The dark mode chosen before destroy must be read back by the new activity.
        assertTrue(AppTheme.isDark(second.get()));
        Ui.clickDescription(decor, AppTab.MINE.title);
        assertEquals(0xFFF2F2F2, Ui.findText(decor, "我的").getCurrentTextColor());
    }
}
