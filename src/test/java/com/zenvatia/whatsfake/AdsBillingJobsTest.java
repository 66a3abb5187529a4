/*
 * Robolectric tests of ad display and the remove-ads purchase, using helpers imported from
 * SettingsShareInfoJobsTest. They check that the listed ad screens show the banner and that
 * repeated resumes of one screen bring the interstitial and the rewarded video at fixed counts.
 * They also check that the support-video buttons play the rewarded video and that only an owned
 * ad_free_upgrade item hides the ads, with the unlock surviving a restart. Ad events are observed
 * through AdManager's log messages under the WhatsFake tag, and billing through unbound service
 * connections and the owned flag set on IInAppBillingService.Stub.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.zenvatia.whatsfake.helpers.AdManager;
import com.zenvatia.whatsfake.helpers.PreferenceStore;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvatia.whatsfake.SettingsShareInfoJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ads and the remove-ads purchase on the ad and billing stand-ins, the unpaid path first. */
public class AdsBillingJobsTest extends AppTestCase {

    /**
     * The owned flag is set through a static call and would outlive a test, so it is reset after
     * each one to keep later tests starting unpaid.
     */
    @After
    public void unpaidAgain() {
        IInAppBillingService.Stub.setItemOwnedForTests(false);
    }

    /** How often AdManager logged the message ("onRewarded": a video played to its reward). */
    private static int logged(String message) {
        int count = 0;
        // Only exact matches are counted, so a log line that merely contains the text does not
        // count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WhatsFake")) {
            if (message.equals(item.msg)) count++;
        }
        return count;
    }

    private static void confirm(int messageOrTitle) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence expected = dialog.getContext().getString(messageOrTitle);
        // The expected string may be either the dialog's message or its title, because confirm
        // serves both kinds of dialog. The positive button is then pressed and idle run, so its
        // effects land before the next assertion.
        assertTrue(expected.equals(shadowOf(dialog).getMessage()) || expected.equals(shadowOf(dialog).getTitle()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void everyAdScreenShowsTheBannerAndMainOnlyOnPageZero() throws Exception {
        UserPresence contact = storeContact(app);
        List<Activity> screens = new ArrayList<>();
        for (Class<? extends BaseAdActivity> screen : Arrays.asList(SettingsActivity.class, AppInfoActivity.class,
                WebViewActivity.class, AddContactActivity.class, AddGroupActivity.class, EditStatusActivity.class,
                ContactListActivity.class)) {
            // setup() takes each screen through create, start and resume, so the banner is checked
            // as it appears on a shown screen.
            screens.add(Robolectric.buildActivity(screen).setup().get());
        }
        screens.add(openChat(contact));
        screens.add(Robolectric.buildActivity(EditConversationActivity.class, new Intent(app, EditConversationActivity.class)
                .putExtra("CONVERSATION", textMessage(contact.getId()))).setup().get());
        for (Activity screen : screens) {
            assertTrue(screen.getClass().getSimpleName(), screen.findViewById(R.id.adView).isShown());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.adView);
        // The banner on main starts hidden and must appear once the pager is set to page zero.
        assertEquals(View.GONE, banner.getVisibility());
        ((ViewPager) main.findViewById(R.id.vpMainViewPager)).setCurrentItem(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void resumesCountedByAdManagerShowTheInterstitialOnTheTenthAndTheVideoOnTheEighteenth() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        List<Integer> interstitials = new ArrayList<>();
        List<Integer> videos = new ArrayList<>();
        for (int resume = 1; resume <= 18; resume++) {
            // The first pass counts setup's own resume, so the loop covers 18 resumes in all. An
            // entry is recorded whenever a log count grows: if the first InterstitialAd onAdClosed
            // appears at resume 10, then 10 is recorded.
            if (resume > 1) screen.pause().resume();
            idle();
            if (logged("InterstitialAd onAdClosed") > interstitials.size()) interstitials.add(resume);
            if (logged("onRewarded") > videos.size()) videos.add(resume);
        }
        assertEquals(Arrays.asList(10), interstitials);
        assertEquals(Arrays.asList(18), videos);
    }

    @Test
    public void supportVideoFromMainAndFromChatPlaysTheRewardedVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The compose button on main and the video button in a chat each open the watch-a-video
        // dialog. Confirming it must add one onRewarded log each time, so the count goes from 1 to
        // 2.
        main.findViewById(R.id.ibCompose).performClick();
        confirm(R.string.watch_a_video);
        assertEquals(1, logged("onRewarded"));

        ConversationActivity chat = openChat(storeContact(app));
        idle();
        chat.findViewById(R.id.ibVideo).performClick();
        confirm(R.string.watch_a_video);
        assertEquals(2, logged("onRewarded"));
    }

    @Test
    public void removeAdsFromPageZeroStaysUnpaidUntilTheStandInAnswersOwned() throws Exception {
        MainActivity main = mainOnPageZero();
        View banner = main.findViewById(R.id.adView);
        main.findViewById(R.id.rlRemoveAds).performClick();
        confirm(R.string.remove_ads);
        // In the first round the item is not owned, so once the billing connection is unbound the
        // banner and both unlock flags must be unchanged.
        waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(PreferenceStore.getInstance(app).isNoAdsUnlocked());
        assertFalse(AdManager.getInstance().isNoAdsUnlocked());

        IInAppBillingService.Stub.setItemOwnedForTests(true);
        main.findViewById(R.id.rlRemoveAds).performClick();
        confirm(R.string.remove_ads);
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertTrue(PreferenceStore.getInstance(app).isNoAdsUnlocked());
        // After the singletons are cleared, the new main must still hide both the banner and the
        // remove-ads entry, which shows the unlock was stored.
        clearSingletons(); // as a restart does
        MainActivity again = mainOnPageZero();
        assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.rlRemoveAds).getVisibility());
    }

    @Test
    public void purchaseResultUnlocksOnlyForTheUpgradeProduct() throws Exception {
        MainActivity main = mainOnPageZero();
        View banner = main.findViewById(R.id.adView);
        // Request 1001 with another productId must change nothing. Only ad_free_upgrade hides the
        // banner, shows the ads-removed dialog and drops the watch-video option from the more
        // menu, where menuPosition returns -1.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other_item\"}"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(PreferenceStore.getInstance(app).isNoAdsUnlocked());

        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ad_free_upgrade\"}"));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        confirm(R.string.ads_are_removed);
        main.findViewById(R.id.ibMore).performClick();
        assertEquals(-1, menuPosition(main, R.id.optWatchVideo));
        assertTrue(PreferenceStore.getInstance(app).isNoAdsUnlocked());
    }

    @Test
    public void splashWithoutPurchaseRecordAsksBillingAndStillOpensMain() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash opens main after the billing connection has been unbound and three seconds of
        // main-looper time have passed, and it stores no purchase entry when the item is not
        // owned.
        waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceStore.getInstance(app).hasNoAdsEntry());

        // A phone without the billing service gives no callback: the splash must not wait for one.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // With the billing action unbindable no callback ever comes, yet three seconds must still
        // be enough to reach main.
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
