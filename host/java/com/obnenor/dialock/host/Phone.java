// The start: runs the app in Robolectric as a phone would (Android creates MySuperApp, the launcher
// opens ActivityStart) and lets a user drive it with typed lines, one action each (see HELP);
// after each action it prints what the screen shows. Between actions the phone keeps running, and
// it goes on after the app closes (the process stays, as Android keeps it) until quit or end of input.
package com.obnenor.dialock.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Phone.main runs Session through JUnit, and Session prepares the Device, traps System.exit and
 * enters loop. A daemon reader thread feeds typed lines into a queue, while loop polls it every 20
 * ms and calls tick whenever no line waits. Each line goes through act, which returns a message,
 * null, or the HELP or QUIT constants. tick drives everything else: it moves the main looper on by
 * the real time since clock, runs started services, opens started activities onto stack, closes
 * finished ones, handles a trapped exit and prints new toasts and notifications.
 */
public class Phone {
    /**
     * loop tests the reply against this constant by reference, so only a help reply skips the
     * settle that follows every other action.
     */
    static final String HELP = String.join("\n",
            "type <id> <text>             set the text of an edit field",
            "tap <id | text>              click a view, a list row or a tab (an open dialog first)",
            "row <list id | dialog> <n>   click row n (from 0) of a list",
            "longrow <list id | dialog> <n>  long-press row n",
            "menu <title>                 click an item of the open popup menu",
            "button <positive | negative | neutral | text>  press a button of the open dialog",
            "page <n>                     swipe the pager to page n (from 0)",
            "back                         press back",
            "contact <name> <number>      add a contact to the phone book",
            "sms <address> <body>         the SMS app reports an SMS sent",
            "push <collapse_key> <args_key> <from_key> <time_key>  deliver a GCM push (the server's key=value words work too)",
            "net <on | off>               report a network change",
            "wait <seconds>               let the phone run",
            "look                         print the screen",
            "launch                       start the app from the launcher (after it closed)",
            "png <file>                   save a picture of the screen",
            "help, quit");
    /**
     * The reader thread also adds this line at end of input, so end of input and a typed quit both
     * end loop by the same path.
     */
    static final String QUIT = "quit";

    /**
     * Session.run ends the JVM itself when loop returns; this exit is reached only if the test
     * fails, giving status 1 after the traces are printed.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Session.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's sandbox is entered through a test: its one test is the phone. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            // The fakes and permission grants go in before the app's first activity runs, since
            // launch only happens inside loop.
            Device.install();
            Device.trapExit();
            try {
                new Phone().loop();
            } finally {
                // The trap is released before the exit below, or checkExit would throw instead of
                // ending the JVM.
                Device.releaseExit();
            }
            System.exit(0);
        }
    }

    /**
     * Writes straight to standard output's descriptor, flushing on each line and encoding UTF-8,
     * whatever System.out has become.
     */
    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    final LinkedList<ActivityController<?>> stack = new LinkedList<>(); // top first
    /**
     * Intents queued by launch or by an alarm after an exit; tick opens these before any activity
     * the app itself started.
     */
    final LinkedList<Intent> starts = new LinkedList<>();
    final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    /**
     * Wall time up to which the main looper's clock has already been moved; tick idles only the
     * difference.
     */
    long clock = System.currentTimeMillis();
    /**
     * Whether the stack was non-empty at the end of the last tick, so "app closed" prints once, on
     * the change.
     */
    boolean open;

    void loop() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // Lines are queued as read; a read error ends reading just as end of input does.
                for (String l; (l = in.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) {
            }
            input.add(QUIT);
        });
        // A daemon thread, so a blocked read of standard input never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        launch();
        settle(400);
        // When input is not a console, each action is echoed with "> " so the output reads as a
        // transcript.
        boolean tty = System.console() != null;
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                // Idle polls keep the phone running and print the screen only when the top
                // activity changed.
                tick(true);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (!tty) out.println("> " + line);
            String r;
            try {
                r = act(line);
            } catch (Exception e) {
                r = "error: " + e;
                e.printStackTrace();
            }
            if (r == QUIT) break;
            if (r != null) out.println(r);
            // Error replies still settle, so the screen is printed after every action except help.
            if (r != HELP) settle(400);
        }
    }

    void launch() {
        Context app = Device.app();
        starts.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.getFirst().get();
    }

    /** Lets the phone run for ms, then prints the screen. */
    void settle(long ms) {
        // run always makes at least one tick, even for zero or negative ms.
        run(ms);
        if (!stack.isEmpty()) Screen.lines(top()).forEach(out::println);
    }

    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so "wait 0.2" (ms of -200 after act's subtraction) still gives one tick.
        do {
            Device.sleep(20);
            tick(false);
        } while (System.currentTimeMillis() < end);
    }

    /** One turn: the main looper and clock, services and activities started, finished ones, events. */
    void tick(boolean showChange) {
        Activity before = top();
        long now = System.currentTimeMillis();
        try {
            // With clock at 1000 and now at 1020, the looper idles for 20 ms; a zero difference
            // just runs what is due.
            Device.idle(now - clock);
            Device.runStartedServices();
            // Draining in a loop also opens activities started while an earlier one was being set
            // up.
            for (Intent i; (i = starts.isEmpty() ? Device.shadowApp().getNextStartedActivity() : starts.poll()) != null; ) open(i);
            closeFinished();
        } catch (RuntimeException e) {
            // A set exitStatus means the exception is the trapped System.exit, so it is not
            // reported as an app error.
            if (Device.exitStatus == null) {
                out.println("app error: " + e);
                e.printStackTrace();
            }
        }
        // The clock advances even when the turn failed, so the failed span is not replayed next
        // turn.
        clock = now;
        if (Device.exitStatus != null) processExit();
        Device.events().forEach(out::println);
        if (open && stack.isEmpty()) out.println("app closed");
        open = !stack.isEmpty();
        if (showChange && top() != before && top() != null) Screen.lines(top()).forEach(out::println);
    }

    /** An activity the app starts: its own opens on top of the last, another app's is only reported. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void open(Intent i) {
        Class<?> c = Device.ownClass(i, Activity.class);
        if (c == null) {
            out.println("opens other app: " + describe(i));
            return;
        }
        ActivityController<?> below = stack.peekFirst();
        // The activity below is paused before the new one is built, stopped only after the new one
        // is set up, so their calls interleave the way Android orders them.
        if (below != null) below.pause();
        out.println("opens " + c.getSimpleName());
        try {
            stack.addFirst(Robolectric.buildActivity((Class) c, i).setup());
        } catch (RuntimeException e) {
            // If setup throws, the activity below is resumed again and the exception reaches tick.
            if (below != null) below.resume();
            throw e;
        }
        if (below != null) below.stop();
    }

    /** Finished activities close; the one below comes back. */
    void closeFinished() {
        ActivityController<?> top = stack.peekFirst();
        // Iterates a copy because finished entries are removed from stack inside the loop.
        for (ActivityController<?> c : new ArrayList<>(stack)) {
            Activity a = c.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            // Only the top can still be resumed; the activities below were already stopped by
            // open.
            if (c == top) c.pause().stop();
            if (!a.isDestroyed()) c.destroy();
            stack.remove(c);
            out.println("closes " + a.getClass().getSimpleName());
        }
        // When the top changed, the new top comes back through restart and resume, and
        // topActivityResumed marks it as top.
        if (top != null && !stack.isEmpty() && stack.getFirst() != top) stack.getFirst().restart().resume().topActivityResumed(true);
    }

    /** The app called System.exit: its activities go; an alarm it set for an activity starts that again. */
    void processExit() {
        out.println("app process exits (System.exit(" + Device.exitStatus + "))");
        // Cleared first so the exit is reported and handled once, even if teardown throws.
        Device.exitStatus = null;
        for (ActivityController<?> c; (c = stack.pollFirst()) != null; ) {
            try {
                // Each activity still alive is taken down; errors in its teardown are ignored so
                // the rest still go.
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        ShadowAlarmManager am = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        // Each call takes the next scheduled alarm, so the loop drains them all; only alarms whose
        // PendingIntent starts an activity are turned into starts.
        for (ShadowAlarmManager.ScheduledAlarm al; (al = am.getNextScheduledAlarm()) != null; ) {
            if (al.operation != null && shadowOf(al.operation).isActivity()) {
                out.println("alarm restarts the app (in this JVM: MySuperApp stays)");
                starts.add(shadowOf(al.operation).getSavedIntent());
            }
        }
    }

    static String describe(Intent i) {
        String s = i.getAction() + (i.getData() == null ? "" : " " + i.getData()) + (i.getType() == null ? "" : " type=" + i.getType());
        Bundle b = i.getExtras();
        if (b == null || b.isEmpty()) return s;
        List<String> e = new ArrayList<>();
        // Extras are listed in key order through a TreeSet, so the same intent always prints the
        // same way.
        for (String k : new TreeSet<>(b.keySet())) e.add(k + "=" + b.get(k));
        return s + " {" + String.join(", ", e) + "}";
    }

    String act(String line) throws Exception {
        // "type name Ann Lee" gives cmd "type", arg "name Ann Lee", two[0] "name" and rest "Ann
        // Lee".
        String[] w = line.split("\\s+", 2);
        String cmd = w[0].toLowerCase(), arg = w.length > 1 ? w[1].trim() : "";
        String[] two = arg.split("\\s+", 2);
        String rest = two.length > 1 ? two[1] : "";
        Activity a = top();
        if (a == null && cmd.matches("tap|type|row|longrow|menu|button|page|back|png")) return "app closed (launch starts it)";
        if (cmd.matches("tap|type|row|longrow|button|page|back") && Screen.popup() != null) {
            // menu is not in this list, since it acts on the popup itself.
            Screen.popup().dismiss(); // a touch outside closes the menu
            if (cmd.equals("back")) return null;
        }
        switch (cmd) {
            case "help": return HELP;
            case "quit": return QUIT;
            // Null makes loop's settle print the screen.
            case "look": return a == null ? "app closed" : null;
            case "launch":
                if (a != null) return "app is open";
                launch();
                return null;
            case "wait":
                // Takes off the 400 ms that loop's settle adds, so "wait 2" runs 1600 ms here plus
                // 400 after, 2 s in all.
                run((long) (Double.parseDouble(arg) * 1000) - 400);
                return null;
            case "type": {
                View v = view(a, two[0]);
                if (!(v instanceof EditText)) return "no edit field " + two[0];
                ((EditText) v).setText(rest);
                return null;
            }
            case "tap": return tap(a, arg);
            case "row": case "longrow": {
                AbsListView l = list(a, two[0]);
                return l == null ? "no list " + two[0] : row(l, Integer.parseInt(rest.trim()), cmd.equals("longrow"));
            }
            case "menu": return menu(arg);
            case "button": return button(a, arg);
            case "page": {
                // The pager is found by class name and driven by reflection, so any class whose
                // name ends in ViewPager works; the page is set without animation.
                View p = Screen.find(Screen.content(a), v -> v.getClass().getName().endsWith("ViewPager"));
                if (p == null) return "no pager";
                p.getClass().getMethod("setCurrentItem", int.class, boolean.class).invoke(p, Integer.parseInt(arg), false);
                return null;
            }
            case "back": {
                Dialog d = Screen.dialog(a);
                if (d != null) d.onBackPressed();
                else a.onBackPressed();
                return null;
            }
            case "contact": {
                // Splits at the last space, so "contact Ann Lee 555" gives name "Ann Lee" and
                // number "555".
                int k = arg.lastIndexOf(' ');
                if (k < 0) return "usage: contact <name> <number>";
                Fakes.addContact(arg.substring(0, k).trim(), arg.substring(k + 1));
                return "phone book: " + arg;
            }
            case "sms":
                Fakes.smsSent(two[0], rest);
                return "SMS app: sent to " + two[0];
            case "push": return push(arg);
            case "net":
                // Any word other than "on", in any case, reports the network off.
                Device.network(arg.equalsIgnoreCase("on"));
                return "network " + (arg.equalsIgnoreCase("on") ? "on" : "off");
            case "png": return png(a, arg);
            default: return "unknown action (help lists them)";
        }
    }

    /** A view by id name or text: in the open dialog first, then on the activity. */
    static View view(Activity a, String what) {
        Dialog d = Screen.dialog(a);
        // The dialog's decor view is searched before the activity content, so a dialog's view wins
        // over an activity view of the same id or text.
        View v = d == null ? null : Screen.find(d.getWindow().getDecorView(), what);
        return v != null ? v : Screen.find(Screen.content(a), what);
    }

    static AbsListView list(Activity a, String what) {
        Dialog d = Screen.dialog(a);
        // The word "dialog" picks the first list view inside the open dialog; any other word names
        // a view.
        View v = !what.equals("dialog") ? view(a, what)
                : d == null ? null : Screen.find(d.getWindow().getDecorView(), x -> x instanceof AbsListView);
        return v instanceof AbsListView ? (AbsListView) v : null;
    }

    static String tap(Activity a, String what) {
        View v = view(a, what);
        // A tab is looked up only when no view matches.
        ActionBar.Tab t = v == null ? Screen.tab(a, what) : null;
        if (t != null) t.select();
        if (v == null) return t != null ? null : "nothing to tap: " + what;
        // Walks up from the view to its first clickable ancestor; a list row met first is clicked
        // as that list's row at its position.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (Screen.clickable(c)) {
                if (!c.isEnabled()) return "disabled: " + what;
                c.performClick();
                return null;
            }
            if (c.getParent() instanceof AbsListView) {
                AbsListView l = (AbsListView) c.getParent();
                return row(l, l.getPositionForView(c), false);
            }
        }
        return "not clickable: " + what;
    }

    /** A tap on row n; a row with a check box and no row action toggles the box. */
    static String row(AbsListView l, int n, boolean longPress) {
        ListAdapter ad = l.getAdapter();
        if (ad == null || n < 0 || n >= ad.getCount()) return "no row " + n;
        // A row on screen uses its child view; one scrolled off, above or below, gets a view built
        // by the adapter.
        View r = n >= l.getFirstVisiblePosition() ? l.getChildAt(n - l.getFirstVisiblePosition()) : null;
        if (r == null) r = ad.getView(n, null, l);
        l.getItemAtPosition(n); // as the list does, this moves a cursor adapter to the row
        if (longPress) {
            if (l.getOnItemLongClickListener() == null) return "row " + n + " has no long-press action";
            l.getOnItemLongClickListener().onItemLongClick(l, r, n, ad.getItemId(n));
            return null;
        }
        // The check box is toggled only when the list has no item click listener; otherwise the
        // list gets the item click.
        View box = l.getOnItemClickListener() != null ? null : Screen.find(r, v -> v instanceof CompoundButton);
        if (box != null) box.performClick();
        else l.performItemClick(r, n, ad.getItemId(n));
        return null;
    }

    static String menu(String title) {
        PopupMenu p = Screen.popup();
        Menu m = p == null ? null : p.getMenu();
        for (int i = 0; m != null && i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            // Titles match ignoring case, and hidden items are skipped.
            if (!it.isVisible() || !String.valueOf(it.getTitle()).equalsIgnoreCase(title)) continue;
            if (!it.isEnabled()) return "menu item off: " + title;
            // The popup closes before the listener runs, as a real menu does on a click.
            p.dismiss();
            if (shadowOf(p).getOnMenuItemClickListener() != null) shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(it);
            return null;
        }
        return p == null ? "no menu open" : "no menu item " + title;
    }

    static String button(Activity a, String which) {
        Dialog d = Screen.dialog(a);
        if (d == null) return "no dialog";
        // neutral, negative and positive map to indexes 0 to 2, so with BUTTON_NEUTRAL at -3 they
        // give -3, -2 and -1; any other word gives -4 and falls back to a search by text.
        int k = List.of("neutral", "negative", "positive").indexOf(which) + DialogInterface.BUTTON_NEUTRAL; // the three ids follow one another
        View b = k >= DialogInterface.BUTTON_NEUTRAL && d instanceof AlertDialog ? ((AlertDialog) d).getButton(k) : Screen.find(d.getWindow().getDecorView(), which);
        // A button that exists but is not shown counts as missing.
        if (b == null || !b.isShown()) return "no button " + which;
        b.performClick();
        return null;
    }

    /** push K A F T, or the key=value words the server prints. */
    static String push(String arg) {
        String[] p = arg.split("\\s+"), keys = {"collapse_key", "args_key", "from_key", "time_key"}, v = new String[4];
        for (int i = 0; i < 4; i++) {
            // A key=value word for the key wins; a value repeated later overrides an earlier one.
            for (String s : p) if (s.startsWith(keys[i] + "=")) v[i] = s.substring(keys[i].length() + 1);
            // Positional words count only when there are exactly four, so "push a b c d" fills all
            // four keys in order.
            if (v[i] == null && p.length == 4 && !p[i].contains("=")) v[i] = p[i];
            if (v[i] == null) return "usage: push <collapse_key> <args_key> <from_key> <time_key>";
        }
        List<String> ran = Device.push(v[0], v[1], v[2], v[3]);
        return "push " + v[0] + " delivered" + (ran.isEmpty() ? ", no service started" : ", ran " + String.join(", ", ran));
    }

    /** Draws the window (and an open dialog, centred over a dim) into a PNG; needs native graphics. */
    static String png(Activity a, String file) throws Exception {
        View d = a.getWindow().getDecorView();
        int w = d.getWidth(), h = d.getHeight();
        // An activity not laid out yet has zero size and cannot be drawn into a bitmap.
        if (w == 0 || h == 0) return "png: screen not laid out, skipped";
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.draw(c);
        Dialog dl = Screen.dialog(a);
        if (dl != null) {
            View dv = dl.getWindow().getDecorView();
            if (dv.getWidth() == 0) {
                // A dialog not yet laid out is measured to at most nine tenths of the screen's
                // width and its full height, then laid out at that size.
                dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            c.drawColor(0x99000000);
            // Centres the dialog: with w of 1080 and a 900-wide dialog, it is drawn 90 pixels in.
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        return "saved " + file + " (" + w + "x" + h + ")";
    }
}
