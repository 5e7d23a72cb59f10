package com.branezo.inky_secure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branezo.inky_secure.stubs.ShadowNativeInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does for tests and the launcher what Android does for the app: starts each service that the app asks for,
 * brings each activity that it starts to the front (pausing the one below, resuming it when the front one
 * finishes, with its result), and runs the main looper while the core stand-in answers on its own thread.
 */
public final class AppDriver {
    /** Waits are given this much more time than a fast machine needs (CI may have two cores for two test JVMs). */
    private static final int SLOW_MACHINE = 3;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private int startId;
    private final Map<String, Integer> lastStarts = new HashMap<>();
    private Intent outside;

    public AppDriver() {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
    }

    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.push(c);
        return c.get();
    }

    /** Starts the app from its launcher and logs in from the login page with the stand-in's seeded user. */
    public InboxPage startLoggedIn() throws Exception {
        launch(LoadingPage.class, new Intent(Intent.ACTION_MAIN));
        if (runUntilFront(StartupInfoActivity.class, 60000) == null) throw new AssertionError("no intro pages");
        JSONObject user = seed().getJSONObject("user");
        click(R.id.login);
        runUntilFront(LoginPage.class, 5000);
        type(R.id.login_user_name_input, user.getString("userid"));
        type(R.id.login_password_input, user.getString("password"));
        click(R.id.login_button_container);
        InboxPage inbox = runUntilFront(InboxPage.class, 60000);
        if (inbox == null) throw new AssertionError("no inbox after login");
        settle(1000);
        return inbox;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Taps the view with this id on the page in front. */
    public void click(int id) {
        View v = front().findViewById(id);
        if (v == null) throw new AssertionError("no view " + front().getResources().getResourceName(id));
        v.performClick();
        step();
    }

    /** Taps the shown text on the page in front: a list row, or the nearest clickable view around it. */
    public void tapText(String text) {
        View v = findText(front().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + front().getClass().getSimpleName());
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                step();
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                step();
                return;
            }
        }
        v.performClick();
        step();
    }

    /** Whether the page in front shows this text. */
    public boolean shows(String text) {
        return front() != null && findText(front().getWindow().getDecorView(), text) != null;
    }

    /** The shown view under v whose text is this text, or null. */
    public static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types text into the field with this id on the page in front. */
    public void type(int id, String text) {
        ((TextView) front().findViewById(id)).setText(text);
        step();
    }

    /** Sends the app to the background (the page in front stops) while meanwhile runs, then brings the page back. */
    public void inBackground(Runnable meanwhile) {
        ActivityController<? extends Activity> top = stack.peek();
        top.pause().stop();
        meanwhile.run();
        top.start().resume();
        step();
    }

    /** Stops the core stand-in (the UI command "exit") and waits for its thread to end. */
    public void shutDown() {
        ShadowNativeInterface.exitCore();
        runUntil(() -> !ShadowNativeInterface.isRunning(), 5000);
    }

    /** The core stand-in's seed data (its user, accounts, messages, ...). */
    public static JSONObject seed() throws Exception {
        try (InputStream in = ShadowNativeInterface.class.getResourceAsStream("core-seed.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the app until cond holds; false when timeoutMs passes first. */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        return runFor(cond, timeoutMs * SLOW_MACHINE);
    }

    private boolean runFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the app until the given page is in front. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntilFront(Class<T> cls, long timeoutMs) {
        return runUntil(() -> cls.isInstance(front()), timeoutMs) ? (T) front() : null;
    }

    /** Lets the app run for a while (the core stand-in answers on its own thread). */
    public void settle(long ms) {
        runFor(() -> false, ms);
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        startActivities();   // as on a device, a page started with a service request is up before the service answers
        startServices();
        finishActivities();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c != null && shadowOf(c.get()).getStopSelfId() == lastStarts.get(name)) {
                c.destroy();   // as on a device, a service that stopped itself after its last start is gone
                c = null;
            }
            if (c == null) {
                c = Robolectric.buildService(classOf(name).asSubclass(Service.class), i).create();
                services.put(name, c);
            }
            lastStarts.put(name, ++startId);
            c.withIntent(i).startCommand(0, startId);
        }
    }

    private void startActivities() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() == null) {   // a view, share or chooser intent: nothing to show here
                outside = i;
                continue;
            }
            if (bringBack(i)) continue;
            Activity below = front();
            Integer request = null;
            if (below != null) {
                ShadowActivity.IntentForResult r = shadowOf(below).peekNextStartedActivityForResult();
                if (r != null && r.intent.filterEquals(i)) {
                    shadowOf(below).getNextStartedActivityForResult();
                    request = r.requestCode;
                }
                if (!below.isFinishing()) stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    classOf(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            if (request != null) requestCodes.put(c.get(), request);
            stack.push(c);
        }
    }

    /** The last view, share or chooser intent the app started (it has no page here). */
    public Intent lastOutsideIntent() {
        return outside;
    }

    /** Single-top and clear-top starts bring an existing page back with the new intent, as Android does. */
    private boolean bringBack(Intent i) {
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (!c.get().isFinishing() && c.get().getClass().getName().equals(i.getComponent().getClassName())) {
                existing = c;
                break;
            }
        }
        if (existing == null) return false;
        boolean singleTop = (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(i.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean clearTop = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (!singleTop || (existing != stack.peek() && !clearTop)) return false;
        boolean covered = existing != stack.peek();
        while (stack.peek() != existing) {
            ActivityController<? extends Activity> top = stack.pop();
            top.get().finish();
            top.pause().stop().destroy();
        }
        existing.newIntent(i);
        if (covered) existing.start().resume();
        return true;
    }

    private void finishActivities() {
        boolean removed = false;
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            if (!c.get().isFinishing()) continue;
            removed |= stack.peek() == c;   // only a page that was in front uncovers (resumes) the one below
            stack.remove(c);
            Integer request = requestCodes.remove(c.get());
            ShadowActivity s = shadowOf(c.get());
            c.pause().stop().destroy();
            if (request != null && !stack.isEmpty()) {
                ReflectionHelpers.callInstanceMethod(stack.peek().get(), "onActivityResult",
                        ClassParameter.from(int.class, request), ClassParameter.from(int.class, s.getResultCode()),
                        ClassParameter.from(Intent.class, s.getResultIntent()));
            }
        }
        if (removed && !stack.isEmpty() && !stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> top = stack.peek();
            top.start().resume();
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
