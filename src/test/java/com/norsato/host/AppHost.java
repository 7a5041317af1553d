/*
 * Drives the app through a Robolectric test the way a device and its user would, and each public
 * step returns the host so steps chain. Most steps end in settle. Each settle round idles the main
 * looper, sends the GPS location to any listener, hands newly started service intents to workers,
 * and pushes or pops activities. Settle returns only after three rounds in a row find no pending
 * work. Futures and failures are filled from worker and AsyncTask threads, so each list is locked
 * on itself, and failures are rethrown on the test thread. Reading and tapping act on the top
 * window: a showing latest dialog, else the activity at the head of the stack.
 */
package com.norsato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsato.core.bluetooth.BluetoothLeService;
import com.norsato.core.net.NetworkService;
import com.norsato.core.position.PositionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does the host's part for the app under Robolectric: grants the manifest's permissions, runs the
 * services the app starts (one instance per class, each intent on the service's own worker thread
 * as IntentService does), connects bound services to their real binders, starts and finishes
 * activities, idles the main looper while the clock follows real time, and plays the GPS.
 */
public class AppHost {
    /**
     * The constructor registers binders for these classes, so a bindService for one of them
     * connects to the same instance that service() returns.
     */
    private static final List<Class<? extends Service>> BOUND = java.util.Arrays.asList(NetworkService.class, PositionService.class, BluetoothLeService.class);

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per service class, created on first use, so started intents and
     * bound connections for a class reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Holds one single-thread executor per service class, so intents for one service run one after
     * another in dispatch order, while different services run in parallel.
     */
    private final Map<Class<?>, ExecutorService> workers = new HashMap<>();
    /**
     * Futures of work still running on other threads; locked on itself because worker and
     * AsyncTask threads add to it while settle prunes it.
     */
    private final List<Future<?>> running = new ArrayList<>();
    /**
     * Errors from onHandleIntent calls, added on worker threads and rethrown on the test thread.
     */
    private final List<Throwable> failures = new ArrayList<>();
    private final ExecutorService asyncTasks = Executors.newCachedThreadPool();
    /**
     * Back stack of activity controllers; the head is the foreground activity.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Intents the app tried to start that no activity of its own package answers, kept in order.
     */
    private final List<Intent> external = new ArrayList<>();
    /**
     * The location replayed to listeners on every settle round; null keeps the GPS silent.
     */
    private Location gps;

    public AppHost() {
        try {
            // Grants every permission the manifest requests, so the app's permission checks pass
            // without prompts.
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTasks run on a cached pool, and each submission is tracked so that settle waits for
        // it to finish.
        ShadowPausedAsyncTask.overrideExecutor(command -> track(asyncTasks.submit(command)));
        for (Class<? extends Service> cls : BOUND) {
            Intent intent = new Intent(app, cls);
            // The service is built and created here, and onBind runs once per class, not once per
            // bindService call.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service(cls).onBind(intent));
        }
    }

    /** Points the app at a backend on this machine, as the Settings screen stores it. */
    public AppHost useBackend(int port) {
        // commit writes synchronously, so the values are in place before the next step reads them;
        // the port is stored as a string.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_address", "127.0.0.1")
                .putBoolean("pref_use_ssl", false)
                .putString("pref_http_port", String.valueOf(port))
                .commit();
        return this;
    }

    /** Starts the app from its launcher activity. */
    public AppHost launch() {
        // The launcher intent names its component, so startActivity builds that activity without
        // resolving it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launcher);
        // Settling here lets the launcher activity's own startup work finish before the test's
        // next step.
        return settle();
    }

    /** The fix the GPS gives when the app asks for one; null gives none. */
    public AppHost gps(Double latitude, Double longitude) {
        // Only latitude is checked for null, so longitude must be given whenever latitude is.
        if (latitude == null) {
            gps = null;
        } else {
            gps = new Location(LocationManager.GPS_PROVIDER);
            gps.setLatitude(latitude);
            gps.setLongitude(longitude);
            // Every location sent has an accuracy of 10 metres.
            gps.setAccuracy(10);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // The first call for a class builds the service and runs onCreate once; later calls return
        // that instance. The cast holds because each class is mapped only to an instance built
        // from it.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    public Activity activity() {
        // Null before launch and after the last activity has finished.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public List<Intent> external() {
        // Returns the live list, so intents recorded later also appear through a reference taken
        // earlier.
        return external;
    }

    // -------------------------------------------------------------------------------------------
    // Time and work

    /**
     * Runs what the app has started until nothing is left to do. While work is pending the
     * device's clock runs a second ahead on each round, so waits measured by it pass quickly.
     */
    public AppHost settle() {
        // Allows two minutes of wall time; after that, settle reports the futures still running.
        long deadline = System.nanoTime() + 120_000_000_000L;
        // Counts consecutive rounds that found nothing to do.
        int quiet = 0;
        while (quiet < 3) {
            if (System.nanoTime() > deadline)
                throw new IllegalStateException("The app did not settle: " + running);
            // A round that follows busy work advances the clock a full second so posted delays
            // pass fast; quiet rounds advance 20 ms. Example: busy, busy, quiet, quiet, quiet
            // moves it 1000+1000+1000+20+20 = 3040 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(quiet == 0 ? 1000 : 20));
            playGps();
            // The non-short-circuit | runs both steps every round, even when services already
            // found work.
            boolean busy = dispatchServices() | followActivities();
            synchronized (running) {
                // Finished futures are dropped first, so only unfinished ones keep the round busy.
                running.removeIf(Future::isDone);
                busy |= !running.isEmpty();
            }
            synchronized (failures) {
                // Failures surface one per round, oldest first; any others stay queued for later
                // rounds.
                if (!failures.isEmpty())
                    throw new IllegalStateException("A service failed", failures.remove(0));
            }
            // Any busy round resets the count, so settling needs three quiet rounds after the last
            // piece of work.
            quiet = busy ? 0 : quiet + 1;
            // Short sleeps while busy give worker threads time to run; longer ones while quiet
            // leave room for late work to arrive.
            sleep(busy ? 5 : 20);
        }
        return this;
    }

    /** Lets time pass on the device's clock, then settles. */
    public AppHost advance(Duration duration) {
        // Runs everything posted within the duration in one step, before the usual settle rounds.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return settle();
    }

    /** Lets real time pass while the main looper keeps running, as timers in the app need. */
    public AppHost pause(long millis) {
        // Unlike settle, this loop ends on wall time alone; it neither sends GPS locations nor
        // checks failures.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // About 20 ms of device time per 20 ms of real sleep keeps the two clocks close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            dispatchServices();
            followActivities();
            sleep(20);
        }
        return this;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called from AsyncTask threads as well as the test thread, hence the lock.
     */
    private Future<?> track(Future<?> future) {
        synchronized (running) {
            running.add(future);
        }
        return future;
    }

    private void playGps() {
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        // A location goes out only while a listener is registered, and again on every round.
        if (gps != null && !shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
            // Each copy is stamped with the current wall and elapsed-realtime clocks, so a check
            // on the location's age sees it as new.
            Location fix = new Location(gps);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
        }
    }

    private boolean dispatchServices() {
        boolean dispatched = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the intent of each bindService here too; a bind starts nothing.
            if (intent.getAction() == null)
                continue;
            // The action check above skips every intent without an action, a startService that
            // sets none included; only intents that carry an action mark the round busy.
            dispatched = true;
            final Intent started = intent;
            final Service service;
            try {
                // The class comes from the intent's component, and the instance from service().
                service = service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Services with onHandleIntent anywhere up their hierarchy get it on a worker thread;
            // others get onStartCommand on the test thread, with flags 0 and start id 1.
            final Method handler = findHandler(service.getClass());
            if (handler == null) {
                service.onStartCommand(started, 0, 1);
                continue;
            }
            ExecutorService worker = workers.computeIfAbsent(service.getClass(), c -> Executors.newSingleThreadExecutor());
            track(worker.submit(() -> {
                try {
                    // invoke wraps what the handler throws in InvocationTargetException; recording
                    // the cause reports the service's own exception.
                    handler.invoke(service, started);
                } catch (Throwable e) {
                    synchronized (failures) {
                        failures.add(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }));
        }
        return dispatched;
    }

    private static Method findHandler(Class<?> cls) {
        // Walks up from the concrete class, so an inherited handler is found too; the nearest
        // declaration wins.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("onHandleIntent", Intent.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        // Null means no class in the chain declares onHandleIntent.
        return null;
    }

    // -------------------------------------------------------------------------------------------
    // Activities

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // Intents that no activity answers, or that another package's activity answers, are
            // recorded instead of launched.
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                external.add(intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // The foreground activity is paused and stopped before the new one is set up, as when one
        // activity covers another.
        if (!stack.isEmpty())
            stack.peek().pause().stop();
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // As ActivityThread does, the activity becomes its base context's outer context.
            Method setOuterContext = controller.get().getBaseContext().getClass().getDeclaredMethod("setOuterContext", android.content.Context.class);
            setOuterContext.setAccessible(true);
            setOuterContext.invoke(controller.get().getBaseContext(), controller.get());
            // setup drives the activity through create, start, postCreate, resume and visible
            // before it becomes the head.
            stack.push(controller.setup());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        // Activities are pushed in the order they were started, so the last one started ends on
        // top.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
            changed = true;
        }
        // Each finishing head is destroyed and the one below is brought back through restart,
        // resume and visible; the loop goes on while the new head is finishing too.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty())
                stack.peek().restart().resume().visible();
            changed = true;
        }
        return changed;
    }

    // -------------------------------------------------------------------------------------------
    // What the user sees and does

    private View top() {
        // Only the latest dialog is considered, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return activity().getWindow().getDecorView();
    }

    /** What the screen shows, as text. */
    public String screen() {
        // Builds a text dump: a header line with the activity's class name and title, the
        // activity's views, then the showing dialog, the latest toast and each recorded external
        // intent.
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
        describe(activity.getWindow().getDecorView(), out, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), out, "");
        }
        // Checks only that a latest toast exists, not whether it is still showing.
        if (ShadowToast.getLatestToast() != null)
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        for (Intent intent : external)
            out.append("-- opened: ").append(intent).append('\n');
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        // A view that is not visible is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Lists are described from their adapter, with a fresh row view from getView for each
        // position, so rows that are not laid out appear too.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(adapter.getView(i, null, list), row, "");
                // A row's lines join into one line. Example: a row showing Home above 12 km
                // becomes "- Home | 12 km".
                out.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        // Only views with a positive id that resolves show a name; others show an empty one.
        String id = view.getId() > 0 ? resourceName(view.getId()) : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // Fields read as [id: "text" (hint) ! error], with the hint and the error only when
            // set.
            out.append(indent).append("[").append(id).append(": \"").append(edit.getText()).append("\"")
                    .append(edit.getHint() == null ? "" : " (" + edit.getHint() + ")")
                    .append(edit.getError() == null ? "" : " ! " + edit.getError()).append("]\n");
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            out.append(indent).append(button.isChecked() ? "(x) " : "( ) ").append(button.getText()).append('\n');
        } else if (view instanceof android.widget.Button) {
            // CompoundButton extends Button, so its branch must come first; plain buttons show in
            // brackets even with empty text.
            out.append(indent).append("[").append(((TextView) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Text views with empty text print nothing.
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            // Determinate bars read as (id progress); indeterminate ones print nothing.
            out.append(indent).append("(").append(id).append(" ").append(((ProgressBar) view).getProgress()).append(")\n");
        } else if (view instanceof android.widget.NumberPicker) {
            out.append(indent).append("<").append(id).append(" ").append(((android.widget.NumberPicker) view).getValue()).append(">\n");
            // Returning here keeps the picker's inner views out of the text.
            return;
        }
        // Children get the same indent, so nesting does not show in the text.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), out, indent);
        }
    }

    private String resourceName(int id) {
        try {
            // An id with no resource entry throws and reads as empty.
            return app.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return "";
        }
    }

    /** The view with this id name on the top window. */
    public <T extends View> T view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // The app's ids are tried first, then the platform's; getIdentifier returns 0 for an
        // unknown name.
        return top().findViewById(id != 0 ? id : app.getResources().getIdentifier(idName, "id", "android"));
    }

    /** Taps the view, or list row, that shows this text. */
    public AppHost tap(String text) {
        if (!tapIn(top(), text))
            throw new IllegalArgumentException("Nothing shows \"" + text + "\" on\n" + screen());
        return settle();
    }

    private boolean tapIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = ((ListAdapter) list.getAdapter()).getView(i, null, list);
                StringBuilder shown = new StringBuilder();
                describe(row, shown, "");
                // Rows match on a substring of their described text, unlike the exact match for
                // single views; the first matching row wins.
                if (shown.toString().contains(text)) {
                    // If no view inside the row shows the text, or the row has no click listener,
                    // the list also gets an item click, so a tap inside the row can be followed by
                    // one.
                    if (!tapIn(row, text) || !row.hasOnClickListeners())
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            View target = view;
            // Climbs to the nearest clickable ancestor; if none is clickable, the outermost view
            // reached is clicked.
            while (!target.isClickable() && target.getParent() instanceof View)
                target = (View) target.getParent();
            target.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (tapIn(group.getChildAt(i), text))
                    return true;
        }
        return false;
    }

    /** Taps the view that shows this text, then leaves the app before it works on the tap. */
    public AppHost tapAndLeave(String text) {
        if (!tapIn(top(), text))
            throw new IllegalArgumentException("Nothing shows \"" + text + "\" on\n" + screen());
        // Goes to the background without settling, so whatever the tap posted is still pending.
        stack.peek().pause().stop();
        return this;
    }

    /** Comes back to the screen left. */
    public AppHost comeBack() {
        // Does not settle, so work the return starts stays pending until a later settle.
        stack.peek().restart().resume().visible();
        return this;
    }

    /** Types into the field with this id name. */
    public AppHost type(String idName, String text) {
        TextView field = view(idName);
        // setText triggers the field's text watchers as typing would, but sends no key events.
        field.setText(text);
        return settle();
    }

    /** Presses a view, or list row, that shows this text or has this id name, holds it, then lets go. */
    public AppHost hold(String text, long millis) {
        return hold(text, millis, MotionEvent.ACTION_UP);
    }

    /** As hold, but the gesture ends with this action, such as a cancel. */
    public AppHost hold(String text, long millis, int endAction) {
        // The text is matched first; failing that, it is looked up as an id name.
        View target = find(top(), text);
        if (target == null)
            target = view(text);
        if (target == null)
            throw new IllegalArgumentException("Nothing shows \"" + text + "\" on\n" + screen());
        long down = SystemClock.uptimeMillis();
        // Both events share the down time; the touch lands at (1,1) in the view's coordinates with
        // no meta state.
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // pause keeps the main looper running, so timers started by the touch in the app fire
        // during the hold.
        pause(millis);
        // The end time is read after the hold, so the gesture spans about millis of uptime.
        target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), endAction, 1, 1, 0));
        return settle();
    }

    private View find(View view, String text) {
        // Unlike tapIn, visibility is not checked here.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = ((ListAdapter) list.getAdapter()).getView(i, null, list);
                // In a list the whole row is returned, so the touch goes to the row rather than to
                // its text.
                if (find(row, text) != null)
                    return row;
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public AppHost back() {
        // A default onBackPressed finishes the activity, and settle then pops it.
        activity().onBackPressed();
        return settle();
    }

    /** Sends a broadcast to the app, as the system would. */
    public AppHost broadcast(Intent intent) {
        // Receivers registered in the app run when settle idles the main looper.
        app.sendBroadcast(intent);
        return settle();
    }
}
