/*
 * Builds the full-screen card for one channel and keeps the views a caller needs in fields. The
 * constructor lays out a logo tile beside a column of text: the shown programme's title and
 * timing, a source line, a description, up to three later programmes, three action buttons, and,
 * when allowed, a scrolling strip of group chips. Favourite and group clicks change state through
 * MainActivity, then repaint their own button or chip from that state. paintGroupChip is also
 * static, so it can repaint a chip from the groupChips list.
 */
package com.seldalin.tv;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

// The card shown for a channel: now/next, the Watch / My TV / Back actions,
// and, when the channel can be put in groups, a row of group chips.
final class InfoPanel {

    /**
     * The root of the card; a caller adds this to the screen.
     */
    final View                 view;
    final TextView             watch;
    final TextView             favorite;
    final List<TextView>       groupChips = new ArrayList<>();

    /**
     * current may be null, which shows the channel as live with no schedule. number is only
     * printed on the source line. onWatch runs after the panel closes. onFavorite runs before the
     * button is relabelled.
     */
    InfoPanel(MainActivity a, Models.Channel c, Models.Programme current, int number,
              Runnable onWatch, Runnable onFavorite) {
        FrameLayout root = new FrameLayout(a);
        root.setBackground(Ui.windowBackground(a));
        // A clickable root consumes taps on empty parts of the card. Not being focusable keeps
        // D-pad focus on the buttons and chips.
        root.setClickable(true);
        root.setFocusable(false);

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(
            Ui.dp(a, 48), Ui.dp(a, 27),
            Ui.dp(a, 48), Ui.dp(a, 27));
        root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Ui.noClip(root, body);

        FrameLayout art = new FrameLayout(a);
        art.setBackground(Ui.seededArt(a, c.title, 10));
        art.setClipToOutline(true);
        TextView tile = Ui.display(a, 17, 0xFFFFFFFF);
        tile.setTypeface(Ui.font(a, 900, true));
        tile.setLetterSpacing(-0.03f);
        tile.setText(c.title);
        FrameLayout.LayoutParams tileLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        tileLp.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 10));
        art.addView(tile, tileLp);
        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setPadding(Ui.dp(a, 24), Ui.dp(a, 24),
                       Ui.dp(a, 24), Ui.dp(a, 24));
        art.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.load(c.logo, img, Ui.dp(a, 200), null, () -> {
            tile.setVisibility(View.GONE);
            art.setBackground(Ui.surface(a, 0xFF1A2130, 0x14FFFFFF, 10));
        });
        LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(
            Ui.dp(a, 220), Ui.dp(a, 124));
        artLp.setMarginEnd(Ui.dp(a, 28));
        body.addView(art, artLp);

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        // The time zone and clock are read once, so every time on the card is worked out against
        // the same instant.
        TimeZone tz = TimeZone.getDefault();
        long now = GuideGrid.clock();

        TextView title = Ui.display(a, 34, 0xFFF5F7FB);
        title.setLineSpacing(0, 0.85950404f);
        title.setMaxLines(2);
        // With no programme, the channel title takes the headline.
        title.setText(current == null ? c.title : current.title);
        info.addView(title);

        TextView sub = Ui.line(a, 15, 0xFFF5F7FB, true);
        String when;
        // There are three cases. With no programme, it shows the live-channel text. A programme
        // airing now shows its end time and the time left. Any other programme shows a day label
        // plus its start–end range, for example "day · 20:00–21:00".
        if (current == null) when = a.getString(R.string.live_channel);
        else if (current.isOnAt(now))
            when = a.getString(R.string.info_on_now,
                Times.clock(current.endMs, tz), Times.left(now, current.endMs));
        else
            when = Times.dayLabel(current.startMs, now, tz) + " · "
                 + Times.range(current.startMs, current.endMs, tz);
        // The programme's language, when it is not one of the channel's.
        boolean spoken = current != null && !c.languages.isEmpty()
            && Languages.isOneOf(current.language, c.languages);
        // If the channel lists no languages, spoken is false, so any non-empty programme language
        // is appended.
        sub.setText(when + (current != null && !current.language.isEmpty() && !spoken
            ? "   " + Languages.name(current.language) : ""));
        sub.setPadding(0, Ui.dp(a, 9), 0, Ui.dp(a, 4));
        info.addView(sub);

        TextView src = Ui.line(a, 11, 0xFFA9B3C2, false);
        // This gives, for example, number 7, title "News", region "UK" and first category "sport"
        // as "7  News  ·  UK  ·  Sport". Only the first letter of the category is upper-cased. An
        // empty first category is skipped before charAt(0) could throw.
        src.setText(number + "  " + c.title
            + (c.regionTag().isEmpty() ? "" : "  ·  " + c.regionTag())
            + (c.categories.isEmpty() || c.categories.get(0).isEmpty()
               ? "" : "  ·  "
               + Character.toUpperCase(c.categories.get(0).charAt(0))
               + c.categories.get(0).substring(1)));
        src.setPadding(0, 0, 0, Ui.dp(a, 12));
        info.addView(src);

        TextView desc = Ui.text(a, 13, 0xFFA9B3C2, false);
        // The subtitle, when present, gets its own line above the description. An empty
        // description is replaced by the no-description text.
        desc.setText(current == null ? a.getString(R.string.info_no_schedule)
            : (current.subtitle.isEmpty() ? "" : current.subtitle + "\n")
                + (current.description.isEmpty() ? a.getString(R.string.info_no_description)
                                                 : current.description));
        desc.setMaxLines(6);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setLineSpacing(0, 1.07438f);
        info.addView(desc);

        // Up next: up to three programmes after the one shown.
        List<Models.Programme> next = new ArrayList<>();
        // Without a programme, the count starts from now. A show that started earlier and is still
        // running is then left out.
        long nextFrom = current == null ? now : current.endMs;
        // This takes the first three matches in list order, so the order of c.programmes decides
        // which three appear.
        for (Models.Programme p : c.programmes)
            if (p.startMs >= nextFrom && next.size() < 3) next.add(p);
        if (!next.isEmpty()) {
            TextView nextLabel = Ui.overline(
                a, a.getString(R.string.info_up_next), 0xFFA9B3C2);
            nextLabel.setPadding(0, Ui.dp(a, 18), 0, Ui.dp(a, 4));
            info.addView(nextLabel);
            for (Models.Programme p : next) {
                TextView row = Ui.line(a, 13, 0xFFF5F7FB, false);
                row.setText(Times.clock(p.startMs, tz) + "   " + p.title);
                row.setPadding(0, Ui.dp(a, 3), 0, Ui.dp(a, 3));
                info.addView(row);
            }
        }

        // The three primary actions: watch, my tv, back.
        LinearLayout actions = new LinearLayout(a);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Ui.noClip(actions, info);
        actions.setPadding(0, Ui.dp(a, 22), 0, 0);
        watch = Ui.button(a, a.getString(R.string.info_watch_now));
        Ui.setIcon(watch, R.drawable.ic_play, 14f);
        // The panel closes before onWatch runs, so whatever onWatch opens is not covered by this
        // card.
        watch.setOnClickListener(v -> { a.closePanel(); onWatch.run(); });
        actions.addView(watch, btn(a));
        favorite = Ui.button(a,
            a.getString(a.isFavorite(c.id) ? R.string.action_remove_mytv
                                           : R.string.action_add_mytv));
        // The label is read back from isFavorite after the toggle instead of being flipped. It
        // then always matches the stored state.
        favorite.setOnClickListener(v -> {
            onFavorite.run();
            favorite.setText(a.getString(a.isFavorite(c.id)
                ? R.string.action_remove_mytv : R.string.action_add_mytv));
        });
        actions.addView(favorite, btn(a));
        TextView back = Ui.button(a, a.getString(R.string.back));
        back.setOnClickListener(v -> a.closePanel());
        actions.addView(back, btn(a));
        info.addView(actions);

        // One chip per group, each toggling this channel's membership.
        if (!a.groups.isEmpty() && a.groupRef(c.id) != null) {
            LinearLayout strip = new LinearLayout(a);
            strip.setOrientation(LinearLayout.HORIZONTAL);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setPadding(0, Ui.dp(a, 14), 0, 0);
            Ui.noClip(strip);
            TextView prefix = Ui.line(a, 11, 0xFFA9B3C2, false);
            prefix.setText("Groups");
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pp.setMarginEnd(Ui.dp(a, 10));
            strip.addView(prefix, pp);
            // Chips follow the order of a.groups.live. Each one is tagged with its group id and
            // also collected in groupChips.
            for (MyGroups.Group g : a.groups.live) {
                TextView chip = Ui.chip(a, "");
                chip.setTag(g.id);
                paintGroupChip(a, chip, g.id, c);
                chip.setOnClickListener(v -> {
                    // Resolve the group by id at click time, not by capture.
                    MyGroups.Group cur = a.groups.get(g.id);
                    if (cur == null) return;
                    // A keyword-matched chip is not a direct member. Clicking it adds the channel;
                    // clicking a direct member removes it.
                    boolean removing = a.inGroupRefs(cur, c.id);
                    a.setInGroup(g.id, c.id, !removing);
                    // Only the clicked chip is repainted, so other chips show their old state
                    // until they are painted again.
                    paintGroupChip(a, chip, g.id, c);
                });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 28));
                cp.setMarginEnd(Ui.dp(a, 7));
                strip.addView(chip, cp);
                groupChips.add(chip);
            }
            // Scrolls rather than squeezing chips down to fit.
            HorizontalScrollView strips = new HorizontalScrollView(a);
            strips.setHorizontalScrollBarEnabled(false);
            strips.setFocusable(false);
            Ui.noClip(strips);
            strips.addView(strip);
            info.addView(strips, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // With zero width and weight 1, the column takes whatever width the 220dp art and its
        // margin leave.
        body.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        view = root;
        // The focus request is posted, not made now, because the button is not yet in a window
        // while the constructor runs.
        watch.post(watch::requestFocus);
    }

    // Marks a chip by state: in the group, matched by a keyword, or neither.
    static void paintGroupChip(MainActivity a, TextView chip, String gid,
                               Models.Channel c) {
        // A missing group hides the chip. This covers a group deleted while the card is open.
        MyGroups.Group g = a.groups.get(gid);
        // The group no longer exists: hide its chip.
        if (g == null) { chip.setVisibility(View.GONE); return; }
        boolean direct = a.inGroupRefs(g, c.id);
        // A keyword match is only checked when the channel is not a direct member. Direct
        // membership always wins the checkmark and the selected state.
        boolean fuzzy  = !direct && g.matchesText(MyGroups.textOf(c));
        // Own symbol per state, and the state spoken, because a glyph is not.
        String sym = direct ? "✓ " : fuzzy ? "• " : "+ ";
        chip.setText(sym + g.label());
        chip.setSelected(direct);
        // The spoken description names the state and what OK does, because the leading symbol
        // alone says nothing to a screen reader.
        chip.setContentDescription(g.label()
            + (direct ? ", in this group. OK removes"
              : fuzzy ? ", matched by a keyword. OK adds it" : ". OK adds"));
    }

    /**
     * It returns a new LayoutParams for each call, because each button needs its own. The height
     * is 36dp with a 14dp end margin as the gap between buttons.
     */
    private static LinearLayout.LayoutParams btn(MainActivity a) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 36));
        p.setMarginEnd(Ui.dp(a, 14));
        return p;
    }
}
