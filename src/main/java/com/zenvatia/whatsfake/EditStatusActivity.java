/*
 * Hosts a two-page status editor: page 0 is a list of statuses and page 1 shows the entries of one
 * status. A page change from the listener in setupViewPager re-runs updateFabForPage,
 * updatePageColors and showShowcaseForPage, so the buttons, tab colours and one-time tutorial
 * hints follow the visible page. Creating a text or image entry checks permissions first and
 * retries once from onRequestPermissionsResult. A camera result becomes an image ChatDraft under
 * the current status id, and a contact picked in ContactListDialog becomes a new SyncRecord.
 * Several methods share one rule: adapter item 1 is the StatusEntryFragment, read through the
 * pager's TabsPagerAdapter.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvatia.whatsfake.dialogs.ContactListDialog;
import com.zenvatia.whatsfake.fragments.StatusEntryFragment;
import com.zenvatia.whatsfake.fragments.StatusListFragment;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.fam.FloatingActionsMenu;
import com.zenvatia.whatsfake.views.fam.FloatingMenuListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditStatusActivity extends BaseAdActivity implements
        View.OnClickListener,
        View.OnLongClickListener,
        ContactListDialog.OnContactSelectedListener,
        StatusListFragment.OnStatusActionListener,
        TutorialOverlay.OverlayListener {


    /**
     * rlMyFriendsStatus and rlMyStatus act as tabs for pages 0 and 1, and rlTouchOverlay catches
     * taps outside the expanded floating menu.
     */
    private RelativeLayout rlMyFriendsStatus, rlMyStatus, rlTouchOverlay;

    /**
     * fabSupport is shared by both pages: on page 0 it opens the contact picker, and on page 1 it
     * is made unclickable and shows a camera icon.
     */
    private FloatingActionButton fabSupport;
    private ViewPager vpViewPager;
    private FloatingActionsMenu fab;
    /**
     * True while a tutorial hint is still due. Each flag is cleared once its hint has been shown,
     * so later page switches in the same session skip it.
     */
    private boolean shouldShowFriendShowcase;
    private boolean shouldShowStatusShowcase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_status);
        // The stored flag, keyed by the fragment's simple class name, is set to true after the
        // hint is shown, so the negation means "not yet shown".
        shouldShowFriendShowcase = !AppPreferences.getFlag(getApplicationContext(), StatusListFragment.class.getSimpleName());
        shouldShowStatusShowcase = !AppPreferences.getFlag(getApplicationContext(), StatusEntryFragment.class.getSimpleName());
        fab = (FloatingActionsMenu) findViewById(R.id.fam);
        rlTouchOverlay = (RelativeLayout) findViewById(R.id.rlTouchOverlay);
        rlMyStatus = (RelativeLayout) findViewById(R.id.rlMyStatus);
        rlMyFriendsStatus = (RelativeLayout) findViewById(R.id.rlMyFriendsStatus);
        fabSupport = (FloatingActionButton) findViewById(R.id.fabSupport);
        vpViewPager = (ViewPager) findViewById(R.id.vpStatusViewPager);
        rlMyStatus.setOnClickListener(this);
        rlMyFriendsStatus.setOnClickListener(this);
        findViewById(R.id.ibDelete).setOnClickListener(this);
        // The adapter must exist before the first-page updates below, because getCurrentStatusId
        // and the other fragment lookups read it.
        setupViewPager();
        setupFloatingMenu();
        // The page listener only fires on later page changes, so the first page's buttons, colours
        // and hint are applied here by hand.
        updateFabForPage(0);
        updatePageColors(0);
        showShowcaseForPage(0);
    }

    private void setupFloatingMenu() {
        fab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.ExpandListener() {
            @Override
            public void onMenuExpanded() {
                // The overlay takes taps only while the menu is open, and a tap on it collapses
                // the menu through onClick.
                rlTouchOverlay.setClickable(true);
            }

            @Override
            public void onMenuCollapsed() {
                rlTouchOverlay.setClickable(false);
            }
        });
        fab.setFloatingMenuListener(new FloatingMenuListener() {
            @Override
            public void onButtonClicked(int clickedId) {
                // Routes the id that onFabMenuItemClicked recorded on the menu to the matching
                // action. The true argument lets each action request a missing permission.
                switch (clickedId) {
                    case R.id.fabCreateTextStatus:
                        startTextStatus(true);
                        break;
                    case R.id.fabCreateImageStatus:
                        startImageStatus(true);
                        break;
                }
            }
        });
        fabSupport.setOnClickListener(this);
        // Each create button gets both listeners. onLongClick returns false, so a long press is
        // not consumed.
        bindClickListeners(R.id.fabCreateTextStatus);
        bindClickListeners(R.id.fabCreateImageStatus);
        rlTouchOverlay.setOnClickListener(this);
        // Starts unclickable to match the collapsed menu, so it does not swallow taps on the page
        // at startup.
        rlTouchOverlay.setClickable(false);
    }

    /**
     * requestPermission is true only for a user action and false for the retry after a permission
     * result, so a denied request is not asked again in a loop.
     */
    private void startTextStatus(boolean requestPermission) {
        try {
            if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
                // getCurrentStatusId returns null when the entries fragment is missing.
                Long statusId = getCurrentStatusId();
                // With no status id, nothing opens and nothing is reported.
                if (statusId != null) {
                    Intent intent = new Intent(this, StatusTextActivity.class);
                    intent.putExtra("STATUS_ENTRY_ID", statusId);
                    startActivity(intent);
                }
            } else {
                if (requestPermission) {
                    // Request code 5008 is matched in onRequestPermissionsResult, which calls this
                    // again with false.
                    PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5008);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the camera extras. SUB_DIR is the current status id as a decimal string, for example
     * 42L gives "42", and "null" when the entries page cannot be read.
     */
    private Bundle createCameraExtras() {
        Bundle bundle = new Bundle();
        // String.valueOf on a null Long yields the text "null", not an exception.
        bundle.putString("SUB_DIR", String.valueOf(getCurrentStatusId()));
        bundle.putSerializable("IMAGE_TYPE", MediaCache.MediaType.STATUS);
        return bundle;
    }

    // Id of the status shown on the entries page, null when it is not available
    private Long getCurrentStatusId() {
        try {
            // Item 1 of the adapter is always the StatusEntryFragment, following the list order in
            // createPageFragments. A cast or lookup failure falls through to null.
            TabsPagerAdapter adapter = (TabsPagerAdapter) vpViewPager.getAdapter();
            StatusEntryFragment statusEntryFragment = (StatusEntryFragment) adapter.getItem(1);
            if (statusEntryFragment != null) {
                return statusEntryFragment.getStatusId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same permission and retry pattern as startTextStatus, with request code 5009. On success it
     * opens the camera for result code 6001, which onActivityResult handles.
     */
    private void startImageStatus(boolean requestPermission) {
        try {
            if (PermissionHelper.getInstance().hasCameraAndStorage(getApplicationContext(), true)) {
                ActivityNavigator.openCamera(this, createCameraExtras(), 6001);
            } else {
                if (requestPermission) {
                    PermissionHelper.getInstance().requestCameraPermission(this, "Permission Required", 5009);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * findViewById returns null when the id is absent from the layout, and then nothing is bound.
     */
    private void bindClickListeners(int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setOnLongClickListener(this);
            v.setOnClickListener(this);
        }
    }

    /**
     * Acts only while the menu is expanded. It stores the clicked id on the menu and then
     * collapses it, so a click on a collapsed menu's button does nothing.
     */
    private void onFabMenuItemClicked(int id) {
        if (fab != null && fab.isExpanded()) {
            fab.setClickedButtonId(id);
            fab.collapse();
        }
    }


    private void setupViewPager() {
        // The fragment list and the title list must have the same order and length, because page
        // indices 0 and 1 are hard-coded throughout.
        vpViewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), createPageFragments(), createPageTitles()));
        vpViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateFabForPage(position);
                updatePageColors(position);
                showShowcaseForPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showFriendShowcase(long delay) {
        try {
            // Posting on fabSupport with a delay lets the button be laid out before the hint
            // targets it.
            fabSupport.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        TutorialOverlay.getInstance().showTarget(EditStatusActivity.this, fabSupport,
                                getString(R.string.showcase_status_add_friend),
                                "", true, false, false, EditStatusActivity.this);
                        // The flag is saved only after showTarget returns without throwing, so a
                        // failed attempt leaves the hint due on the next launch.
                        AppPreferences.setFlag(getApplicationContext(), StatusListFragment.class.getSimpleName(), true);
                        shouldShowFriendShowcase = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors showFriendShowcase for page 1 and uses its own stored flag, so each hint is shown
     * once independently.
     */
    private void showStatusShowcase(long delay) {
        try {
            fabSupport.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        TutorialOverlay.getInstance().showTarget(EditStatusActivity.this, fabSupport,
                                getString(R.string.showcase_status_add_status),
                                "", true, false, false, EditStatusActivity.this);
                        AppPreferences.setFlag(getApplicationContext(), StatusEntryFragment.class.getSimpleName(), true);
                        shouldShowStatusShowcase = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only pages 0 and 1 have hints, and any other index does nothing. Each hint waits 100 ms
     * before it is shown.
     */
    private void showShowcaseForPage(int index) {
        switch (index) {
            case 0:
                if (shouldShowFriendShowcase) {
                    showFriendShowcase(100L);
                }
                break;
            case 1:
                if (shouldShowStatusShowcase) {
                    showStatusShowcase(100L);
                }
                break;
        }
    }

    private void updatePageColors(int index) {
        switch (index) {
            case 0:
                // The selected tab gets main_green and the other gets light_green2. Page 1 swaps
                // the two colours.
                rlMyFriendsStatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.main_green));
                rlMyStatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.light_green2));
                break;
            case 1:
                rlMyFriendsStatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.light_green2));
                rlMyStatus.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.main_green));
                break;
        }
    }

    private void updateFabForPage(int index) {
        // Both buttons are reset to visible first, so leaving page 0, which hides the menu, shows
        // it again on page 1.
        fab.setVisibility(View.VISIBLE);
        fabSupport.setVisibility(View.VISIBLE);
        switch (index) {
            case 0:
                fab.setVisibility(View.GONE);
                fabSupport.setClickable(true);
                fabSupport.setImageResource(R.drawable.ic_person_add_white_24dp);
                break;
            case 1:
                fabSupport.setClickable(false);
                fabSupport.setImageResource(R.drawable.ic_camera_alt_white_24dp);
                break;
        }
    }

    /**
     * The list order fixes the page indices: 0 is the status list and 1 is the entry page that
     * getItem(1) casts to StatusEntryFragment.
     */
    private List<android.support.v4.app.Fragment> createPageFragments() {
        List<android.support.v4.app.Fragment> fragments = new ArrayList<>();

        fragments.add(StatusListFragment.newInstance("STATUS_LIST"));
        fragments.add(StatusEntryFragment.newInstance("STATUS_ENTRIES", null));
        return fragments;
    }

    private List<String> createPageTitles() {
        List<String> pageTitles = new ArrayList<>();
        pageTitles.add("STATUS_LIST");
        pageTitles.add("STATUS_ENTRIES");
        return pageTitles;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the normal click handling still
        // runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabCreateImageStatus:
            case R.id.fabCreateTextStatus:
                onFabMenuItemClicked(v.getId());
                break;
            case R.id.rlMyFriendsStatus:
                // The guard skips setCurrentItem when the page is already shown.
                if (vpViewPager.getCurrentItem() != 0) {
                    vpViewPager.setCurrentItem(0);
                }
                break;
            case R.id.rlMyStatus:
                if (vpViewPager.getCurrentItem() != 1) {
                    vpViewPager.setCurrentItem(1);
                }
                break;
            case R.id.fabSupport:
                // fabSupport is also unclickable on page 1, and this check keeps the contact
                // picker on page 0 in any case.
                if (vpViewPager.getCurrentItem() == 0) {
                    showChoiceDialog();
                }
                break;
            case R.id.rlTouchOverlay:
                fab.collapse();
                break;
            case R.id.ibDelete:
                // The one delete button is page dependent: on page 1 it clears the entries of the
                // shown status, and on page 0 it clears every status along with its cached media.
                if (vpViewPager.getCurrentItem() == 1) {
                    confirmClearStatusEntries();
                } else if (vpViewPager.getCurrentItem() == 0) {
                    confirmClearStatus();
                }
                break;
        }
    }

    private void confirmClearStatusEntries() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(R.string.are_you_sure_remove_all_status_entries)
                .setPositiveButton(R.string.clear_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button clears anything. Cancel and dismissal leave the
                        // data as it is.
                        clearStatusEntries();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    private void confirmClearStatus() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(R.string.are_you_sure_remove_all_status)
                .setPositiveButton(R.string.clear_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAllStatus();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * Uses the same item-1 lookup as getCurrentStatusId. A failed lookup is printed and nothing is
     * cleared.
     */
    private void clearStatusEntries() {
        try {
            TabsPagerAdapter adapter = (TabsPagerAdapter) vpViewPager.getAdapter();
            StatusEntryFragment statusEntryFragment = (StatusEntryFragment) adapter.getItem(1);
            if (statusEntryFragment != null) {
                statusEntryFragment.clearEntries();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two steps sit in separate try blocks, so a failure while clearing the stored statuses
     * still lets the STATUS media folder be cleared, and the reverse.
     */
    private void clearAllStatus() {

        try {
            AppRepository.ProfileRepository.clearStatuses(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            MediaCache.getInstance().clearSubfolder(null, MediaCache.MediaType.STATUS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showChoiceDialog() {
        // The dialog reports its choice back through onContactSelected, because this activity is
        // passed as the listener.
        ContactListDialog.newInstance(1, this).show(getSupportFragmentManager(), ContactListDialog.class.getSimpleName());
    }

    @Override
    public void onContactSelected(UserPresence contactWrapper) {

        // Each pick inserts a new record stamped with the current time. Picking the same contact
        // twice stores two records.
        SyncRecord data = new SyncRecord();
        data.setContactId(contactWrapper.getId());
        data.setTime(new Date());


        AppRepository.ProfileRepository.insertStatus(getApplicationContext(), data);
    }


    @Override
    public void onBackPressed() {
        // Back on the entry page returns to the list instead of leaving the activity.
        if (vpViewPager.getCurrentItem() == 1) {
            vpViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStatusClicked(ChatSession session) {
        // A null session is ignored. The entry fragment is updated before the page switches, so
        // page 1 opens on the chosen status.
        if (session != null) {
            try {
                TabsPagerAdapter adapter = (TabsPagerAdapter) vpViewPager.getAdapter();
                StatusEntryFragment statusEntryFragment = (StatusEntryFragment) adapter.getItem(1);
                if (statusEntryFragment != null) {
                    statusEntryFragment.onStatusUpdated(session);
                    vpViewPager.setCurrentItem(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStatusDeleted(ChatSession session) {
        try {
            TabsPagerAdapter adapter = (TabsPagerAdapter) vpViewPager.getAdapter();
            StatusEntryFragment statusEntryFragment = (StatusEntryFragment) adapter.getItem(1);
            if (statusEntryFragment != null) {
                // Tells the entry page that this status was deleted. The current page is left
                // unchanged.
                statusEntryFragment.onStatusCleared(session);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5008:
                startTextStatus(false);
                break;
            case 5009:
                startImageStatus(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 6001:
                // Cancelled results and results without data are ignored. Any failure while saving
                // is printed and dropped.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        handleImageResult(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void handleImageResult(Intent data) {
        String filePath = data.getStringExtra("IMAGE_NAME");
        String caption = data.getStringExtra("IMAGE_CAPTION");
        // No file path means no draft. A null caption is still stored as the draft body.
        if (filePath != null) {
            saveImageStatus(filePath, caption);
        }
    }

    private void saveImageStatus(String filePath, String message) {
        // An image entry is stored as an IMAGE ChatDraft holding the caption, the file path and
        // the current time.
        ChatDraft draft = new ChatDraft();
        draft.setBody(message);
        draft.setMediaPath(filePath);
        draft.setKind(ChatDraft.DraftKind.IMAGE);
        draft.setCreatedAt(new Date());
        // The draft is attached to the status that is selected at save time, which is null when
        // the entries page cannot be read.
        draft.setParentId(getCurrentStatusId());


        AppRepository.ProfileRepository.insertDraft(getApplicationContext(), draft);

    }

    @Override
    public void onTargetClick(View view) {
        try {
            if (vpViewPager.getCurrentItem() == 0) {
                fabSupport.performClick();
            } else {
                fab.expand();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTargetLongClick(View view) {

    }

    @Override
    public void onTargetCancel(View view) {

    }

    @Override
    public void onOuterCircleClick(View view) {

    }
}
