package com.zenvatia.whatsfake;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.helpers.AdManager;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.helpers.BillingManager;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.helpers.PreferenceStore;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.observer.ProfileNameObservable;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.observer.StatusObservable;
import com.zenvatia.whatsfake.room.dao2.AppDatabase;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.util.MediaCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: the app's singletons outlive one test's application, so each
 * test starts with them cleared; waitFor lets the app's background work (the repository's
 * executor, Room's LiveData, AsyncTasks) finish and reach the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Set anew before each test, because every test gets its own application.
     */
    protected Application app;

    @Before
    public void clearSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each class keeps its singleton in a static field named "instance"; the null target sets
        // the static field. The next getInstance then builds against this test's application.
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, PreferenceStore.class, BillingManager.class,
                TutorialOverlay.class, AdManager.class, Analytics.class, MediaCache.class}) {
            set(type, null, "instance", null);
        }
        set(NoAdsManager.class, NoAdsManager.getInstance(), "toggleSettings", null);
        set(NoAdsManager.class, NoAdsManager.getInstance(), "storedValue", null);
        // Observers added by the previous test's activities would otherwise still be notified.
        StatusObservable.getInstance().deleteObservers();
        RefreshObservable.getInstance().deleteObservers();
        ProfileNameObservable.getInstance().deleteObservers();
    }

    @After
    public void closeDatabase() throws Exception {
        // Drained first so that no repository task writes after the database is closed.
        drainRepository();
        // Opening first waits out a LiveData query that is still opening the database: closing
        // during that open deadlocks Room (the close lock against the open helper's monitor).
        AppDatabase database = DatabaseManager.getInstance(app).getDatabase();
        database.getOpenHelper().getWritableDatabase();
        database.close();
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Waits until every task handed to the repository's executor so far has run. */
    protected static void drainRepository() throws Exception {
        // With the field null there is nothing to wait for. The empty task finishes after earlier
        // ones only if the executor runs tasks in submission order, as a single thread does; it
        // fails with a TimeoutException after 10 s.
        if (AppRepository.executor != null) {
            AppRepository.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    /** Runs the call off the main thread, where Room allows queries, and returns its result. */
    protected static <T> T inBackground(Callable<T> call) throws Exception {
        // The caller blocks up to 10 s; an exception thrown by the call comes back wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    /**
     * Robolectric records started services without running them: runs each IntentService the app
     * started, off the main thread as Android does.
     */
    protected void runStartedServices() throws Exception {
        Intent intent;
        // Services started while one is handled are queued too, and the loop runs them until none
        // remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Intent started = intent;
            // Only create() runs, not onStartCommand, so the intent is handed to onHandleIntent
            // directly.
            IntentService service = Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(IntentService.class), started).create().get();
            // onHandleIntent is protected, hence the reflective call.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            inBackground(() -> handle.invoke(service, started));
        }
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws Exception {
        // A wall-clock deadline, because the main looper's clock does not move here.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The order matters: repository tasks finish first, then idling delivers what they
            // posted to the main thread, then the condition is read.
            drainRepository();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives Room's own threads time to work between rounds.
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** The first view of the type in the tree under view, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, and the view itself is checked before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
