package com.dalvavan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import barz.server.CmsServer;

/**
 * The app's host in tests: Robolectric is the Android system here, and this plays the system's part.
 * It starts the stand-in CMS server once, points the app at it, runs each started service, creates
 * and resumes each started activity in turn, hands results back, and waits for background work,
 * until the app rests. It prints each screen it is asked for and saves a picture of it.
 */
public class Host {

    /**
     * Static so every test in one JVM shares a single server, started once. Tests after the first
     * reuse its port.
     */
    public static CmsServer server;
    public static String base;

    public final Application app;
    /**
     * The intents the app sent to other apps (browser, dialer, mail, scanner, ...), in order.
     */
    public final List<Intent> external = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Object[]> forResult = new ArrayList<>();
    private final AtomicInteger busy = new AtomicInteger();
    /**
     * A cached pool gives each waiting task a thread, so one blocking task does not hold up the
     * others.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh install pointed at the stand-in server: the app's static state is cleared, the server
     * (one per run) is started, and the prefs and settings that name servers point at it.
     */
    public static Host start() {
        if (server == null) {
            // Port 0 lets the system pick a free port. base is built from the port actually taken.
            server = CmsServer.start(0);
            base = "http://localhost:" + server.port();
        }
        System.setProperty("twitter.api.base", base);
        Host host = new Host();
        resetStatics(host.app);
        // AsyncTasks run through the counting executor, so settle waits for them too.
        ShadowPausedAsyncTask.overrideExecutor(host.tracked());
        // Run with -Dhost.log=true to see the app's log.
        if (Boolean.getBoolean("host.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Set after resetStatics, which re-inits Prefs. Set before it, they would not be the
        // values a test starts with.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, base);
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, base);
        return host;
    }

    /**
     * Static state outlives a test in Robolectric: each value goes back to what a new process has.
     */
    public static void resetStatics(Application app) {
        // NodeKeys knows its keys once NODE_KEY is loaded, as it is in the app before a node is built.
        NodeKeys.NODE_KEY.values();
        // Cleared before initPrefs runs, so it works from an empty cache.
        setStatic(Prefs.class, "mInstance", null);
        ((Map<?, ?>) getStatic(Prefs.class, "mPrefValues")).clear();
        Prefs.initPrefs(app);
        ((Map<?, ?>) getStatic(NodeCache.class, "nodesByNid")).clear();
        ((Collection<?>) getStatic(DialogManager.class, "dialogs")).clear();
        setStatic(Api.class, "mBarzApiInterfaceContent", null);
        setStatic(Api.class, "mBarzApiInterfaceConfig", null);
        setStatic(BarzDbAdapter.class, "mDbHelper", null);
        setStatic(BarzDbAdapter.class, "mDb", null);
        // Each of these services' lastUpdateMs goes back to 0.
        for (String service : new String[]{"ConfigDumpService", "TriggeringNodeFetchService", "UpdatedNodeService"}) {
            setStatic(forName("com.dalvavan.android.service." + service), "lastUpdateMs", 0L);
        }
        setStatic(com.dalvavan.android.util.NavigationDrawer.class, "navigationDrawerNodes", null);
        setStatic(com.dalvavan.android.util.NavigationDrawer.class, "reloadCountdown", 2);
        setStatic(com.google.firebase.messaging.FirebaseMessaging.class, "instance", null);
        ((Map<?, ?>) getStatic(forName("com.dalvavan.android.service.WeatherService"), "allWeatherData")).clear();
        com.dalvavan.android.service.DataFetchService.dataFetchInProgress.set(false);
        setStatic(forName("com.dalvavan.android.service.TriggeringService"), "lastKnownUserLocation", null);
        ((Collection<?>) getStatic(forName("com.dalvavan.android.service.TriggeringService"), "triggeringNodes")).clear();
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object getStatic(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = field(c, name);
            // Final fields are left as they are without error. Final collections are cleared in
            // place instead.
            if (!Modifier.isFinal(f.getModifiers())) {
                f.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private java.util.concurrent.Executor tracked() {
        return new java.util.concurrent.Executor() {
            @Override
            public void execute(final Runnable r) {
                runInBackground(r);
            }
        };
    }

    private void runInBackground(final Runnable r) {
        // Counted before the task is handed over, so settle never sees 0 while a task waits to
        // start. The finally block decrements even when the task throws.
        busy.incrementAndGet();
        background.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    busy.decrementAndGet();
                }
            }
        });
    }

    /**
     * Home, from a launch of the app after onboarding was done in an earlier run.
     */
    public static Host home() {
        Host host = start();
        Prefs.setPref(Prefs.KEYS.COMPLETED_ONBOARDING, true);
        host.launch(forName("com.dalvavan.android.activity.Splash").asSubclass(Activity.class));
        // Runs the main looper five seconds ahead, past the splash's timers, then settles.
        host.advance(5000);
        return host;
    }

    //=============== activities =====================//

    public <T extends Activity> T launch(Class<T> activityClass) {
        // The flag allows a start from the application context, which is not an activity.
        return launch(new Intent(app, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            // The old top is paused and stopped before the new one is set up, as the system does.
            top().pause().stop();
        }
        stack.add(controller);
        controller.setup();
        settle();
        return (T) controller.get();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * The activity on top, or null when every activity has finished.
     */
    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    public void back() {
        // Needs an activity on the stack; with none, current() is null.
        current().onBackPressed();
        settle();
    }

    /**
     * Runs what the app has started and waits for its background work until nothing moves, a
     * minute at most.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        // Three quiet rounds in a row are needed. Work that starts just after one quiet check is
        // still caught.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one thing moves per round, in this order: services, then activities, then
            // closing.
            boolean moved = runNextService() || startNextActivity() || closeFinished();
            if (moved || busy.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
            if (!moved) {
                // The pause happens only when nothing moved, giving background threads time to
                // finish.
                sleep(30);
            }
        }
    }

    /**
     * Lets time pass on the main looper (timers such as a splash delay), then settles.
     */
    public void advance(long millis) {
        // Moves the looper's clock forward and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final Map<Class<?>, Object> serviceLocks = new java.util.HashMap<>();

    /**
     * Synchronized because the service threads call it at the same time.
     */
    private synchronized Object serviceLock(Class<?> serviceClass) {
        if (!serviceLocks.containsKey(serviceClass)) {
            serviceLocks.put(serviceClass, new Object());
        }
        return serviceLocks.get(serviceClass);
    }

    private boolean runNextService() {
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends IntentService> c = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // The service is only created. Its onHandleIntent is then called directly on a
            // background thread.
            final IntentService service = Robolectric.buildIntentService(c, intent).create().get();
            // onHandleIntent is protected, so it is reached through reflection.
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    // An IntentService handles its intents one at a time, on one worker thread.
                    synchronized (serviceLock(service.getClass())) {
                        try {
                            handle.invoke(service, intent);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private final List<Intent> startedInOrder = new ArrayList<>();

    /**
     * Robolectric records no activities started together from a context (TaskStackBuilder's
     * startActivities goes to execStartActivitiesAsUser): this records them, in order, as
     * execStartActivities does. A test that needs it names it in @Config(shadows = ...).
     */
    @org.robolectric.annotation.Implements(android.app.Instrumentation.class)
    public static class StartedTogether extends org.robolectric.shadows.ShadowInstrumentation {
        @org.robolectric.annotation.Implementation
        protected int execStartActivitiesAsUser(android.content.Context who, android.os.IBinder contextThread, android.os.IBinder token,
                                                Activity target, Intent[] intents, android.os.Bundle options, int userId) {
            execStartActivities(who, contextThread, token, target, intents, options);
            return 0;
        }
    }

    /**
     * The next started activity, in the order the app started them: Robolectric hands back the
     * newest first, so intents started together (TaskStackBuilder.startActivities) are taken at once.
     */
    private Intent nextStartedActivity() {
        int at = startedInOrder.size();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            // Each one is inserted at the same index, which turns Robolectric's newest-first order
            // back into start order. For example, A, B, C come back as C, B, A and are stored as
            // A, B, C.
            startedInOrder.add(at, i);
        }
        return startedInOrder.isEmpty() ? null : startedInOrder.remove(0);
    }

    private boolean startNextActivity() {
        Intent intent = nextStartedActivity();
        if (intent == null) {
            return false;
        }
        // An implicit intent (no component) or another package's activity is not started. It is
        // only recorded.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // Another app's part: kept for the test to see.
            System.out.println("== Intent to another app: " + intent);
            external.add(intent);
            return true;
        }
        Activity caller = current();
        if (caller != null) {
            ShadowActivity.IntentForResult asked = shadowOf(caller).peekNextStartedActivityForResult();
            // filterEquals ignores extras. The started intent is paired with the caller's pending
            // startActivityForResult by action, data, type, class and categories.
            if (asked != null && asked.intent.filterEquals(intent)) {
                // Taken off Robolectric's queue, so it is not matched again.
                shadowOf(caller).getNextStartedActivityForResult();
                forResult.add(new Object[]{caller, asked.requestCode, intent});
            }
        }
        if (!stack.isEmpty()) {
            top().pause().stop();
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(controller);
        // setup creates, starts and resumes the activity and makes it visible.
        controller.setup();
        return true;
    }

    /**
     * Closes the finished activities, hands a result to the activity that asked for it, and
     * resumes the one below.
     */
    private boolean closeFinished() {
        boolean closed = false;
        // Walks from the top down, so removing an entry leaves the lower indices unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                // Only the top was resumed; the others were already stopped when covered.
                controller.pause().stop();
            }
            controller.destroy();
            for (Object[] asked : new ArrayList<>(forResult)) {
                Activity caller = (Activity) asked[0];
                // A result goes only to a caller still on the stack.
                if (activity.getIntent().filterEquals((Intent) asked[2]) && stack.contains(controllerOf(caller))) {
                    forResult.remove(asked);
                    shadowOf(caller).receiveResult((Intent) asked[2], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
            if (wasTop && !stack.isEmpty()) {
                // The result is handed back before the activity below resumes, as on a device.
                top().restart().resume();
            }
            closed = true;
        }
        return closed;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    //=============== what the screen shows =====================//

    /**
     * The dialog on top, or null.
     */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is looked at. When it has been dismissed, there is no
        // dialog, even if an earlier one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The texts shown now: the current activity's visible texts, then the dialog's.
     */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collectTexts(layout(current().getWindow().getDecorView()), texts);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            collectTexts(layout(dialog.getWindow().getDecorView()), texts);
        }
        return texts;
    }

    private static View layout(View root) {
        // A fixed 480x800 layout gives every view a size and position, which shown() and drawing
        // rely on.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /**
     * Visible, and not a page of a pager other than its current one.
     */
    private static boolean shown(View view) {
        if (view.getParent() instanceof ViewPager) {
            ViewPager pager = (ViewPager) view.getParent();
            // A page counts only when its left edge is within half a pager width of the current
            // page's. For example, with width 480 and current item 1, the page at 480 is shown and
            // the page at 0 is not.
            if (Math.abs(view.getLeft() - pager.getCurrentItem() * pager.getWidth()) >= pager.getWidth() / 2) {
                return false;
            }
        }
        return view.getVisibility() == View.VISIBLE;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!shown(view)) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The texts shown while the first list of the screen is scrolled to its end, a row at a time,
     * so that rows loaded on scrolling show too.
     */
    public List<String> textsThroughList() {
        List<String> texts = new ArrayList<>(texts());
        View content = current().findViewById(R.id.fragment_wrapper);
        ListView list = firstList(content != null ? content : current().getWindow().getDecorView());
        // At most 100 scrolls of half the list's height each, stopping once the last row is
        // visible.
        for (int tries = 0; list != null && tries < 100 && list.getLastVisiblePosition() < list.getCount() - 1; tries++) {
            list.scrollListBy(list.getHeight() / 2);
            settle();
            for (String text : texts()) {
                // Texts already collected are not added again, so a text shown in two rows appears
                // once.
                if (!texts.contains(text)) {
                    texts.add(text);
                }
            }
        }
        return texts;
    }

    /** The first shown list in the view's tree. */
    public static ListView firstList(View view) {
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * The visible view whose text is this text (first found), or null.
     */
    public View viewWithText(String text) {
        List<View> found = new ArrayList<>();
        find(layout(current().getWindow().getDecorView()), text, found);
        Dialog dialog = dialog();
        if (dialog != null) {
            find(layout(dialog.getWindow().getDecorView()), text, found);
        }
        // The last match is taken, so a dialog's view wins over one in the activity beneath it.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void find(View view, String text, List<View> found) {
        if (!shown(view)) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * Taps the view with this text, or the list row or clickable parent that holds it, and settles.
     */
    public void tap(String text) {
        View view = viewWithText(text);
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\" in " + texts());
        }
        tap(view);
    }

    public void tap(View view) {
        // Walks up from the view until an item row or a clickable view is found.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A row of an AdapterView gets an item click. The exception is a clickable ListView
            // row, whose own click runs instead.
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof ListView && v.isClickable())) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("Nothing to tap at " + view);
    }

    /**
     * Prints the screen (its number, name, activity, title and texts) and saves its picture as
     * target/screens/NN-name.png; returns the texts.
     */
    public List<String> screen(String name) {
        List<String> texts = texts();
        Activity activity = current();
        File dir = new File("target/screens");
        dir.mkdirs();
        // Numbered by the files already in the folder, which lasts between runs. For example, with
        // 3 files the label is "04-home".
        String label = String.format("%02d-%s", dir.list().length + 1, name);
        System.out.println("== Screen " + label + ": " + (activity == null ? "(none)" : activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"") + "\n   " + String.join("\n   ", texts));
        if (activity != null) {
            save(label, activity.getWindow().getDecorView(), dialog());
        }
        return texts;
    }

    private static void save(String label, View root, Dialog dialog) {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout(root).draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is 440 wide, at most 800 tall, and as tall as its content.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, 440, dialogView.getMeasuredHeight());
            // A 20 px margin each side centres it across, and it is centred down as well. For
            // example, a 300 px dialog starts at 250.
            canvas.translate(20, (800 - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File("target/screens", label + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
