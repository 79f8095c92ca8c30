/*
 * Static builders that assemble Android view trees in code for secondary screens: entry rows,
 * section headers, collapsible sections, cards, key/value lines, icon rows and status badges.
 * Builders return plain LinearLayouts or TextViews for the caller to place. The bind* helpers then
 * change a row that has already been built, so each must run after its matching builder and relies
 * on that builder's child order. Sizes, colours, backgrounds and dp conversion come from GlassUi.
 * The only mutable state is the expanded flag each Collapsible handle keeps for its own section.
 */
package com.lantaza.s1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds only static builders; the private constructor keeps it from being instantiated.
 */
final class SecondaryUi {
  private SecondaryUi() {}
  /**
   * Child 0 of the returned row is always the vertical text column, and bindStatusNote depends on
   * that position. The column takes all width left over, so anything bindEntry appends sits at the
   * right edge at its natural size.
   */
  static LinearLayout entryRow(Context c, String title, String desc, boolean primary, String limitHint) {
    LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(GlassUi.dp(c,14),GlassUi.dp(c,12),GlassUi.dp(c,14),GlassUi.dp(c,12)); row.setBackground(GlassUi.glass(c,3)); LinearLayout copy=new LinearLayout(c); copy.setOrientation(LinearLayout.VERTICAL);
    TextView t=new TextView(c); t.setText(title); t.setTextSize(14.5f); t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextColor(primary?GlassUi.TEXT:GlassUi.MUTED); copy.addView(t,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    // Primary rows show desc under a TEXT-coloured title; other rows show limitHint at 0.9 alpha
    // under a muted title. For example, primary=false with a null or empty limitHint yields a
    // title-only row, and desc is then ignored.
    String hint=primary?desc:limitHint; if(hint!=null&&hint.length()>0){TextView d=new TextView(c); d.setText(hint); d.setTextSize(11.5f); d.setTextColor(GlassUi.MUTED); d.setAlpha(primary?1f:.9f); copy.addView(d,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
    // Width 0 with weight 1 gives the column the space left after later children are measured.
    row.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); return row; }
  /**
   * Appends a › arrow after the text column and makes the whole row the click target. A null
   * action is only noticed when the row is tapped, because run() is called then. Each call adds
   * another arrow.
   */
  static void bindEntry(Context c, LinearLayout row, Runnable action){ TextView arrow=new TextView(c); arrow.setText("\u203A"); arrow.setTextSize(18); arrow.setTextColor(GlassUi.T3); arrow.setPadding(GlassUi.dp(c,8),0,0,0); row.addView(arrow,new LinearLayout.LayoutParams(-2,-2)); row.setOnClickListener(v->action.run()); row.setClickable(true); }
  /**
   * Casts child 0 to ViewGroup, so the row must come from entryRow. Removing index 1 replaces the
   * hint or an earlier note instead of stacking them. For example, [title, hint] becomes [title,
   * note], and [title] becomes [title, note].
   */
  static void bindStatusNote(Context c,LinearLayout row,String text,int color){TextView n=new TextView(c);n.setText(text);n.setTextSize(11.5f);n.setTextColor(color);ViewGroup copy=(ViewGroup)row.getChildAt(0);if(copy.getChildCount()>1)copy.removeViewAt(1);copy.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
  /**
   * Line spacing adds 2dp on top of the normal height (multiplier 1), which keeps wrapped body
   * text readable.
   */
  static TextView body(Context c,String s){TextView t=new TextView(c);t.setText(s);t.setTextSize(11.5f);t.setTextColor(GlassUi.MUTED);t.setLineSpacing(GlassUi.dp(c,2),1);return t;}
  /**
   * Starts from body so it keeps the muted colour and spacing, then overrides only the size and
   * switches to a monospace font.
   */
  static TextView bodyMono(Context c,String s,float size){TextView t=body(c,s);t.setTextSize(size);t.setTypeface(Typeface.MONOSPACE);return t;}

  /**
   * Tracked uppercase secondary label in T2. includeFontPad=false so the 11sp
   * letter-spaced caps sit optically centred.
   */
  static TextView sectionLabel(Context c, String s) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(11f);
    // Letter spacing is measured in ems, so at 11sp this adds about 0.127 × 11 ≈ 1.4sp between
    // characters.
    t.setLetterSpacing(0.127f);
    t.setAllCaps(true);
    t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    t.setTextColor(GlassUi.T2);
    t.setIncludeFontPadding(false);
    return t;
  }

  /**
   * Section header: a horizontal row holding a section label, an optional
   * trailing T3 text 6dp after it, and a flex spacer.
   */
  static LinearLayout sectionHeader(Context c, String title, String tail) {
    LinearLayout head = new LinearLayout(c);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(sectionLabel(c, title), wrapWrap());
    // A null or empty tail adds no view. The header is then just [label, spacer], which is the
    // layout collapsible relies on.
    if (tail != null && tail.length() > 0) {
      TextView t = new TextView(c);
      t.setText(tail);
      t.setTextSize(11f);
      t.setTextColor(GlassUi.T3);
      t.setSingleLine(true);
      LinearLayout.LayoutParams lp = wrapWrap();
      lp.leftMargin = GlassUi.dp(c, 6);
      head.addView(t, lp);
    }
    // The spacer is always the last child and takes the leftover width; collapsible finds it by
    // that position and neutralises it.
    head.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
    return head;
  }

  /**
   * Handle for a collapsible section: the outer view, the body callers fill,
   * the detail line in the header and the expand mark.
   */
  static final class Collapsible {
    /**
     * view is what callers add to their layout, and body is where they add the section's content.
     */
    final LinearLayout view;
    final LinearLayout body;
    private final TextView detail;
    private final TextView mark;
    /**
     * Mirrors the body's visibility; it changes only through apply, so the flag and the view state
     * cannot drift apart.
     */
    private boolean expanded;
    private Collapsible(LinearLayout view, LinearLayout body, TextView detail, TextView mark, boolean expanded) {
      this.view = view;
      this.body = body;
      this.detail = detail;
      this.mark = mark;
      // Applying the initial state here hides the body and sets the mark before the section is
      // ever shown.
      apply(expanded);
    }
    /**
     * Null becomes an empty string, and the handle is returned so calls can be chained.
     */
    Collapsible setDetail(String s) { if (detail != null) detail.setText(s == null ? "" : s); return this; }
    boolean isExpanded() { return expanded; }
    Collapsible setExpanded(boolean open) { apply(open); return this; }
    private void apply(boolean open) {
      expanded = open;
      if (body != null) body.setVisibility(open ? View.VISIBLE : View.GONE);
      // ⌄ while open, › while closed; this matches the arrow entry rows use for navigation.
      if (mark != null) mark.setText(open ? "\u2304" : "\u203A");
    }
  }

  /** Clickable section header that toggles a hidden body; the mark shows ›
      when collapsed and ⌄ when expanded. The body is a vertical LinearLayout
      callers fill. */
  static Collapsible collapsible(Context c, String title, String detail, boolean expanded) {
    LinearLayout view = new LinearLayout(c);
    view.setOrientation(LinearLayout.VERTICAL);

    // The empty tail keeps sectionHeader from adding its own trailing text. The detail line is
    // added here instead so it can ellipsize and take weight.
    LinearLayout head = sectionHeader(c, title, "");
    TextView t = new TextView(c);
    t.setText(detail == null ? "" : detail);
    t.setTextSize(11f);
    t.setTextColor(GlassUi.T3);
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams lp = wrapWrap();
    lp.leftMargin = GlassUi.dp(c, 6);
    // Weight 1 lets the detail line fill the row and truncate with an ellipsis, instead of pushing
    // the mark off screen.
    lp.weight = 1f;
    // sectionHeader ends with a weight=1 spacer; collapse it so this row's
    // detail line (not the spacer) consumes the remaining width.
    ViewGroup.LayoutParams spacerParams = head.getChildAt(head.getChildCount() - 1).getLayoutParams();
    // The cast is guarded because the spacer's params are read back from the view rather than
    // taken from sectionHeader directly.
    if (spacerParams instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams spacer = (LinearLayout.LayoutParams) spacerParams;
      spacer.weight = 0;
      spacer.width = 0;
    }
    // Added after the collapsed spacer, so the order becomes label, zero-width spacer, detail,
    // then mark.
    head.addView(t, lp);

    TextView mark = new TextView(c);
    mark.setTextSize(13f);
    mark.setTextColor(GlassUi.T3);
    mark.setIncludeFontPadding(false);
    LinearLayout.LayoutParams mp = wrapWrap();
    mp.leftMargin = GlassUi.dp(c, 6);
    // Added last, the mark stays at the right edge at its natural width.
    head.addView(mark, mp);
    view.addView(head, matchWrap());

    LinearLayout body = new LinearLayout(c);
    body.setOrientation(LinearLayout.VERTICAL);
    // The 8dp top padding separates the content from the header; it is hidden along with the body.
    body.setPadding(0, GlassUi.dp(c, 8), 0, 0);
    view.addView(body, matchWrap());

    // Built only after every view exists, because the constructor immediately sets the body's
    // visibility and the mark text.
    final Collapsible handle = new Collapsible(view, body, t, mark, expanded);
    // Only the header row toggles the section; taps inside the body do not reach this listener.
    head.setOnClickListener(v -> handle.setExpanded(!handle.isExpanded()));
    return handle;
  }

  /**
   * Returns a fresh instance on each call, so callers can change it without affecting other views.
   */
  private static LinearLayout.LayoutParams matchWrap() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                         ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /** Status chip: a 10.5sp word tinted WARN (2), OK (1) or T3 (otherwise) on
      a rounded background of the same tint at alpha 36. */
  static TextView badge(Context c, String label, int color) {
    TextView pill = new TextView(c);
    pill.setText(label);
    pill.setTextSize(10.5f);
    pill.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    pill.setLetterSpacing(0.04f);
    pill.setSingleLine(true);
    pill.setGravity(Gravity.CENTER);
    // The colour code picks the tint: 2 gives WARN, 1 gives OK, and every other value (0, 3, −1)
    // falls back to T3.
    int tint = color == 2 ? GlassUi.WARN : (color == 1 ? GlassUi.OK : GlassUi.T3);
    pill.setTextColor(tint);
    pill.setPadding(GlassUi.dp(c, 7), GlassUi.dp(c, 3), GlassUi.dp(c, 7), GlassUi.dp(c, 3));
    // The background repeats the text tint's RGB at alpha 36 out of 255, about 14% opacity, so the
    // chip reads as a faint wash of its own colour.
    pill.setBackground(GlassUi.rounded(c, Color.argb(36, Color.red(tint), Color.green(tint), Color.blue(tint)), 0, 99));
    return pill;
  }

  /** A padded glass surface (14dp padding, glass level 3) holding a
      section's rows. */
  static LinearLayout card(Context c) {
    LinearLayout card = new LinearLayout(c);
    card.setOrientation(LinearLayout.VERTICAL);
    // One dp value is applied to all four sides.
    int pad = GlassUi.dp(c, 14);
    card.setPadding(pad, pad, pad, pad);
    card.setBackground(GlassUi.glass(c, 3));
    return card;
  }

  /** Key/value row: a 74dp-wide T3 key beside the value, monospace when
      requested; a null value shows as "--". */
  static LinearLayout keyValueRow(Context c, String key, String value, boolean multiline) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, GlassUi.dp(c, 4), 0, GlassUi.dp(c, 4));
    TextView k = new TextView(c);
    k.setText(key);
    k.setTextSize(11f);
    k.setLetterSpacing(0.04f);
    k.setTextColor(GlassUi.T3);
    k.setMaxLines(2);
    // A fixed 74dp key column lines values up vertically across stacked rows. Keys longer than two
    // lines are cut off.
    row.addView(k, new LinearLayout.LayoutParams(GlassUi.dp(c, 74), ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView v = new TextView(c);
    v.setText(value == null ? "--" : value);
    v.setTextSize(12.5f);
    // The flag only switches the font to monospace; it sets no line limit.
    if (multiline) v.setTypeface(Typeface.MONOSPACE);
    v.setTextColor(GlassUi.TEXT);
    row.addView(v, wrapWrap());
    // The trailing flex spacer takes the remaining width, so the value stays left-aligned beside
    // the key.
    row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
    return row;
  }

  /** Bold 13sp title over an optional 11sp T3 subtitle, with an optional
      trailing T3 value and an optional › chevron. */
  static LinearLayout cardRow(Context c, String title, String subtitle, String trailing, boolean navigation) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(GlassUi.dp(c, 11), GlassUi.dp(c, 11), GlassUi.dp(c, 11), GlassUi.dp(c, 11));
    LinearLayout labels = new LinearLayout(c);
    labels.setOrientation(LinearLayout.VERTICAL);
    TextView t = new TextView(c);
    t.setText(title);
    t.setTextSize(13f);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setTextColor(GlassUi.TEXT);
    labels.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (subtitle != null && subtitle.length() > 0) {
      TextView s = new TextView(c);
      s.setText(subtitle);
      s.setTextSize(11f);
      s.setTextColor(GlassUi.T3);
      labels.addView(s, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // The label column takes the free width, which pushes the trailing value and chevron to the
    // right edge.
    row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (trailing != null && trailing.length() > 0) {
      TextView v = new TextView(c);
      v.setText(trailing);
      v.setTextSize(11f);
      v.setTextColor(GlassUi.T3);
      v.setPadding(GlassUi.dp(c, 6), 0, 0, 0);
      row.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    if (navigation) {
      TextView chev = new TextView(c);
      chev.setText("\u203A");
      chev.setTextSize(17f);
      chev.setTextColor(GlassUi.T3);
      chev.setPadding(GlassUi.dp(c, 7), 0, 0, 0);
      row.addView(chev, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    return row;
  }

  /** Accent icon slot + stacked title/meta + an optional trailing T3 status,
      optionally the click-through ›. */
  static LinearLayout iconRow(Context c, int icon, String title, String meta, String trailing, boolean navigation) {
    LinearLayout row = iconRowBase(c, icon, title, meta);
    if (trailing != null && trailing.length() > 0) {
      TextView v = new TextView(c);
      v.setText(trailing);
      v.setTextSize(11f);
      v.setTextColor(GlassUi.T3);
      v.setSingleLine(true);
      // Single-line keeps a long status from wrapping under the chevron; it is cut at the row edge
      // instead.
      row.addView(v, wrapWrap());
    }
    if (navigation) {
      TextView chev = new TextView(c);
      chev.setText("\u203A");
      chev.setTextSize(17f);
      chev.setTextColor(GlassUi.T3);
      chev.setPadding(GlassUi.dp(c, 7), 0, 0, 0);
      row.addView(chev, wrapWrap());
    }
    return row;
  }

  /** Icon row ending in a badge; the badge TextView is handed back in
      badgeHolder[0] when a holder is given. */
  static LinearLayout iconBadgeRow(Context c, int icon, String title, String meta, String badge,
                                   int badgeColor, TextView[] badgeHolder) {
    // Delegates with a null capHolder, so no meta-line reference is handed back.
    return iconBadgeRow(c, icon, title, meta, badge, badgeColor, badgeHolder, null);
  }

  /** Same, and also hands back the meta-line TextView in capHolder[0] when a
      meta line is shown. */
  static LinearLayout iconBadgeRow(Context c, int icon, String title, String meta, String badge,
                                   int badgeColor, TextView[] badgeHolder, TextView[] capHolder) {
    LinearLayout row = iconRowBase(c, icon, title, meta, capHolder);
    TextView pill = badge(c, badge, badgeColor);
    // The holder lets callers keep the chip and change its text or colour later without searching
    // the view tree. A non-null holder must have at least one slot.
    if (badgeHolder != null) badgeHolder[0] = pill;
    row.addView(pill, wrapWrap());
    return row;
  }

  /** Shared icon-row skeleton: 11dp/10dp padding, accent icon slot, stacked
      13sp medium title over an optional 11sp T3 meta line. */
  private static LinearLayout iconRowBase(Context c, int icon, String title, String meta) {
    // Passing null for capHolder means the meta TextView is built but not handed back.
    return iconRowBase(c, icon, title, meta, null);
  }

  private static LinearLayout iconRowBase(Context c, int icon, String title, String meta, TextView[] capHolder) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(GlassUi.dp(c, 11), GlassUi.dp(c, 10), GlassUi.dp(c, 11), GlassUi.dp(c, 10));
    // The icon slot is added with default layout params and sits first, before the text column.
    row.addView(GlassUi.iconSlot(c, icon, GlassUi.ACCENT));
    LinearLayout col = new LinearLayout(c);
    col.setOrientation(LinearLayout.VERTICAL);
    TextView t = new TextView(c);
    t.setText(title);
    t.setTextSize(13f);
    t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    t.setTextColor(GlassUi.TEXT);
    col.addView(t, wrapWrap());
    if (meta != null && meta.length() > 0) {
      TextView m = new TextView(c);
      m.setText(meta);
      m.setTextSize(11f);
      m.setTextColor(GlassUi.T3);
      LinearLayout.LayoutParams lp = wrapWrap();
      lp.topMargin = GlassUi.dp(c, 1);
      col.addView(m, lp);
      // When meta is null or empty, capHolder is left as it was, so callers should not assume slot
      // 0 was written.
      if (capHolder != null) capHolder[0] = m;
    }
    // Width 0 with weight 1 makes the text column absorb the free width. Badges, trailing text and
    // chevrons appended after it keep their natural size at the right.
    LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    colLp.leftMargin = GlassUi.dp(c, 8);
    row.addView(col, colLp);
    return row;
  }

  /**
   * Returns a new instance on each call because several callers set margins or weight on the
   * result.
   */
  private static LinearLayout.LayoutParams wrapWrap() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                         ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * The ripple goes in the foreground, so the row's existing background is left untouched.
   */
  static void bindCardRow(Context c, LinearLayout row, Runnable action) {
    row.setOnClickListener(v -> action.run());
    row.setClickable(true);
    row.setForeground(ripple(c, null));
  }

  /** Material ripple over the given content drawable (may be null), in a
      28-alpha neutral grey. */
  static Drawable ripple(Context c, Drawable content) {
    // With both content and mask null, as bindCardRow passes them, RippleDrawable draws an
    // unbounded ripple. The colour is grey at alpha 28 of 255, about 11%.
    return new RippleDrawable(
        ColorStateList.valueOf(Color.argb(28, 90, 90, 90)), content, null);
  }

  /**
   * A body paragraph with 6dp of top padding, used to space it below the element before it.
   */
  static TextView note(Context c,String s){TextView t=body(c,s);t.setPadding(0,GlassUi.dp(c,6),0,0);return t;}
  /**
   * Replaces any layout params GlassUi set with LinearLayout params of full width and 1dp height,
   * so the divider belongs in a LinearLayout parent.
   */
  static View divider(Context c){View d=GlassUi.divider(c);d.setLayoutParams(dividerParams(c));return d;}
  static LinearLayout.LayoutParams dividerParams(Context c){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,GlassUi.dp(c,1));}
  /**
   * A vertical column with 4dp horizontal insets, used to stack rows.
   */
  static LinearLayout listColumn(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(GlassUi.dp(c,4),0,GlassUi.dp(c,4),0);return l;}
  /**
   * Same layout as keyValueRow, but the value takes a caller-chosen colour and is capped at three
   * lines. The row is added to parent directly, and the value TextView is returned so callers can
   * update it later. A null value shows as "--".
   */
  static TextView valueRow(Context c,LinearLayout parent,String key,String value,int color,boolean wrap){LinearLayout row=new LinearLayout(c);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,GlassUi.dp(c,4),0,GlassUi.dp(c,4));TextView k=new TextView(c);k.setText(key);k.setTextSize(11f);k.setLetterSpacing(.04f);k.setTextColor(GlassUi.T3);k.setMaxLines(2);row.addView(k,new LinearLayout.LayoutParams(GlassUi.dp(c,74),ViewGroup.LayoutParams.WRAP_CONTENT));TextView v=new TextView(c);v.setText(value==null?"--":value);v.setTextSize(12.5f);v.setTextColor(color);if(wrap)v.setTypeface(Typeface.MONOSPACE);v.setMaxLines(3);row.addView(v,wrapWrap());row.addView(new View(c),new LinearLayout.LayoutParams(0,1,1));parent.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return v;}
  /**
   * Full-width, wrap-height params with an 8dp top margin for stacking rows; a new instance is
   * returned on each call, so editing one does not affect others.
   */
  static LinearLayout.LayoutParams rowParams(Context c){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.topMargin=GlassUi.dp(c,8);return p;}
}
