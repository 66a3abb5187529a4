/*
 * Exercises the settings, sharing and app-info screens under Robolectric by clicking their views
 * and menu items and checking the intents, dialogs, files and database state that follow. Static
 * helpers read the last popup menu and tap an item by id, store a contact and a text message, and
 * open a chat or the main screen; clickMenuItem needs the popup opened by a tap on ibMore just
 * before. A picked image is simulated by writing a PNG to the path MediaCache gives and answering
 * RESULT_OK, and share targets by registering fake activities with intent filters in the shadow
 * package manager. Started intents are only recorded, so each following screen is built by hand
 * from them.
 */
package com.zenvatia.whatsfake;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatia.whatsfake.fragments.ChangeLogDialog;
import com.zenvatia.whatsfake.fragments.StatusFragment;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Date;

import javax.imageio.ImageIO;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsShareInfoJobsTest extends AppTestCase {

    /**
     * Takes the application's most recent popup window, whose content must be the options ListView
     * or the cast fails.
     */
    private static ListView menu(Activity activity) {
        return (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The item's row in the options popup shown last; -1 when not shown. */
    static int menuPosition(Activity activity, int itemId) {
        ListView list = menu(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) return i;
        }
        return -1;
    }

    /** Taps the item, as a user picks a menu entry. */
    static void clickMenuItem(Activity activity, int itemId) {
        // The position comes from menuPosition, so an item missing from the menu yields -1; idle
        // then runs the click's follow-up work on the main looper.
        menu(activity).performItemClick(null, menuPosition(activity, itemId), 0);
        idle();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    static void idle() {
        // Runs the main looper's due tasks without moving its clock; delayed work needs idleFor
        // instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UserPresence storeContact(Application app) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName("Bob");
        // The insert runs through inBackground and its returned row id becomes the contact id.
        contact.setContactId(inBackground(() -> DatabaseManager.getInstance(app).insertContact(contact)));
        return contact;
    }

    static Message2 textMessage(long contactId) {
        Message2 message = new Message2();
        message.setRefContactId(contactId);
        message.setGroupMemberId(-1);
        message.setData("Hi");
        message.setKind(Message2.MessageKind.TEXT);
        message.setSender(Message2.MessageDirection.OUTGOING);
        message.setStatus(Message2.MessageStatus.SEEN);
        // Stamped with the current time, so the bubble's time label differs per run, which is why
        // the settings test matches a pattern rather than a fixed string.
        message.setTimestamp(new Date());
        return message;
    }

    /**
     * Unlike the openChat of MediaJobsTest, it runs no started services and needs no test
     * instance.
     */
    static ConversationActivity openChat(UserPresence contact) {
        return Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("CONTACT", contact)).setup().get();
    }

    static MainActivity mainOnPageZero() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vpMainViewPager)).setCurrentItem(0);
        idle();
        return main;
    }

    private static int shownWidth(ImageView view) {
        // Width in pixels of the shown bitmap; writeImage makes 40-pixel-wide images, so 40 proves
        // the written file is the one shown.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private ComponentName install(String packageName, IntentFilter filter) {
        // Each fake app gets one activity, named package + ".Main".
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        // Implicit intents passed to startActivity resolve only against filters with
        // CATEGORY_DEFAULT, so it is added to every filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        return activity;
    }

    private static File writeImage(String path) throws Exception {
        File file = new File(path);
        // Written with the JVM's ImageIO since the tests run on the host; an unfilled TYPE_INT_RGB
        // image is 40 by 30 black pixels.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static void confirm() {
        // Reaches only framework AlertDialogs; the support-library dialog in the share test is
        // fetched through ShadowDialog instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsTogglesAreKeptAcrossRestartsAndChatsFollowThem() throws Exception {
        UserPresence contact = storeContact(app);
        inBackground(() -> { DatabaseManager.getInstance(app).saveConversation(textMessage(contact.getId())); return null; });
        ConversationActivity chat = openChat(contact);
        RecyclerView bubbles = chat.findViewById(R.id.rvConversation);
        // Waits for the stored message's bubble; with defaults its time is in 24-hour form such as
        // "14:05".
        waitFor(() -> bubbles.findViewById(R.id.tvTime) != null);
        TextView time = bubbles.findViewById(R.id.tvTime);
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d"));

        chat.findViewById(R.id.ibMore).performClick();
        clickMenuItem(chat, R.id.optSettings);
        ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        // The settings screen must be started for a result with exactly this request code.
        assertEquals(6007, opened.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        // Both options start checked.
        assertTrue(checked(settings, R.id.swReceiveButton) && checked(settings, R.id.cbTwentyFourHourTime));

        // Tapping each row turns its option off, and the chat behind follows at once: its time
        // switches to 12-hour form such as "02:05 PM", and its incoming send button stays hidden
        // after text is typed.
        settings.findViewById(R.id.rlShowBothButton).performClick();
        settings.findViewById(R.id.rlTimeFormat).performClick();
        assertEquals(GONE, settings.findViewById(R.id.ibSendIncoming).getVisibility());
        waitFor(() -> ((TextView) bubbles.findViewById(R.id.tvTime)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Yo");
        assertEquals(GONE, chat.findViewById(R.id.ibSendIncoming).getVisibility());

        // A new settings screen after the singletons are cleared still shows both off, so the
        // choices were persisted, not just held in memory.
        clearSingletons(); // as a restart does
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(checked(again, R.id.swReceiveButton) || checked(again, R.id.cbTwentyFourHourTime));
    }

    @Test
    public void settingsPicksAndDeletesProfilePictureAndWallpaperThatChatsShow() throws Exception {
        // Both storage permissions are granted so no prompt interrupts picking and deleting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView myStatus = null;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // If no StatusFragment is attached, myStatus stays null and the later checks throw.
            if (page instanceof StatusFragment) myStatus = page.getView().findViewById(R.id.civProfilePic);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View deleteRow = settings.findViewById(R.id.rlDeleteImage);

        settings.findViewById(R.id.rlEditImage).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is told the file name to produce; the test then writes a 40-pixel-wide image
        // at MediaCache's profile path and answers OK, as the picker would.
        assertEquals("my_profile_pic.png", picker.intent.getStringExtra("IMAGE_NAME"));
        File picture = writeImage(MediaCache.getInstance().getFilePath("my_profile_pic.png", null, MediaCache.MediaType.PROFILE));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(VISIBLE, deleteRow.getVisibility());
        // The status page shows the new image without being reopened.
        assertEquals(40, shownWidth(myStatus));

        // Deleting asks for confirmation; afterwards the file is gone, the row hides and the
        // default avatar returns.
        deleteRow.performClick();
        confirm();
        assertFalse(picture.exists());
        assertEquals(GONE, deleteRow.getVisibility());
        assertEquals(R.drawable.default_user, shadowOf(myStatus.getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.rlChangeWallpaper).performClick();
        ShadowActivity.IntentForResult wallpaperPicker = shadowOf(settings).getNextStartedActivityForResult();
        assertTrue(wallpaperPicker.intent.getBooleanExtra("IS_WALLPAPER", false));
        // Written under the MEDIA path with no subfolder, where the app-wide wallpaper is looked
        // up.
        File wallpaper = writeImage(MediaCache.getInstance().getFilePath("wallpaper.png", null, MediaCache.MediaType.MEDIA));
        shadowOf(settings).receiveResult(wallpaperPicker.intent, Activity.RESULT_OK, new Intent());
        settings.findViewById(R.id.ibBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // A chat opened for a newly stored contact shows the app-wide wallpaper.
        assertEquals(40, shownWidth(openChat(storeContact(app)).findViewById(R.id.ivWallpaper)));

        // Reset works from a fresh settings screen and deletes the wallpaper file.
        SettingsActivity reset = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        reset.findViewById(R.id.rlResetWallpaper).performClick();
        confirm();
        assertFalse(wallpaper.exists());
    }

    @Test
    public void shareScreenshotSendsThroughFileProviderOrSaysNotInstalledAndDeletesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two fake apps: one accepts ACTION_SEND of images, the other ACTION_SENDTO of mailto
        // links.
        ComponentName whatsApp = install("com.whatsapp", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        ComponentName mail = install("com.mail", mailto);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ibMore).performClick();
        clickMenuItem(main, R.id.optShareScreen);
        // The share screen is started with the screenshot's path as an extra, and the file must
        // already be written.
        Intent opened = shadowOf(main).getNextStartedActivity();
        File screenshot = new File(opened.getStringExtra("SHARE_IMAGE_PATH"));
        assertTrue(screenshot.length() > 0);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        ImageView image = share.findViewById(R.id.ivScreenShot);
        // Picasso hands its result over after a delay on its own looper: the clock must move.
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); return image.getDrawable() != null; });

        share.findViewById(R.id.btWhatsAppShare).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        // The image goes to the installed package by name, as a content URI from the app's
        // FileProvider authority rather than a file path.
        assertEquals(whatsApp.getPackageName(), sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.zenvatia.whatsfake.provider", stream.getAuthority());

        share.findViewById(R.id.btMailShare).performClick();
        // Mail sharing opens a chooser whose first initial intent targets the fake mail app and
        // carries the same stream URI.
        Intent mailShare = (Intent) shadowOf(share).getNextStartedActivity()
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(mail, mailShare.getComponent());
        assertEquals(stream, mailShare.getParcelableExtra(Intent.EXTRA_STREAM));

        // Nothing is installed for this target, so only the not-installed toast appears.
        share.findViewById(R.id.btFBShare).performClick();
        assertEquals("Facebook " + share.getString(R.string.is_not_installed), ShadowToast.getTextOfLatestToast());

        // The delete confirmation is a support-library AlertDialog, which confirm() cannot reach,
        // so it is fetched from ShadowDialog and cast.
        share.findViewById(R.id.ibDelete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirm, idling lets the deletion finish: the file is gone, a toast reports it
        // and the screen closes.
        idle();
        assertFalse(screenshot.exists());
        assertEquals(share.getString(R.string.screenshot_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void appInfoFromPageZeroShowsVersionLicencesPrivacyAndChangelog() throws Exception {
        // The app info row lives on page zero.
        MainActivity main = mainOnPageZero();
        main.findViewById(R.id.rlAppInfo).performClick();
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals("version 1.0", ((TextView) info.findViewById(R.id.tvVersion)).getText().toString());

        info.findViewById(R.id.llLicences).performClick();
        // Licences open a dialog in place, not a new activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        info.findViewById(R.id.llPrivacyPolicy).performClick();
        // The privacy policy opens WebViewActivity, which must load the policy page into its
        // WebView.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(info).getNextStartedActivity())
                .setup().get();
        assertEquals("https://policy.example/privacy", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        info.findViewById(R.id.llChangelog).performClick();
        // Idling commits the fragment transaction, so the changelog dialog can be found by its
        // tag, the class's simple name.
        idle();
        DialogFragment changelog = (DialogFragment) info.getSupportFragmentManager()
                .findFragmentByTag(ChangeLogDialog.class.getSimpleName());
        assertTrue(changelog.getDialog().isShowing());

        info.findViewById(R.id.ibBack).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void rateAndShareTheAppSendStoreAndShareIntents() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ibMore).performClick();
        clickMenuItem(main, R.id.optRateThisApp);
        // Both intents are read from the application's started-activity queue, not the activity's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a VIEW of the app's market page, addressed by package name.
        assertEquals("market://details?id=com.zenvatia.whatsfake", store.getDataString());

        main.findViewById(R.id.ibMore).performClick();
        clickMenuItem(main, R.id.optShare);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing goes through a chooser wrapping a text/plain send whose text ends with the app's
        // store page address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.zenvatia.whatsfake"));
    }
}
