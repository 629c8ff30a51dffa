// What the screen shows, as text lines, and finding views on it by id name or by visible text.
package com.obnenor.dialock.host;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnenor.dialock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated. Each
 * method walks a live view tree when it is called, so results reflect the screen at that moment.
 */
final class Screen {
    /**
     * Caps the rows printed for a list. A list of 120 rows gives the header "120 rows", lines "0:"
     * to "49:", then a single "...".
     */
    static final int MAX_ROWS = 50;

    private Screen() {}

    /**
     * Quotes a text and turns each newline into " / " so a view always takes one output line. For
     * example, a\nb becomes "a / b". A null becomes "null".
     */
    static String q(CharSequence s) {
        return "\"" + String.valueOf(s).replace("\n", " / ") + "\"";
    }

    /**
     * The activity's content root, which leaves the action bar and window decor out of the
     * listing.
     */
    static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /** The screen of activity a: its tabs, views, lists, open dialog and popup menu. */
    static List<String> lines(Activity a) {
        List<String> out = new ArrayList<>();
        // Runs before anything is read so that pending pager scrolls have settled before onScreen
        // checks what is visible.
        scroll(a.getWindow().getDecorView());
        String tabs = tabs(a);
        // The header line: the activity's simple class name, then the tabs only when tabs()
        // returns a string.
        out.add("== " + a.getClass().getSimpleName() + (tabs == null ? "" : "  tabs: " + tabs));
        collect(content(a), out, false, "  ");
        // Dialog views are listed under their own heading, one indent step deeper than the
        // activity's views.
        Dialog d = dialog(a);
        if (d != null) {
            out.add("  dialog:");
            collect(d.getWindow().getDecorView(), out, false, "    ");
        }
        // Only the newest popup menu is considered. Hidden items are left out, disabled ones get "
        // (off)", and titles are joined by " | ".
        PopupMenu p = popup();
        if (p != null) {
            List<String> items = new ArrayList<>();
            Menu m = p.getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem it = m.getItem(i);
                if (it.isVisible()) items.add(it.getTitle() + (it.isEnabled() ? "" : " (off)"));
            }
            out.add("  menu: " + String.join(" | ", items));
        }
        return out;
    }

    /** Lets scroll animations that are due end (the pager after a tab change); Android does it when drawing. */
    static void scroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scroll(g.getChildAt(i));
        }
    }

    /**
     * Returns null when there is no action bar, when it is hidden, or when it is not in tab mode,
     * so the header gets no tabs part. The selected tab is bracketed, as in "[A] | B".
     */
    static String tabs(Activity a) {
        ActionBar bar = a.getActionBar();
        if (bar == null || !bar.isShowing() || bar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) return null;
        List<String> t = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            String s = label(bar.getTabAt(i));
            t.add(i == bar.getSelectedNavigationIndex() ? "[" + s + "]" : s);
        }
        return String.join(" | ", t);
    }

    /**
     * A tab with a custom view is read in row mode, which checks visibility flags only, and the
     * quotes that q added around each text are stripped. The parts are joined with single spaces.
     */
    static String label(ActionBar.Tab tab) {
        if (tab.getCustomView() == null) return String.valueOf(tab.getText());
        List<String> parts = new ArrayList<>();
        collect(tab.getCustomView(), parts, true, "");
        return String.join(" ", parts).replace("\"", "");
    }

    /**
     * Matches the same label text, ignoring case. Unlike tabs(), it does not require the bar to be
     * showing.
     */
    static ActionBar.Tab tab(Activity a, String text) {
        ActionBar bar = a.getActionBar();
        if (bar == null || bar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) return null;
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (label(bar.getTabAt(i)).equalsIgnoreCase(text)) return bar.getTabAt(i);
        }
        return null;
    }

    /** The showing dialog on top of activity a (or of no activity). */
    static Dialog dialog(Activity a) {
        // Walks the shown dialogs from the newest to the oldest, so the latest one still showing
        // wins. A dialog whose context unwraps to no activity matches any activity.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            Activity owner = activity(d.getContext());
            if (d.isShowing() && (owner == null || owner == a)) return d;
        }
        return null;
    }

    /**
     * Peels ContextWrapper layers until it reaches an Activity or a context that is not a wrapper.
     * Only an Activity is returned; anything else gives null.
     */
    static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    static PopupMenu popup() {
        // Only the latest popup is checked, so an older popup that is still showing is not looked
        // at.
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        return p != null && shadowOf(p).isShowing() ? p : null;
    }

    /** Shown, and inside the window's visible area when the window has been laid out. */
    static boolean onScreen(View v) {
        // A root width of 0 means the window has not been laid out yet; then isShown alone
        // decides. Otherwise the view also needs a non-empty visible rectangle.
        return v.isShown() && (v.getRootView().getWidth() == 0 || v.getGlobalVisibleRect(new Rect()));
    }

    /** Adds a line for each visible view under v; a row (detached) is checked by its visibility flags only. */
    static void collect(View v, List<String> out, boolean row, String indent) {
        // An INVISIBLE or GONE view cuts off its whole subtree. Outside row mode, a view that is
        // off screen does too.
        if (v == null || v.getVisibility() != View.VISIBLE || (!row && !onScreen(v))) return;
        // Lists are summarised from their adapter rather than their child views, so rows scrolled
        // out of sight are still printed. In row mode, a nested list is walked as ordinary views.
        if (v instanceof AbsListView && !row) {
            AbsListView l = (AbsListView) v;
            ListAdapter ad = l.getAdapter();
            int n = ad == null ? 0 : ad.getCount();
            out.add(indent + "list" + id(v) + ": " + n + " rows");
            // Each printed row is built by row(), which asks the adapter for a fresh view.
            for (int i = 0; i < Math.min(n, MAX_ROWS); i++) out.add(indent + "  " + i + ": " + row(l, i));
            if (n > MAX_ROWS) out.add(indent + "  ...");
            return;
        }
        String d = describe(v, row);
        if (d != null) out.add(indent + d);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out, row, indent);
        }
    }

    static String row(AbsListView l, int i) {
        List<String> parts = new ArrayList<>();
        // Passes a null convertView so the adapter builds a new view. That view is not attached to
        // a window, so it is collected in row mode.
        collect(l.getAdapter().getView(i, null, l), parts, true, "");
        return String.join(" | ", parts);
    }

    static String describe(View v, boolean row) {
        // Ids are left out inside rows, where every row would repeat the same ids.
        String id = row ? "" : id(v);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = String.valueOf(t.getText());
            // The order of these checks matters. EditText is tested before the button types, and
            // CompoundButton before Button because it extends Button; otherwise switches and check
            // boxes would print as plain buttons.
            if (v instanceof EditText) {
                // The hint is printed only when the field is empty and a hint exists.
                return "edit" + id + " " + q(text) + (text.isEmpty() && t.getHint() != null ? " hint " + q(t.getHint()) : "");
            }
            if (v instanceof CompoundButton) {
                boolean on = ((CompoundButton) v).isChecked();
                // Radio buttons print "(o)" or "( )". Every other CompoundButton, such as a switch
                // or check box, prints "[x]" or "[ ]".
                String box = v instanceof RadioButton ? (on ? "(o)" : "( )") : (on ? "[x]" : "[ ]");
                return box + id + (text.isEmpty() ? "" : " " + q(text));
            }
            if (v instanceof Button) return "button" + id + " " + q(text) + (v.isEnabled() ? "" : " (off)");
            // A plain text view with empty text adds no line, although its children are still
            // walked.
            if (text.isEmpty()) return null;
            // The id is appended to a plain text only when the view is clickable and has a
            // resolvable id.
            return q(text) + (clickable(v) && !id.isEmpty() ? " " + id : "");
        }
        // Image buttons, and clickable image views, are listed only when they have an id name. The
        // content description is added when it is set.
        if ((v instanceof ImageButton || (v instanceof ImageView && clickable(v))) && !id.isEmpty()) {
            return "button" + id + (v.getContentDescription() == null ? "" : " " + q(v.getContentDescription()));
        }
        // Only inside rows does the imgState image print, as the entry name of the drawable
        // resource it was created from. A drawable not created from a resource gives 0 and no
        // line.
        if (row && v instanceof ImageView && v.getId() == R.id.imgState && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            return res == 0 ? null : "(" + v.getResources().getResourceEntryName(res) + ")";
        }
        // Only indeterminate progress bars are printed. Determinate ones add nothing.
        if (v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate()) return "(busy)";
        return null;
    }

    static boolean clickable(View v) {
        return v.isClickable() || v.hasOnClickListeners();
    }

    /**
     * getResourceEntryName throws for an id that has no resource entry; that case gives "", the
     * same as NO_ID.
     */
    static String id(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Looks the name up in the app's package first, then among the platform's android ids. It
     * returns 0 when neither has it.
     */
    static int idOf(Context c, String name) {
        int id = c.getResources().getIdentifier(name, "id", c.getPackageName());
        return id != 0 ? id : c.getResources().getIdentifier(name, "id", "android");
    }

    /** The first view under root that matches, preferring one on screen. */
    static View find(View root, Predicate<View> p) {
        // Every match is gathered in tree order before choosing. This way, an earlier hidden match
        // does not shadow a later visible one; with no visible match, the first hidden one is
        // returned.
        List<View> all = new ArrayList<>();
        walk(root, p, all);
        for (View v : all) if (onScreen(v)) return v;
        return all.isEmpty() ? null : all.get(0);
    }

    private static void walk(View v, Predicate<View> p, List<View> out) {
        if (v == null) return;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), p, out);
        }
    }

    /** A view named by its id name, else one on screen showing that text. */
    static View find(View root, String what) {
        // An id match is taken whether or not it is on screen. The text fallback needs a view on
        // screen whose trimmed text equals the name, ignoring case.
        int id = idOf(root.getContext(), what);
        View v = id == 0 ? null : find(root, x -> x.getId() == id);
        return v != null ? v : find(root, x -> onScreen(x) && x instanceof TextView
                && ((TextView) x).getText().toString().trim().equalsIgnoreCase(what));
    }
}
