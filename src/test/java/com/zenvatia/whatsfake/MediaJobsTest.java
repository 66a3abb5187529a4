/*
 * Drives the app's media flows end to end under Robolectric: picking a gallery photo or taking a
 * camera picture, passing it through the photo editor into a chat message, editing overlays,
 * choosing and resetting a chat wallpaper, and saving and sharing a chat screenshot. A started
 * intent is only recorded, not launched, so each test builds the next activity from that intent
 * with next() and later hands the finished activity's result back with returnResult, innermost
 * first. A fake MediaStore provider, Gallery, supplies the gallery rows from its static paths
 * array. Before every test a reflective reset of FileProvider's static root cache makes each
 * test's storage folders be read afresh. Permission prompts are answered through
 * answerPermissions, or avoided by granting permissions in advance.
 */
package com.zenvatia.whatsfake;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.utility_activities.CameraActivity;
import com.zenvatia.whatsfake.utility_activities.MediaPickerActivity;
import com.zenvatia.whatsfake.utility_activities.PhotoEditorActivity;
import com.zenvatia.whatsfake.views.widget.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaJobsTest extends AppTestCase {

    /**
     * Granted up front in tests that open the gallery or take a snapshot without answering a
     * prompt.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** The phone's gallery: MediaStore's image table, holding the given photo files. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it is shared by every Gallery instance and every test; a test that registers
         * the provider sets it first, and the empty default gives an empty gallery.
         */
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection, arguments and order, and returns one row per path with five
         * values: id 1, the string "Camera", the current time and the path twice.
         * MatrixCursor.addRow rejects a row whose length differs from the column count, so the
         * caller's projection must name exactly five columns. With two paths the cursor holds two
         * rows that share id 1.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{1, "Camera", System.currentTimeMillis(), path, path});
            }
            return cursor;
        }

        /**
         * Only query returns data; type lookup gives null, and insert, delete and update change
         * nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** FileProvider keeps the roots it read in a static map, which would outlive each test's folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field named sCache,
        // which would fail every test at setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Makes the parent folders, then writes a 200 by 100 bitmap filled with one colour as a JPEG
     * at quality 90, overwriting any existing file; the same File is returned so the call can sit
     * inside an expression.
     */
    private static File writePhoto(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private UserPresence storeContact(String name) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName(name);
        // The row id returned by the insert becomes the contact's id, which later lookups and
        // storage folder names use.
        long id = inBackground(() -> DatabaseManager.getInstance(app).insertContact(contact));
        contact.setContactId(id);
        return contact;
    }

    /** Opens the contact's chat with the intent the chats list sends. */
    private ConversationActivity openChat(UserPresence contact) throws Exception {
        Intent intent = new Intent(app, ConversationActivity.class).putExtra("CONTACT", contact);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // Called after setup, so services started while the chat opened are run before the test
        // acts on it.
        runStartedServices();
        return chat;
    }

    private List<Message2> stored(UserPresence contact) throws Exception {
        // The DAO takes an int, so the long id is narrowed; an id above Integer.MAX_VALUE would
        // wrap.
        return inBackground(() -> DatabaseManager.getInstance(app).getDatabase().conversationDao().getByContactId((int) contact.getId()));
    }

    /** Answers the system's permission prompt the activity raised, as the user does. */
    private static void answerPermissions(Activity activity, boolean grant) {
        // Precondition: the activity must have asked for permissions, or the request is null and
        // this throws. Every requested permission gets the same answer.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting also records the permissions on the application, so later permission checks
        // pass; a denial records nothing, so they keep failing.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The answer is delivered with the request's own code, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The next activity the caller started for a result, past the system's permission prompts. */
    private static Intent startedForResult(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Activity.requestPermissions starts the system prompt as an activity for result with this
        // action, so those entries are skipped; if the queue runs out first, the next call returns
        // null and this throws.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        }
        return intent;
    }

    /** Starts the activity the caller started, from the intent it sent. */
    private static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = startedForResult(caller);
        // Fails unless the intent names exactly the expected class; an implicit intent with no
        // component throws here instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the sent intent keeps its extras, so the new activity sees what the caller
        // passed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the caller that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished activity's own intent is passed back so the shadow can match it to the
        // caller's request and deliver onActivityResult with the original request code, the result
        // code and the data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Writes the caption, taps send and waits for the editor to save and close. */
    private static void sendFromEditor(PhotoEditorActivity editor, String caption) throws Exception {
        ((EditText) editor.findViewById(R.id.etCaption)).setText(caption);
        editor.findViewById(R.id.fabSend).performClick();
        // Moves the main looper's clock one second so work the editor posted with a delay runs
        // before waiting for it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(editor::isFinishing);
    }

    /** Opens the chat's more menu and picks the option, as the user does. */
    private void chooseOption(ConversationActivity chat, int itemId) {
        // Tapping more shows a popup whose content is a ListView of menu items; idling lets it
        // show before it is read.
        chat.findViewById(R.id.ibMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Clicks every row whose item id matches; when none matches nothing is clicked and the
        // chat stays as it was.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (((MenuItem) options.getAdapter().getItem(i)).getItemId() == itemId) {
                options.performItemClick(null, i, itemId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first IMAGE row in list order, or null when there is none; the tests dereference
     * the result, so a missing image fails with an exception.
     */
    private static Message2 media(List<Message2> rows) {
        for (Message2 row : rows) {
            if (row.getKind() == Message2.MessageKind.IMAGE) {
                return row;
            }
        }
        return null;
    }

    private static File stored(String folder, long subDir, String name) {
        // Path of a stored file under external storage: for example stored("media", 7, "a.jpg")
        // gives <external>/com.zenvatia.whatsfake/media/7/a.jpg.
        return new File(Environment.getExternalStorageDirectory(), "com.zenvatia.whatsfake/" + folder + "/" + subDir + "/" + name);
    }

    private static View bubbleWith(RecyclerView list, String text) {
        // Only rows currently attached to the RecyclerView are searched, so a bubble scrolled out
        // of view is not found; rows without tvMessage are skipped and the text is matched as a
        // prefix.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.tvMessage);
            if (message != null && message.getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void galleryImageGoesThroughEditorIntoChatAsMine() throws Exception {
        // The photo lies on external storage and is listed by the fake gallery; registering it
        // under the "media" authority routes MediaStore queries to it.
        File photo = writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/sunset.jpg"), Color.BLUE);
        Gallery.paths = new String[]{photo.getAbsolutePath()};
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        UserPresence alice = storeContact("Alice");
        ConversationActivity chat = openChat(alice);

        chat.findViewById(R.id.btAttach).performClick();
        // The attach button asks for permission first; once it is granted the picker is started,
        // and startedForResult finds it past the prompt.
        answerPermissions(chat, true);
        MediaPickerActivity picker = next(chat, MediaPickerActivity.class);
        RecyclerView gallery = picker.findViewById(R.id.rvGallery);
        // Gallery cells are bound asynchronously; exactly one is expected because one path was
        // listed.
        waitFor(() -> gallery.getChildCount() == 1);
        gallery.getChildAt(0).performClick();
        PhotoEditorActivity editor = next(picker, PhotoEditorActivity.class);
        sendFromEditor(editor, "Sunset");
        // Results go back innermost first: the editor's result reaches the picker, and only then
        // is the picker finishing, with a result for the chat.
        returnResult(picker, editor);
        returnResult(chat, picker);

        // The chat then asks whose image it is; the positive button makes it an outgoing message,
        // as the assertions below check.
        AlertDialog fromWho = (AlertDialog) ShadowDialog.getLatestDialog();
        fromWho.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while the message was saved are run before the database is read.
        runStartedServices();

        Message2 image = media(stored(alice));
        assertEquals("Sunset", image.getData());
        assertEquals(Message2.MessageDirection.OUTGOING, image.getSender());
        // The image file is kept in the media folder named after the contact's id and must not be
        // empty.
        assertTrue(stored("media", alice.getId(), image.getImageUrl()).length() > 0);
        RecyclerView list = chat.findViewById(R.id.rvConversation);
        waitFor(() -> bubbleWith(list, "Sunset") != null);
        // The bubble is found by its caption, and it must show its image view.
        assertEquals(View.VISIBLE, bubbleWith(list, "Sunset").findViewById(R.id.rivImage).getVisibility());
    }

    /** Takes the system camera's picture: the camera app writes the file it was given and answers OK. */
    private static PhotoEditorActivity takePicture(CameraActivity camera) throws Exception {
        Intent capture = startedForResult(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The result comes with no data intent, so the picture can reach the editor only through
        // the file written here.
        writePhoto(new File(camera.getFilesDir(), "camera.jpg"), Color.GREEN);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        return next(camera, PhotoEditorActivity.class);
    }

    @Test
    public void cameraPhotoWithoutCaptionIsSentAsFriends() throws Exception {
        UserPresence bob = storeContact("Bob");
        ConversationActivity chat = openChat(bob);

        chat.findViewById(R.id.btMedia).performClick();
        answerPermissions(chat, true);
        CameraActivity camera = next(chat, CameraActivity.class);
        PhotoEditorActivity editor = takePicture(camera);
        // An empty caption is stored as null data, and the dialog's negative button below marks
        // the image as incoming.
        sendFromEditor(editor, "");
        returnResult(camera, editor);
        returnResult(chat, camera);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        Message2 image = media(stored(bob));
        assertNull(image.getData());
        assertEquals(Message2.MessageDirection.INCOMING, image.getSender());
        assertTrue(stored("media", bob.getId(), image.getImageUrl()).length() > 0);
    }

    @Test
    public void editorAddsColouredTextEmojiAndStrokesUndoesClearsAndSaves() throws Exception {
        // The editor is started directly; SUB_DIR "7" names the folder under media that the saved
        // image lands in, checked at the end as stored("media", 7, ...).
        File photo = writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/cat.jpg"), Color.GRAY);
        Intent intent = new Intent(app, PhotoEditorActivity.class)
                .putExtra("SELECTED_IMAGE_PATH", photo.getAbsolutePath()).putExtra("SUB_DIR", "7");
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup photoLayer = editor.findViewById(R.id.parent_image_rl);
        // Child count before any overlay; each text or emoji added afterwards is appended after
        // these children.
        int bare = photoLayer.getChildCount();

        editor.findViewById(R.id.ibAddText).performClick();
        View textPopup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) textPopup.findViewById(R.id.add_text_edit_text)).setText("Hello");
        RecyclerView colours = textPopup.findViewById(R.id.add_text_color_picker_recycler_view);
        waitFor(() -> colours.getChildCount() > 5);
        // The sixth swatch is expected to be the red picker colour; waitFor makes sure at least
        // six swatches are bound.
        colours.getChildAt(5).performClick();
        textPopup.findViewById(R.id.add_text_done_tv).performClick();
        // The new text view is appended right after the bare children, so it sits at index bare.
        TextView text = (TextView) photoLayer.getChildAt(bare);
        assertEquals("Hello", text.getText().toString());
        assertEquals(editor.getResources().getColor(R.color.red_color_picker), text.getCurrentTextColor());

        editor.findViewById(R.id.ibAddEmogi).performClick();
        SlidingUpPanelLayout panel = editor.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        RecyclerView emojis = editor.findViewById(R.id.rvPhotoGrid);
        waitFor(() -> emojis.getChildCount() > 0);
        // Picking an emoji collapses the panel again and adds a second overlay, bringing the count
        // to bare + 2.
        emojis.getChildAt(0).findViewById(R.id.fragment_photo_edit_image_iv).performClick();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(bare + 2, photoLayer.getChildCount());

        // Drawing mode hides send until done is tapped; the three touch events draw one stroke
        // from (10,10) through (60,40) to (90,50) at 0, 10 and 20 ms.
        editor.findViewById(R.id.ibPencil).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.fabSend).getVisibility());
        View canvas = editor.findViewById(R.id.drawing_view);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));
        editor.findViewById(R.id.done_drawing_tv).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.fabSend).getVisibility());

        // Two undos bring the layer from bare + 2 children to bare + 1.
        editor.findViewById(R.id.tvUndo).performClick();
        editor.findViewById(R.id.tvUndo).performClick();
        assertEquals(bare + 1, photoLayer.getChildCount());
        // Clear all removes what is left and hides undo, since nothing remains to undo.
        editor.findViewById(R.id.ibClearAll).performClick();
        assertEquals(bare, photoLayer.getChildCount());
        assertEquals(View.GONE, editor.findViewById(R.id.tvUndo).getVisibility());

        sendFromEditor(editor, "Cat");
        // The result carries the caption, the media type and the saved file's name, which resolves
        // under media/7.
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Cat", result.getStringExtra("IMAGE_CAPTION"));
        assertEquals(MediaPickerActivity.MediaType.IMAGE, result.getSerializableExtra("IMAGE_TYPE"));
        assertTrue(stored("media", 7, result.getStringExtra("IMAGE_NAME")).length() > 0);
    }

    @Test
    public void wallpaperIsPickedKeptByContactAndReset() throws Exception {
        // Permission is granted up front, so no prompt is raised and next() finds the picker
        // directly.
        File photo = writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/sea.jpg"), Color.CYAN);
        Gallery.paths = new String[]{photo.getAbsolutePath()};
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        shadowOf(app).grantPermissions(READ);
        UserPresence carol = storeContact("Carol");
        ConversationActivity chat = openChat(carol);

        chooseOption(chat, R.id.optChangeWallpaper);
        MediaPickerActivity picker = next(chat, MediaPickerActivity.class);
        RecyclerView gallery = picker.findViewById(R.id.rvGallery);
        waitFor(() -> gallery.getChildCount() == 1);
        // For a wallpaper the picker finishes right after the tap, with no editor in between.
        gallery.getChildAt(0).performClick();
        waitFor(picker::isFinishing);
        returnResult(chat, picker);
        // Repository work is drained before the contact row is read back.
        drainRepository();
        // Only one contact exists in this test, so the first row is that contact.
        String wallpaper = inBackground(() -> DatabaseManager.getInstance(app).getDatabase().contactDao().getAllContacts().get(0).getWallpaper());
        File file = stored("media", carol.getId(), wallpaper);
        assertTrue(file.length() > 0);

        // Resetting deletes the wallpaper file, clears the stored name and shows the default
        // drawable.
        chooseOption(chat, R.id.optDefaultWallpaper);
        drainRepository();
        assertFalse(file.exists());
        assertNull(inBackground(() -> DatabaseManager.getInstance(app).getDatabase().contactDao().getAllContacts().get(0).getWallpaper()));
        ImageView shown = chat.findViewById(R.id.ivWallpaper);
        assertEquals(R.drawable.background, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenshotIsSavedAndSharedFromChat() throws Exception {
        shadowOf(app).grantPermissions(READ);
        ConversationActivity chat = openChat(storeContact("Dan"));

        chooseOption(chat, R.id.optTakeSnapshot);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast reads the saved string, ": " and the file path; the path is taken after the
        // first ": ", so "Saved: /s/a.png" gives index 5, plus 2, and "/s/a.png".
        assertTrue(toast.startsWith(chat.getString(R.string.screenshot_saved) + ": "));
        assertTrue(new File(toast.substring(toast.indexOf(": ") + 2)).length() > 0);

        chooseOption(chat, R.id.optShareScreen);
        // The share screen receives the screenshot's path as an extra; with nothing installed, its
        // first share button only shows a not-installed toast.
        ShareActivity share = next(chat, ShareActivity.class);
        String shot = share.getIntent().getStringExtra("SHARE_IMAGE_PATH");
        assertTrue(new File(shot).length() > 0);
        share.findViewById(R.id.btWhatsAppShare).performClick();
        assertEquals("WhatsApp " + share.getString(R.string.is_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsOpenNothing() throws Exception {
        // Every permission prompt is denied: attach, camera and snapshot.
        ConversationActivity chat = openChat(storeContact("Eve"));
        for (int button : new int[]{R.id.btAttach, R.id.btMedia}) {
            chat.findViewById(button).performClick();
            answerPermissions(chat, false);
        }
        chooseOption(chat, R.id.optTakeSnapshot);
        answerPermissions(chat, false);
        // Drains every started intent; the permission prompts are implicit and have no component,
        // so any explicit start of an app activity fails the test.
        for (Intent started; (started = shadowOf(chat).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        // No toast either, so no screenshot was saved.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
