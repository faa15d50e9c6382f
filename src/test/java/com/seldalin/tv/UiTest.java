/*
 * Checks Ui's helpers on real screens: the Settings rows' font and icon, how setEnabled changes
 * focus, and when a lane's tiles can take focus.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** Ui builds the screens: Settings opens with its rows, Inter faces and icons; a disabled
 *  control gives up focus; lane placeholders never take it. */
public class UiTest extends HostTest {
    @Test
    public void settingsOpensWithItsRowsFontsAndIcons() throws Exception {
        MainActivity a = home(MainActivity.Tab.SETTINGS);
        host.run(200);
        TextView row = text(a.settings.view(), "Connection log");
        assertTrue(row.isShown());
        Typeface inter = a.getResources().getFont(R.font.inter_semibold);
        // Weight 600, not italic, resolves to the inter_semibold resource; 700 italic gives a
        // different Typeface.
        assertEquals(inter, Ui.font(a, 600, false));
        assertNotSame(Ui.font(a, 600, false), Ui.font(a, 700, true));
        // The row's icon is the first child of the row's parent line.
        LinearLayout line = (LinearLayout) row.getParent();
        ImageView icon = (ImageView) line.getChildAt(0);
        assertNotNull(icon.getDrawable());
        assertEquals(Ui.font(a, 600, false), row.getTypeface());
    }

    @Test
    public void aDisabledControlGivesUpFocusAndPlaceholdersNeverTakeIt() throws Exception {
        MainActivity a = home();
        TextView watch = a.home.watch;
        Ui.setEnabled(watch, true);
        assertTrue(watch.requestFocus());
        // Disabling also drops focusability, so requestFocus fails until the control is enabled
        // again.
        Ui.setEnabled(watch, false);
        assertFalse(watch.isFocusable());
        assertFalse(watch.requestFocus());
        Ui.setEnabled(watch, true);
        assertTrue(watch.requestFocus());

        Ui.Row lane = new Ui.Row(a, "Lane");
        // Skeleton tiles cannot take focus; once the lane is emptied and a real tile added, it
        // leaves the skeleton state and its tile is focusable.
        lane.skeleton(4);
        assertTrue(lane.isSkeleton());
        assertFalse(lane.items.getChildAt(0).isFocusable());
        lane.items.removeAllViews();
        lane.add(new Ui.Tile(a, 152));
        assertFalse(lane.isSkeleton());
        assertTrue(lane.items.getChildAt(0).isFocusable());
    }
}
