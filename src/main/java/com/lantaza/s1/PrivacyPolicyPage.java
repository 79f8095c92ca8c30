/*
 * Builds a native scrolling privacy page entirely in its constructor. The page holds one vertical
 * column: a page title, a version and date line, then for each section a bold heading followed by
 * a block of its paragraphs. All text comes from the document constants, and the views are created
 * once and never refreshed.
 */
package com.lantaza.s1;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// 应用内原生隐私政策页。
final class PrivacyPolicyPage extends ScrollView {

    PrivacyPolicyPage(final Context context) {
        super(context);
        // Makes the column stretch to the viewport height when the policy is shorter than the
        // screen.
        setFillViewport(true);
        setBackground(GlassUi.aurora(context));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        final LinearLayout root = GlassUi.vertical(context);
        root.setPadding(GlassUi.dp(context, 16), GlassUi.dp(context, 18), GlassUi.dp(context, 16), GlassUi.dp(context, 24));
        // Height is wrap-content so the column can grow taller than the screen, which is what lets
        // the ScrollView scroll.
        addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(GlassUi.pageTitle(context, "隐私政策"));
        root.addView(SecondaryUi.body(context, "版本 " + PrivacyDocument.VERSION + " · 生效日期 " + PrivacyDocument.EFFECTIVE_DATE));

        for (PrivacyDocument.Section section : PrivacyDocument.SECTIONS) {
            final TextView title = GlassUi.rowLabel(context, section.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(14);
            // Emphasized sections get the accent colour and the rest use normal text colour.
            title.setTextColor(section.emphasized ? GlassUi.SPARK : GlassUi.TEXT);
            root.addView(title, SecondaryUi.rowParams(context));

            // 段落块：强调段用 smallPanel 底纹，普通段落不套框。
            final LinearLayout block = section.emphasized ? GlassUi.smallPanel(context) : GlassUi.vertical(context);
            // Forces a vertical layout whichever container was chosen, so paragraphs always stack.
            block.setOrientation(LinearLayout.VERTICAL);
            if (section.emphasized) {
                block.setPadding(GlassUi.dp(context, 12), GlassUi.dp(context, 10),
                        GlassUi.dp(context, 12), GlassUi.dp(context, 10));
            }
            for (String paragraph : section.paragraphs) {
                final TextView body = SecondaryUi.body(context, paragraph);
                body.setTextSize(12.5f);
                // The view is added with LinearLayout params first, which makes the following cast
                // valid. Every paragraph, including the first, then gets a 6 dp top margin.
                block.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) body.getLayoutParams()).topMargin = GlassUi.dp(context, 6);
            }
            root.addView(block, SecondaryUi.rowParams(context));
        }
    }
}
