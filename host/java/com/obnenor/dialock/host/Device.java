// The phone's system side, shared by the start (Phone) and the tests: fakes and permissions, the
// main looper and clock, the services the app starts, GCM pushes, network changes, new toasts and
// notifications, and System.exit turned into an event.
package com.obnenor.dialock.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    public static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final Map<String, ServiceController<?>> running = new HashMap<>();
    private static final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int toastsSeen, startId;
    private static volatile boolean trapping;
    static volatile Integer exitStatus;

    private Device() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    /** Phone book, SMS store, and the install-time grants: every permission the manifest asks for. */
    public static void install() {
        toastsSeen = 0;
        seen.clear();
        running.clear();
        exitStatus = null;
        Fakes.install();
        List<String> grants = new ArrayList<>(List.of("com.google.android.c2dm.permission.SEND"));
        try {
            String[] asked = app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (asked != null) grants.addAll(List.of(asked));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        shadowApp().grantPermissions(grants.toArray(new String[0]));
    }

    /** Runs what is due on the main looper, first moving the clock on by ms. */
    public static void idle(long ms) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone run for ms of real time: the clock follows, work posted from other threads lands. */
    public static void settle(long ms) {
        for (long last = System.currentTimeMillis(), end = last + ms, now; last < end; last = now) {
            sleep(20);
            idle((now = System.currentTimeMillis()) - last);
            runStartedServices();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Delivers a push as GCM does (an ordered RECEIVE broadcast to the app) and runs the service its receiver starts. */
    public static List<String> push(String collapseKey, String argsKey, String fromKey, String timeKey) {
        Intent i = new Intent(GCM_RECEIVE).setPackage(app().getPackageName()).addCategory(app().getPackageName())
                .putExtra("collapse_key", collapseKey).putExtra("args_key", argsKey)
                .putExtra("from_key", fromKey).putExtra("time_key", timeKey);
        app().sendOrderedBroadcast(i, null);
        idle(0);
        List<String> ran = runStartedServices();
        idle(0);
        return ran;
    }

    /**
     * Runs each service of the app started since the last call, as Android would; returns their class names.
     * An IntentService handles its intent at once on this thread (Android uses its worker), then ends.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> runStartedServices() {
        List<String> ran = new ArrayList<>();
        Intent i;
        while ((i = shadowApp().getNextStartedService()) != null) {
            Class<?> c = ownClass(i, Service.class);
            if (c == null) continue;
            if (IntentService.class.isAssignableFrom(c)) {
                IntentServiceController<?> s = Robolectric.buildIntentService((Class) c, i).create();
                s.handleIntent();
                s.destroy();
            } else {
                ServiceController<?> s = running.get(c.getName());
                if (s == null) running.put(c.getName(), s = Robolectric.buildService((Class) c, i).create());
                else s.withIntent(i);
                s.startCommand(0, ++startId);
                if (shadowOf(s.get()).isStoppedBySelf()) running.remove(c.getName()).destroy();
            }
            ran.add(c.getSimpleName());
        }
        while ((i = shadowApp().getNextStoppedService()) != null) {
            ServiceController<?> s = i.getComponent() == null ? null : running.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        return ran;
    }

    /** The app's own class an intent names (or resolves to), if it is a kind of want; else null. */
    static Class<?> ownClass(Intent i, Class<?> want) {
        ComponentName cn = i.getComponent();
        ResolveInfo ri = cn != null ? null : Service.class.isAssignableFrom(want)
                ? app().getPackageManager().resolveService(i, 0) : app().getPackageManager().resolveActivity(i, 0);
        String name = cn != null ? cn.getClassName() : ri == null ? null : ri.activityInfo != null ? ri.activityInfo.name : ri.serviceInfo.name;
        if (name == null || (cn != null && !cn.getPackageName().equals(app().getPackageName()))) return null;
        try {
            Class<?> c = Class.forName(name);
            return want.isAssignableFrom(c) && c.getName().startsWith(app().getPackageName()) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Reports a network change: the active network (wifi, or none) and CONNECTIVITY_CHANGE. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!on) i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        app().sendBroadcast(i);
        idle(0);
    }

    /** Toasts shown and notifications posted since the last call, one line each. */
    public static List<String> events() {
        List<String> r = new ArrayList<>();
        List<Toast> toasts = shadowApp().getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            String t = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            r.add("toast: " + Screen.q(t == null ? "(custom view)" : t));
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (seen.add(n)) {
                r.add("notification: " + Screen.q(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        + " " + Screen.q(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
            }
        }
        return r;
    }

    /** From now on System.exit does not end the JVM: it throws, and exitStatus tells the host. */
    @SuppressWarnings("removal")
    public static void trapExit() {
        trapping = true;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {}

            @Override
            public void checkPermission(Permission p, Object context) {}

            @Override
            public void checkExit(int status) {
                if (!trapping) return;
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @SuppressWarnings("removal")
    public static void releaseExit() {
        trapping = false;
        System.setSecurityManager(null);
    }
}
