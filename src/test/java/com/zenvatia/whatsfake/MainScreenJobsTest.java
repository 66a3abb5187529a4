/*
 * Robolectric tests that run the app as a user would: from the launcher or MainActivity, by
 * clicking views, picking popup menu rows, pressing dialog buttons and sending touch events.
 * Helpers advance the main looper by fixed times, store contacts and calls, count rows with raw
 * SQL, find the options popup's ListView among the window manager's root views, and confirm the
 * latest alert dialog after checking its message. The tests cover the splash timing and the single
 * "my status" row, the camera page, the editable app title, search on the chats and calls pages,
 * the options and create menus, the first-run tips and the rating prompt. Much of the state they
 * check outlives an activity (preferences, the Room database, singletons such as BillingManager,
 * NoAdsManager and AppRate), and singleton fields are reset through reflection where a fresh start
 * is needed.
 */
package com.zenvatia.whatsfake;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.zenvatia.whatsfake.dialogs.EditTextDialog;
import com.zenvatia.whatsfake.fragments.WhatsNewDialog;
import com.zenvatia.whatsfake.helpers.BillingManager;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.SyncCursor;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: the start (launcher splash to the tabs) and the main screen's own jobs, run as the user
 * runs them: from the launcher or MainActivity, by clicking its views.
 */
public class MainScreenJobsTest extends AppTestCase {

    /**
     * Moves the paused main looper's clock forward and runs every task posted to fall due in that
     * time, such as popups, dialogs and delayed starts.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Writes a private field through reflection; with a null target it sets a static field, as is
     * done for AppRate's singleton.
     */
    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        return main;
    }

    private static ViewPager pages(MainActivity main) {
        return main.findViewById(R.id.vpMainViewPager);
    }

    /**
     * Changing page posts work to the main looper, so 100 ms is idled before the new page's views
     * are checked.
     */
    private static void showPage(MainActivity main, int page) {
        pages(main).setCurrentItem(page);
        idleFor(100);
    }

    /**
     * Inserts straight through DatabaseManager, skipping the repository, and returns the id Room
     * gave the row so a call can refer to it.
     */
    private long storeContact(String name) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName(name);
        contact.setState(UserPresence.PresenceType.ONLINE);
        return inBackground(() -> DatabaseManager.getInstance(app).insertContact(contact));
    }

    private void storeCall(long contactId) throws Exception {
        SyncCursor call = new SyncCursor();
        call.setDate(new Date());
        call.setCallStatus(1);
        call.setContactId(contactId);
        AppRepository.StatusRepository.insertCall(app, call);
        // The call must be in the table before the screen starts and loads its lists.
        drainRepository();
    }

    /**
     * Expects a query such as COUNT(*) whose first row's first column holds the answer.
     */
    private int rows(String sql) throws Exception {
        return inBackground(() -> {
            try (Cursor c = DatabaseManager.getInstance(app).getDatabase().query(sql, null)) {
                c.moveToFirst();
                return c.getInt(0);
            }
        });
    }

    /** Starts the manifest's launcher activity as the phone does. */
    private Activity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher activity from the manifest rather than naming it, so the assertion
        // fails if another activity becomes the entry point.
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        assertEquals(SplashScreenActivity.class.getName(), launcher.name);
        launch.setClassName(launcher.packageName, launcher.name);
        return Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    }

    private static String startedClass(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // the next start, and null means nothing further was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Taps an item of the options menu (ibMore) through the popup's own list. */
    private static void chooseOption(MainActivity main, int itemId) {
        main.findViewById(R.id.ibMore).performClick();
        idleFor(100);
        ListView list = null;
        // All root views are scanned and the last shown ListView found is kept, so when several
        // windows hold one, the popup added most recently wins.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            ListView found = findList(root);
            if (found != null) list = found;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by MenuItem id rather than position, so reordering the menu does
            // not break the test; the position is passed as the row id too.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                idleFor(100);
                return;
            }
        }
        throw new AssertionError("option not offered");
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first visible ListView under the view.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void confirm(int messageRes, Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message first makes the test fail if a different dialog is the latest one,
        // instead of pressing the wrong button.
        assertEquals(activity.getString(messageRes), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    @Test
    public void launcherMakesMyStatusAsksBillingAndOpensChatsLaterRunsTakeTheShortPath() throws Exception {
        Activity splash = launch();
        // The billing stand-in answers unpaid: the splash unbinds, unlocks nothing and goes on.
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertFalse(BillingManager.getInstance().isNoAdsUnlocked(app));
        // Nothing has started at 1.5 s but MainActivity has by 3 s, so on this path the splash
        // waits between the two; the later run below takes the shorter path and starts it within
        // 1.1 s.
        idleFor(1500);
        assertNull(startedClass(splash));
        idleFor(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The first run marks the intro as done, which is what sends later runs down the short
        // path.
        assertTrue(AppPreferences.isIntroComplete(app));
        drainRepository();
        // Exactly one status row has no contact: the user's own "my status" created at first
        // start.
        assertEquals(1, rows("SELECT COUNT(*) FROM status WHERE refContactId IS NULL"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Four pages, opening on index 1, whose tab shows the chats label in upper case.
        assertEquals(4, pages(main).getAdapter().getCount());
        assertEquals(1, pages(main).getCurrentItem());
        TabLayout tabs = main.findViewById(R.id.tlIndicator);
        assertEquals(main.getString(R.string.chats).toUpperCase(), tabs.getTabAt(1).getText().toString());

        // A later run, here on a phone without the billing service: 1 s, and still one "my status".
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // With binding refused, this run takes the short path with no billing reply to wait for.
        Activity again = launch();
        idleFor(1100);
        assertEquals(MainActivity.class.getName(), startedClass(again));
        drainRepository();
        // Still one "my status" row, so a later start does not make a second one.
        assertEquals(1, rows("SELECT COUNT(*) FROM status WHERE refContactId IS NULL"));
    }

    @Test
    public void cameraPageOpensAppInfoAndAsksBillingToRemoveAds() throws Exception {
        // The controller is kept so the activity can be recreated as on rotation.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        showPage(screen.get(), 0);
        // A rotation keeps the page, and the page keeps its buttons hidden.
        MainActivity main = screen.recreate().get();
        idleFor(100);
        assertEquals(0, pages(main).getCurrentItem());
        // On the camera page both the create menu and the support button stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.fam).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fabSupport).getVisibility());

        main.findViewById(R.id.rlAppInfo).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        // Building AppInfoActivity from the captured intent checks that the screen starts without
        // error.
        Robolectric.buildActivity(AppInfoActivity.class, info).setup();

        main.findViewById(R.id.rlRemoveAds).performClick();
        confirm(R.string.proceed_remove_ads, main);
        // After the user confirms, billing is asked and the connection unbound; ads stay on
        // because the reply is unpaid.
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertFalse(BillingManager.getInstance().isNoAdsUnlocked(app));
    }

    private static void saveTitle(MainActivity main, String text) {
        main.findViewById(R.id.tvAppName).performClick();
        idleFor(100);
        // The title editor is a fragment found by its class's simple name as tag; its OK button
        // saves the text typed into etAppName.
        View dialog = ((EditTextDialog) main.getSupportFragmentManager()
                .findFragmentByTag(EditTextDialog.class.getSimpleName())).getView();
        ((EditText) dialog.findViewById(R.id.etAppName)).setText(text);
        dialog.findViewById(R.id.tvOk).performClick();
        idleFor(100);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvAppName)).getText().toString();
    }

    @Test
    public void appTitleIsEditedKeptAcrossRestartAndEmptyGivesTheDefault() throws Exception {
        MainActivity main = startMain();
        // With nothing saved the title is the R.string.Whatsfake default.
        assertEquals(main.getString(R.string.Whatsfake), title(main));
        saveTitle(main, "Chatty");
        assertEquals("Chatty", title(main));

        // A new process: the title comes back from storage.
        setField(NoAdsManager.class, NoAdsManager.getInstance(), "storedValue", null);
        // With storedValue cleared, this start has to read the title back from storage.
        MainActivity restarted = startMain();
        assertEquals("Chatty", title(restarted));

        saveTitle(restarted, "");
        // Saving an empty title brings back the default rather than showing a blank title.
        assertEquals(restarted.getString(R.string.Whatsfake), title(restarted));
    }

    @Test
    public void searchFiltersChatsAndCallsByNameBackClosesItStatusPageOffersTheVideo() throws Exception {
        storeCall(storeContact("Alice"));
        storeCall(storeContact("Bob"));
        MainActivity main = startMain();
        RecyclerView chats = main.findViewById(R.id.rvContact);
        // Both stored contacts show in the chats list before searching.
        waitFor(() -> chats.getAdapter().getItemCount() == 2);
        View search = main.findViewById(R.id.rlSearchContainer);
        EditText query = main.findViewById(R.id.etStarch);

        main.findViewById(R.id.ibSearch).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        // "aLI" matches Alice but not Bob, so the filter ignores case.
        query.setText("aLI");
        idleFor(100);
        assertEquals(1, chats.getAdapter().getItemCount());
        // Back closes an open search and restores the full list instead of finishing the activity.
        main.onBackPressed();
        idleFor(100);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(2, chats.getAdapter().getItemCount());
        assertFalse(main.isFinishing());

        // Page 3 is the calls page; the same query field filters the call log, where "BO" leaves
        // only Bob.
        showPage(main, 3);
        RecyclerView calls = main.findViewById(R.id.rvCallLog);
        waitFor(() -> calls.getAdapter().getItemCount() == 2);
        main.findViewById(R.id.ibSearch).performClick();
        query.setText("BO");
        idleFor(100);
        assertEquals(1, calls.getAdapter().getItemCount());
        // The search bar's own back button closes it the same way back does.
        main.findViewById(R.id.ibSearchBack).performClick();
        idleFor(100);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(2, calls.getAdapter().getItemCount());

        // On page 2, the status page, the search button opens no search; it offers the
        // watch-a-video dialog instead.
        showPage(main, 2);
        main.findViewById(R.id.ibSearch).performClick();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(main.getString(R.string.watch_a_video),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void optionsMenuTakesAndSharesScreenshots() throws Exception {
        // Storage permission is granted up front so the screenshot is saved without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        chooseOption(main, R.id.optTakeSnapshot);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast reads the saved label, ": " and the file path; the path is cut out and the
        // file must be non-empty.
        String prefix = main.getString(R.string.screenshot_saved) + ": ";
        assertTrue(toast, toast.startsWith(prefix));
        assertTrue(new File(toast.substring(prefix.length())).length() > 0);

        chooseOption(main, R.id.optShareScreen);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share option saves a screenshot too and hands its path to ShareActivity in the
        // SHARE_IMAGE_PATH extra.
        assertTrue(new File(share.getStringExtra("SHARE_IMAGE_PATH")).length() > 0);
        Robolectric.buildActivity(ShareActivity.class, share).setup();
    }

    @Test
    public void optionsMenuClearsCallLogRatesAndSharesTheAppAndPlaysAVideo() throws Exception {
        storeCall(storeContact("Alice"));
        MainActivity main = startMain();
        showPage(main, 3);
        // The clear option is used from the calls page, and only after the are_you_sure dialog is
        // confirmed; the delete is drained before the call table is counted.
        chooseOption(main, R.id.optClearCallLog);
        confirm(R.string.are_you_sure, main);
        drainRepository();
        assertEquals(0, rows("SELECT COUNT(*) FROM `call`"));

        chooseOption(main, R.id.optRateThisApp);
        // Rating opens the store's market URI for this package.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        chooseOption(main, R.id.optShare);
        // Sharing wraps a send intent in a chooser; the inner intent's text carries the package
        // name.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(app.getPackageName()));

        chooseOption(main, R.id.optWatchVideo);
        confirm(R.string.watch_a_video, main);
        // Confirming the video dialog ends with "onRewarded" logged under the WhatsFake tag.
        assertTrue(ShadowLog.getLogsForTag("WhatsFake").stream().anyMatch(log -> log.msg.equals("onRewarded")));
    }

    @Test
    public void createMenuOpensContactAndGroupEditorsStatusEditorAndTheCallPicker() throws Exception {
        storeContact("Alice");
        MainActivity main = startMain();
        ViewGroup fam = main.findViewById(R.id.fam);
        // The last child of the create menu is its toggle; the menu has to be opened again before
        // each create button is clicked.
        View famButton = fam.getChildAt(fam.getChildCount() - 1);
        famButton.performClick();
        main.findViewById(R.id.fabCreateAccount).performClick();
        assertEquals(AddContactActivity.class.getName(), startedClass(main));
        famButton.performClick();
        main.findViewById(R.id.fabCreateGroup).performClick();
        assertEquals(AddGroupActivity.class.getName(), startedClass(main));

        showPage(main, 2);
        // The support button starts the status editor on page 2 and the contact picker on page 3.
        main.findViewById(R.id.fabSupport).performClick();
        assertEquals(EditStatusActivity.class.getName(), startedClass(main));

        showPage(main, 3);
        main.findViewById(R.id.fabSupport).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), picker.getComponent().getClassName());
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, picker).setup().get();
        RecyclerView contacts = list.findViewById(R.id.rvContact);
        // The picker lists the one stored contact; tapping its row starts CallActivity with that
        // contact in the CONTACT extra.
        waitFor(() -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).findViewById(R.id.rlContactRoot).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Alice", ((UserPresence) call.getParcelableExtra("CONTACT")).getName());
    }

    @Test
    public void firstStartShowsWhatsNewThenTipsWhoseTargetOpensTheTitleEditor() throws Exception {
        MainActivity main = startMain();
        WhatsNewDialog whatsNew = (WhatsNewDialog) main.getSupportFragmentManager()
                .findFragmentByTag(WhatsNewDialog.class.getSimpleName());
        ((android.support.v7.app.AlertDialog) whatsNew.getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // The positive button of the first-run what's-new dialog sets the "AppName" flag.
        assertTrue(AppPreferences.getFlag(app, "AppName"));

        // Tap the tip's target, over the title.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The tip is added to the decor view last, so it is the decor's final child.
        View tip = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(tip instanceof TapTargetView);
        int[] at = new int[2];
        main.findViewById(R.id.tvAppName).getLocationInWindow(at);
        View title = main.findViewById(R.id.tvAppName);
        // The title's centre in window coordinates; a down and an up there 50 ms apart make a tap
        // on the tip's target.
        float x = at[0] + title.getWidth() / 2f, y = at[1] + title.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(100);
        EditTextDialog editor = (EditTextDialog) main.getSupportFragmentManager()
                .findFragmentByTag(EditTextDialog.class.getSimpleName());
        assertNotNull(editor);

        // Cancelling the editor leads on to the create-contact tip on the chats page.
        editor.getView().findViewById(R.id.tvCancel).performClick();
        // After the editor is cancelled, 500 ms is idled so the next tip can show and store its
        // flag under MainActivity's simple name.
        idleFor(500);
        assertTrue(AppPreferences.getFlag(app, MainActivity.class.getSimpleName()));

        // The next start shows neither again.
        MainActivity next = startMain();
        // With both flags stored, a new start shows neither the what's-new dialog nor a tip.
        assertNull(next.getSupportFragmentManager().findFragmentByTag(WhatsNewDialog.class.getSimpleName()));
        ViewGroup nextDecor = (ViewGroup) next.getWindow().getDecorView();
        assertFalse(nextDecor.getChildAt(nextDecor.getChildCount() - 1) instanceof TapTargetView);
    }

    @Test
    public void ratingPromptComesAfterTenLaunchesAndFiveDaysAndOpensTheStore() throws Exception {
        // Clearing AppRate's singleton makes this start read the rate preferences written below.
        setField(hotchemi.android.rate.AppRate.class, null, "singleton", null);
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L)
                .putInt("android_rate_launch_times", 9).commit();
        MainActivity main = startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // The store page is started through the application, so the intent is read from the
        // application's record of started activities.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("details?id=" + app.getPackageName()));
    }
}
