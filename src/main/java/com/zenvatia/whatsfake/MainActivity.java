/*
 * Main screen of the app: a four-page tab pager (a camera-style page, chats, status, calls) with a
 * shared toolbar, search bar, floating button and floating actions menu. Page changes go through
 * onPageSelected into updateFabForPage and updatePageActions, which decide which buttons, icons,
 * ad and one-time tutorial hints each page shows. First-run tips are chained through listener
 * callbacks: the what's-new dialog, then the app-name tip, then the create-contact tip. Each tip
 * is remembered in AppPreferences flags so it is shown once. The toolbar's options menu takes or
 * shares screenshots on a Handler, asking for storage permission first, and can clear the call
 * log.
 */
package com.zenvatia.whatsfake;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.adapters.TabPagerAdapter;
import com.zenvatia.whatsfake.dialogs.EditTextDialog;
import com.zenvatia.whatsfake.fragments.CallLogFragment;
import com.zenvatia.whatsfake.fragments.ContactFragment;
import com.zenvatia.whatsfake.fragments.SettingsFragment;
import com.zenvatia.whatsfake.fragments.StatusFragment;
import com.zenvatia.whatsfake.fragments.WhatsNewDialog;
import com.zenvatia.whatsfake.helpers.AdManager;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.helpers.PreferenceStore;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.observer.ProfileNameObservable;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.AppLinkUtils;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.views.fam.FloatingActionsMenu;
import com.zenvatia.whatsfake.views.fam.FloatingMenuListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseAdActivity implements View.OnClickListener, View.OnLongClickListener, EditTextDialog.OnTextSaveListener, WhatsNewDialog.WhatsNewListener, TutorialOverlay.OverlayListener
{
    /**
     * Created lazily by takeScreenshot or shareScreenshot and shared by both, so clearing its
     * queue before posting also drops any screenshot task still waiting from the other action.
     */
    private Handler handler;
    private boolean isAppBarExpanded;
    /**
     * These three flags are the inverse of stored AppPreferences flags. They are read once in
     * onCreate and set to false as soon as the matching tip is shown.
     */
    private boolean needsAppNameTip;
    private boolean needsContactTip;
    private boolean needsPrankCallTip;
    private EditText searchEditText;
    private FloatingActionsMenu menu;
    private ImageButton searchClearButton;
    private ImageButton searchButton;
    private ImageButton composeButton;
    /**
     * touchOver is a full-screen layer that is clickable only while the floating actions menu is
     * expanded. A tap on it collapses the menu.
     */
    private RelativeLayout search, touchOver;
    private AppBarLayout appBarLayout;
    private TextView appNameView;
    private String appName;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    private ViewPager vp;
    /**
     * Saves a screenshot and toasts the outcome. saveScreenshot returning an empty or null string
     * counts as failure, and a non-empty result is the saved path, which is shown to the user.
     */
    private Runnable takeScreenshotTask = new Runnable() {
        @Override
        public void run()
        {
            String result = AppLinkUtils.saveScreenshot(MainActivity.this);

            if(!TextUtils.isEmpty(result))
            {
                Logger.showToast(MainActivity.this.getApplicationContext(), getString(R.string.screenshot_saved) + ": " + result);
            }
            else
            {
                Logger.showToast(MainActivity.this.getApplicationContext(), getString(R.string.screenshot_failed));
            }
        }
    };
    /**
     * Same capture as takeScreenshotTask, but a successful path is handed to ShareActivity. On
     * failure it shows nothing.
     */
    private Runnable shareScreenshotTask = new Runnable() {
        @Override
        public void run()
        {
            String result = AppLinkUtils.saveScreenshot(MainActivity.this);

            if(!TextUtils.isEmpty(result))
            {
                launchShareActivity(result);
            }
        }
    };

    /**
     * An offset of 0 means the bar is fully expanded. Any scroll gives a non-zero offset and
     * clears the flag.
     */
    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener()
    {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
        {
            isAppBarExpanded = offset == 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A stored flag of true means the tip was already shown, so each needs flag starts as its
        // negation. The contact and prank-call tips are keyed by class simple names.
        this.needsAppNameTip = !AppPreferences.getFlag(this.getApplicationContext(), "AppName");
        this.needsContactTip = !AppPreferences.getFlag(this.getApplicationContext(), MainActivity.class.getSimpleName());
        this.needsPrankCallTip = !AppPreferences.getFlag(this.getApplicationContext(), CallLogFragment.class.getSimpleName());

        this.menu = (FloatingActionsMenu) this.findViewById(R.id.fam);
        this.fab = (FloatingActionButton) this.findViewById(R.id.fabSupport);
        this.touchOver = (RelativeLayout)this.findViewById(R.id.rlTouchOverlay);
        this.vp = (ViewPager)this.findViewById(R.id.vpMainViewPager);
        this.appBarLayout = (AppBarLayout) this.findViewById(R.id.appBarLayout);
        this.search = (RelativeLayout) findViewById(R.id.rlSearchContainer);
        this.searchEditText = (EditText) this.findViewById(R.id.etStarch);
        this.searchClearButton = (ImageButton)this.findViewById(R.id.ibSearchClear);
        this.searchButton = (ImageButton) this.findViewById(R.id.ibSearch);
        this.composeButton = (ImageButton)this.findViewById(R.id.ibCompose);
        this.appNameView = (TextView) this.findViewById(R.id.tvAppName);

        this.searchButton.setOnClickListener(this);
        this.appNameView.setOnClickListener(this);
        this.findViewById(R.id.ibMore).setOnClickListener(this);
        this.findViewById(R.id.ibSearchBack).setOnClickListener(this);
        this.composeButton.setOnClickListener(this);
        this.searchClearButton.setOnClickListener(this);

        // The pager must have its adapter before setupTabs attaches the TabLayout to it and
        // sizes the tabs from the tab count.
        this.setupViewPager();
        this.setupEmptyStep();
        this.setupSearch();
        this.setupTabs();

        // On a fresh start the pager opens on page 1. A restore sets the saved page later, and the
        // page listener fires only if it is not page 0, so page 0's buttons and actions are
        // applied here first.
        if(savedInstanceState == null)this.vp.setCurrentItem(1);
        else
        {
            this.updateFabForPage(this.vp.getCurrentItem());
            this.updatePageActions(this.vp.getCurrentItem());
        }

        // Must run after the views are found, since it wires the fab and touch overlay and
        // registers the menu items by id.
        this.setupFloatingMenu();

        // The displayed app name is the stored value from NoAdsManager. setAppName writes it back
        // to the same store.
        this.appName = NoAdsManager.getInstance().getStoredValue(this.getApplicationContext());

        this.appNameView.setText(this.appName);
        try {
            // Rating-prompt failures are caught here so they cannot stop the rest of onCreate.
            showRateDialog();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try {
            // When the stored version code is non-zero, the prank-call tip is marked as already
            // seen and never scheduled.
            if ((PreferenceStore.getInstance(this.getApplicationContext()).getVersionCode() != 0) && this.needsPrankCallTip)
            {
                AppPreferences.setFlag(this.getApplicationContext(), CallLogFragment.class.getSimpleName(), true);
                this.needsPrankCallTip = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A version upgrade shows the what's-new dialog first. The tips then follow from
        // onDismissed. If the dialog fails to show, the tips are started here instead, so
        // the user still gets them.
        if(NoAdsManager.getInstance().checkVersionUpgrade(this.getApplicationContext()))try
        {
            WhatsNewDialog dialog = new WhatsNewDialog();

            dialog.setListener(this);
            dialog.show(this.getSupportFragmentManager(), WhatsNewDialog.class.getSimpleName());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // The app-name tip takes priority. The contact tip is only started directly when no
            // app-name tip is due; otherwise it follows from the app-name dialog's save, cancel or
            // tip-cancel callbacks.
            if(this.needsAppNameTip)this.showAppNameTip();
            else if(this.needsContactTip)this.showContactTip(100L);
        }
        else if(this.needsAppNameTip)this.showAppNameTip();
        else if(this.needsContactTip)this.showContactTip(100L);
    }

    /**
     * Configures the AppRate library and then lets it decide whether to prompt. monitor records
     * this launch. The dialog appears only once the configured install-day, launch-count and
     * reminder-interval conditions are met, and setDebug(false) keeps those conditions in force.
     */
    private void showRateDialog()
    {

        hotchemi.android.rate.AppRate.with(this)
                .setStoreType(hotchemi.android.rate.StoreType.GOOGLEPLAY)
                .setInstallDays(5)
                .setLaunchTimes(10)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                    @Override
                    public void onClickButton(int rating) {
                        // The chosen button's value is only logged; no other action depends on it.
                        Logger.log(Integer.toString(rating));
                    }
                })
                .setTitle(R.string.rate_dialog_title)
                .setTextLater(R.string.rate_dialog_cancel)
                .setTextNever(R.string.rate_dialog_no)
                .setTextRateNow(R.string.rate_dialog_ok)
                .monitor();

        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Updates the toolbar label, persists the name and tells RefreshObservable subscribers to
     * redraw, so other screens that show the app name pick up the change. Any exception is
     * swallowed, so a failure can leave the label updated but the store not.
     */
    public void setAppName(String value)
    {
        try
        {
            this.appName = value;

            this.appNameView.setText(this.appName);

            NoAdsManager.getInstance().storeValue(this.getApplicationContext(), this.appName);

            RefreshObservable.getInstance().notifyRefresh();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getAppName()
    {
        return this.appName;
    }

    /**
     * setupWithViewPager creates one tab per adapter page and takes the titles from the adapter.
     * That is why adjustTabWidths must run after it: it reads the tab count and the tab views just
     * created.
     */
    private void setupTabs()
    {
        this.tabLayout = (TabLayout)this.findViewById(R.id.tlIndicator);
        this.tabLayout.setupWithViewPager(this.vp);
        this.adjustTabWidths(this.tabLayout);

        try
        {
            if(this.tabLayout.getTabAt(0) != null)
            {
                // Page 0's title is empty, so this icon is the only thing shown on the first tab.
                this.tabLayout.getTabAt(0).setIcon(R.drawable.ic_photo_camera_white_tab_24dp);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every keystroke is pushed to ProfileNameObservable, which lets subscribed list fragments
     * filter. The clear button is visible only while the field has text.
     */
    private void setupSearch()
    {
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                // Clearing the text programmatically, as setSearchVisible(false) and the clear
                // button do, also passes through here and publishes an empty filter.
                if(cs.length() == 0)MainActivity.this.searchClearButton.setVisibility(View.GONE);
                else MainActivity.this.searchClearButton.setVisibility(View.VISIBLE);

                ProfileNameObservable.getInstance().setName(cs.toString());
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // If a query survived while the activity was away, the search bar is shown again, so the
        // visible filter matches what subscribers last received.
        boolean isSearchVisible = !TextUtils.isEmpty(this.searchEditText.getText());
        if(isSearchVisible)
        {
            this.setSearchVisible(true);
        }
    }

    /**
     * The flag is persisted right after the overlay is requested, not when the user taps it, so
     * the tip is not shown again even if it is dismissed at once. This activity is passed as
     * listener, so onTargetClick, onTargetCancel and onOuterCircleClick handle what follows.
     */
    private void showAppNameTip()
    {
        TutorialOverlay.getInstance().showTarget(this, this.appNameView, this.getString(R.string.tap_here_to_change_app_name), "", true, true, false, this);

        AppPreferences.setFlag(this.getApplicationContext(), "AppName", true);

        this.needsAppNameTip = false;
    }

    /**
     * Does nothing unless the pager is on page 1 when called, and then needsContactTip stays true
     * for a later attempt. The tip is posted on the fab after the delay, so it is drawn once
     * pending layout has run. The flag is stored only after showTarget returns, so a failure
     * inside it leaves the tip due.
     */
    private void showContactTip(final long delay)
    {
        try
        {
            if(this.vp.getCurrentItem() == 1)
            {
                this.fab.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            TutorialOverlay.getInstance().showTarget(MainActivity.this, MainActivity.this.fab, MainActivity.this.getString(R.string.click_here_to_create_contact), "", true, false, false, MainActivity.this);
                            // Sets the shared TutorialOverlay cancelable state to false.
                            // updatePageActions reads that state to decide whether page 1's legacy
                            // hint is still due, so after this tip that hint is not shown.
                            TutorialOverlay.getInstance().setCancelable(false);

                            AppPreferences.setFlag(MainActivity.this.getApplicationContext(), MainActivity.class.getSimpleName(), true);
                            MainActivity.this.needsContactTip = false;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, delay);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme as showContactTip, but only on page 3 and stored under CallLogFragment's simple
     * name, which is the key onCreate reads for needsPrankCallTip.
     */
    private void showPrankCallTip(final long delay)
    {
        try
        {
            if(this.vp.getCurrentItem() == 3)
            {
                this.fab.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            TutorialOverlay.getInstance().showTarget(MainActivity.this, MainActivity.this.fab, MainActivity.this.getString(R.string.make_prank_call), "", true, false, false, MainActivity.this);
                            TutorialOverlay.getInstance().setCancelable(false);

                            AppPreferences.setFlag(MainActivity.this.getApplicationContext(), CallLogFragment.class.getSimpleName(), true);
                            MainActivity.this.needsPrankCallTip = false;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, delay);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void setupEmptyStep()
    {
    }

    /**
     * Sets layout weights directly on the tab strip's child views. It assumes the TabLayout's
     * first child is the LinearLayout strip holding one LinearLayout per tab, and that the camera
     * drawable is a BitmapDrawable.
     */
    private void adjustTabWidths(TabLayout tabLayout)
    {
        // The camera tab gets a fixed share of the width, the other tabs split the rest evenly

        float allTabsWidth = 40;
        BitmapDrawable tabIconDraw;

        // getDrawable on the context exists from API 21. The resources variant is the older,
        // deprecated form used on lower versions.
        if(Build.VERSION.SDK_INT >= 22)
        {
            tabIconDraw = (BitmapDrawable) this.getDrawable(R.drawable.ic_photo_camera_white_tab_24dp);
        }
        else
        {
            tabIconDraw = (BitmapDrawable) this.getResources().getDrawable(R.drawable.ic_photo_camera_white_tab_24dp);
        }

        // The fixed part is 40 plus the icon bitmap's pixel width, which leaves room for the icon
        // and its margins.
        int tabIconWidth = tabIconDraw.getBitmap().getWidth();
        allTabsWidth += (float) tabIconWidth;

        int screenWidth = AppUtils.getScreenWidth();
        int tabsLength = tabLayout.getTabCount();
        // Example: icon width 72 gives 112. On a screen width of 1080 that is 112 / 1080 * 100 =
        // 10.37, truncated to 10. With 4 tabs, varWeight = (100 - 10) / 3 = 30, so the weights are
        // 10, 30, 30, 30.
        int fixedPercent = (int) ((allTabsWidth / (float) screenWidth) * 100.0F);
        // Needs at least two tabs, because the remaining percentage is split across every tab but
        // the first.
        int varWeight = (100 - fixedPercent) / (tabsLength - 1);

        for(int i = 0; i < tabsLength; ++i)
        {
            LinearLayout tabView = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();

            if(i == 0)
            {
                layoutParams.weight = (float) fixedPercent;
            }
            else
            {
                layoutParams.weight = (float) varWeight;
            }

            // Removes the side padding, so the weights alone set each tab's width.
            tabView.setPadding(0, tabView.getPaddingTop(), 0, tabView.getPaddingBottom());
            tabView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The expand and collapse callbacks keep touchOver in step with the menu: clickable only while
     * expanded, so a tap outside the menu collapses it and does not reach the views beneath. The
     * button listener maps the two menu item ids to their screens.
     */
    private void setupFloatingMenu()
    {
        this.menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.ExpandListener() {
            @Override
            public void onMenuExpanded()
            {
                MainActivity.this.touchOver.setClickable(true);
            }

            @Override
            public void onMenuCollapsed()
            {
                MainActivity.this.touchOver.setClickable(false);
            }

        });
        this.menu.setFloatingMenuListener(new FloatingMenuListener() {
            @Override
            public void onButtonClicked(int id)
            {
                switch (id)
                {
                    case R.id.fabCreateAccount:
                        MainActivity.this.openAddContact();
                        return;
                    case R.id.fabCreateGroup:
                        MainActivity.this.openAddGroup();
                        return;
                    default:
                        break;
                }
            }
        });

        this.fab.setOnClickListener(this);

        // Each item also gets this activity's click listener. onClick routes them to
        // selectMenuAction, which passes the id to the menu before collapsing.
        registerMenuItem(R.id.fabCreateAccount);
        registerMenuItem(R.id.fabCreateGroup);

        this.touchOver.setOnClickListener(this);
        // The overlay starts non-clickable because the menu starts collapsed.
        this.touchOver.setClickable(false);
    }

    private void openAddContact() {
        Intent intent = new Intent(this, AddContactActivity.class);
        this.startActivity(intent);
    }

    private void openAddGroup() {
        Intent intent = new Intent(this, AddGroupActivity.class);
        this.startActivity(intent);
    }

    /**
     * The adapter gets the fragments and titles from two parallel lists. Both must keep the same
     * order and length, since page index drives every switch in this class.
     */
    private void setupViewPager()
    {
        TabPagerAdapter adapter = new TabPagerAdapter(this.getSupportFragmentManager(), this.createPageFragments(), this.createPageTitles());

        this.vp.setAdapter(adapter);
        this.vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                MainActivity.this.updateFabForPage(position);

                // Leaving a page while searching closes the search bar. That also clears the
                // query, so the next page does not open filtered.
                if(MainActivity.this.search.getVisibility() == View.VISIBLE)MainActivity.this.setSearchVisible(false);

                MainActivity.this.updatePageActions(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Hides the ad first and then shows it again only on page 0, so every other page ends with the
     * ad hidden. On pages 0 and 2 the search button shows a compose icon, and onClick then opens
     * the watch-video dialog in place of the search.
     */
    private void updatePageActions(int currentPosition)
    {
        this.setAdVisible(false);

        switch(currentPosition)
        {
        case 0: //Camera
            this.setAdVisible(true);
            this.searchButton.setImageResource(R.drawable.ic_action_compose);
            break;
        case 1: //Contacts
            this.searchButton.setImageResource(R.drawable.ic_search_white_24dp);
            // The three TutorialOverlay getters act as one-time gates in shared overlay state.
            // Each hint is shown while its gate is true, and the gate is then cleared so later
            // visits to the page skip it.
            if(TutorialOverlay.getInstance().getCancelable())
            {
                TutorialOverlay.getInstance().showLegacyTarget(this, this.fab, this.getString(R.string.create_new_contact), true, Gravity.TOP);
                TutorialOverlay.getInstance().setCancelable(false);
            }
            break;
        case 2: //Status
            if(TutorialOverlay.getInstance().getDrawShadow())
            {
                TutorialOverlay.getInstance().showLegacyTarget(this, this.fab, this.getString(R.string.create_a_status), true, Gravity.TOP);
                TutorialOverlay.getInstance().setDrawShadow(false);
            }
            this.searchButton.setImageResource(R.drawable.ic_action_compose);
            break;
        case 3: //Call Log
            this.searchButton.setImageResource(R.drawable.ic_search_white_24dp);
            if(TutorialOverlay.getInstance().getTintTarget())
            {
                TutorialOverlay.getInstance().showLegacyTarget(this, this.fab, this.getString(R.string.make_prank_call), true, Gravity.TOP);
                TutorialOverlay.getInstance().setTintTarget(false);
            }
            // The first time page 3 is reached, the persisted prank-call tip is queued as well, on
            // top of any legacy hint.
            if(this.needsPrankCallTip)this.showPrankCallTip(100L);
            break;
        }
    }

    /**
     * Both controls are made visible first, so each case only needs to hide what its page does not
     * use. On page 1 the fab stays visible but is not clickable, and the floating actions menu
     * over it is what takes the taps. Pages 2 and 3 hide the menu and use the fab alone.
     */
    private void updateFabForPage(int position)
    {
        this.menu.setVisibility(View.VISIBLE);
        this.fab.setVisibility(View.VISIBLE);

        switch(position)
        {
        case 0: //Camera
            this.menu.setVisibility(View.GONE);
            this.fab.setVisibility(View.GONE);
            break;
        case 1: // Messages
            this.fab.setClickable(false);
            this.fab.setImageResource(R.drawable.ic_action_compose);
            break;
        case 2: // Statuses
            this.fab.setClickable(true);
            this.menu.setVisibility(View.GONE);
            this.fab.setImageResource(R.drawable.ic_camera_alt_white_24dp);
            break;
        case 3: // Calls
            this.fab.setClickable(true);
            this.menu.setVisibility(View.GONE);
            this.fab.setImageResource(R.drawable.ic_action_new_call);
        }
    }

    /**
     * A missing view is skipped without error. Both long click and click go to this activity.
     */
    private void registerMenuItem(int id)
    {
        View view = this.findViewById(id);

        if(view != null)
        {
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
        }
    }

    /**
     * Only acts while the menu is expanded. The clicked id is handed to the menu before it
     * collapses, and the FloatingMenuListener set in setupFloatingMenu handles these same ids.
     */
    private void selectMenuAction(int resId)
    {
        if(this.menu != null)
        {
            if(this.menu.isExpanded())
            {
                this.menu.setClickedButtonId(resId);
                this.menu.collapse();
            }
        }
    }

    /**
     * Page order here fixes the meaning of indices 0 to 3 used throughout this class. Page 0 is a
     * SettingsFragment given the title CAMERA.
     */
    private List<Fragment> createPageFragments()
    {
        List<Fragment> pages = new ArrayList();

        pages.add(SettingsFragment.newInstance("CAMERA"));
        pages.add(ContactFragment.newInstance(this.getString(R.string.chats).toUpperCase()));
        pages.add(StatusFragment.newInstance(this.getString(R.string.status).toUpperCase()));
        pages.add(CallLogFragment.newInstance(this.getString(R.string.calls).toUpperCase()));

        return pages;
    }

    private List<String> createPageTitles()
    {
        List<String> titles = new ArrayList();

        // The camera tab has no text title, and setupTabs gives it an icon instead.
        titles.add("");
        titles.add(this.getString(R.string.chats).toUpperCase());
        titles.add(this.getString(R.string.status).toUpperCase());
        titles.add(this.getString(R.string.calls).toUpperCase());

        return titles;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Returning false leaves long clicks unconsumed, so no long-press action is taken on the
        // registered menu items.
        return false;
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
        case R.id.tvAppName:
            // Opens the name editor with request code 1. The result returns through onTextSaved or
            // onTextCancelled.
            EditTextDialog.newInstance(1, "", this.getString(R.string.Whatsfake), true, this).show(this.getSupportFragmentManager(), EditTextDialog.class.getSimpleName());
            break;
        case R.id.ibMore:
            this.showOptionsMenu(view);
            break;
        case R.id.ibCompose:
            this.showWatchVideoDialog();
            break;
        case R.id.rlTouchOverlay:
            this.menu.collapse();
            break;
        // The fab acts only on pages 2 and 3. On page 1 it is not clickable, and on page 0 it is
        // hidden.
        case R.id.fabSupport:
            if(this.vp.getCurrentItem() == 2)this.openStatusEditor();
            else if(this.vp.getCurrentItem() == 3)this.openContactList();
            break;
        case R.id.ibSearch:
            // Search is offered only on the chats and calls pages. Elsewhere the same button opens
            // the watch-video dialog.
            if(this.vp.getCurrentItem() != 1 && this.vp.getCurrentItem() != 3)this.showWatchVideoDialog();
            else this.setSearchVisible(true);
            break;
        case R.id.ibSearchBack:
            this.setSearchVisible(false);
            break;
        case R.id.ibSearchClear:
            this.searchEditText.setText("");
            break;
        case R.id.fabCreateAccount:
        case R.id.fabCreateGroup:
            this.selectMenuAction(view.getId());
        }
    }

    private void openContactList()
    {
        ActivityNavigator.openContactList(this, null);
    }

    public void openStatusEditor()
    {
        ActivityNavigator.openEditStatus(this, null);
    }

    /**
     * Builds the overflow popup from the contacts options menu resource and fits its items to the
     * current page. Clear call log appears only on page 3, share screen is hidden on page 0, and
     * watch video is hidden once no-ads is unlocked.
     */
    private void showOptionsMenu(View anchor)
    {
        MenuBuilder menu = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);

        inflater.inflate(R.menu.contacts_options_menu, menu);

        MenuPopupHelper optionsMenu = new MenuPopupHelper(this, menu, anchor);

        // Makes the popup draw the items' icons, which a plain overflow popup would leave out.
        optionsMenu.setForceShowIcon(true);

        if(this.vp.getCurrentItem() == 3)menu.findItem(R.id.optClearCallLog).setVisible(true);
        else menu.findItem(R.id.optClearCallLog).setVisible(false);

        if(this.vp.getCurrentItem() == 0)menu.findItem(R.id.optShareScreen).setVisible(false);
        else menu.findItem(R.id.optShareScreen).setVisible(true);

        if(AdManager.getInstance().isNoAdsUnlocked())menu.findItem(R.id.optWatchVideo).setVisible(false);

        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem)
            {
                switch(menuItem.getItemId())
                {
                case R.id.optTakeSnapshot:
                    MainActivity.this.takeScreenshot(true);
                    return true;
                case R.id.optShareScreen:
                    MainActivity.this.shareScreenshot(true);
                    return true;
                case R.id.optClearCallLog:
                    MainActivity.this.confirmClearCallLog();
                    return true;
                case R.id.optRateThisApp:
                    AppLinkUtils.rateApp(MainActivity.this);
                    Analytics.logRate(MainActivity.class.getSimpleName());
                    return true;
                case R.id.optShare:
                    AppLinkUtils.shareApp(MainActivity.this);
                    Analytics.logShareApp(Analytics.SharePlatform.SHARE_INTENT);
                    return true;
                case R.id.optWatchVideo:
                    MainActivity.this.showWatchVideoDialog();
                    return true;
                default:
                    return false;
                }
            }

            @Override
            public void onMenuModeChange(MenuBuilder iMenuBuilder)
            {

            }
        });

        optionsMenu.show();
    }

    /**
     * With read-storage permission, posts the share task and drops any screenshot task still
     * queued, so repeated taps keep at most one pending. Without permission it asks under request
     * code 5005, but only when showPermissionDialog is true.
     */
    private void shareScreenshot(boolean showPermissionDialog)
    {
        if(PermissionHelper.getInstance().hasReadStoragePermission(this.getApplicationContext()))
        {
            if(this.handler == null)
            {
                this.handler = new Handler();
            }
            else
            {
                this.handler.removeCallbacksAndMessages(null);
            }

            // Posting, not calling directly, makes the capture run only after the current
            // menu-click handling has returned.
            this.handler.post(this.shareScreenshotTask);
        }
        else if(showPermissionDialog)
        {
            PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5005);
        }
    }

    private void launchShareActivity(String path)
    {
        ShareActivity.start(this, path, this.getCurrentScreenName());
    }

    /**
     * Maps the page to an analytics screen source for ShareActivity. Page 0 and any other index
     * give null; page 0 cannot share anyway, since the share option is hidden there.
     */
    private String getCurrentScreenName()
    {
        String result = null;

        try
        {
            switch(this.vp.getCurrentItem())
            {
                case 1:
                    result = Analytics.ScreenSource.CONTACTS.getValue();
                    break;
                case 2:
                    result = Analytics.ScreenSource.STATUS.getValue();
                    break;
                case 3:
                    result = Analytics.ScreenSource.CALL_LOG.getValue();
                    break;
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same flow as shareScreenshot, with request code 5004. It returns true only when the task was
     * posted, not when a permission request was made.
     */
    private boolean takeScreenshot(boolean showPermissionDialog)
    {
        boolean didScreenshot = false;

        if(PermissionHelper.getInstance().hasReadStoragePermission(this.getApplicationContext()))
        {
            if(this.handler == null)
            {
                this.handler = new Handler();
            }
            else
            {
                this.handler.removeCallbacksAndMessages(null);
            }

            this.handler.post(this.takeScreenshotTask);

            didScreenshot = true;
        }
        else if(showPermissionDialog)
        {
            PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5004);
        }

        return didScreenshot;
    }

    /**
     * Does nothing once no-ads is unlocked. Cancel just closes the dialog.
     */
    private void showWatchVideoDialog()
    {
        if(!AdManager.getInstance().isNoAdsUnlocked())
        {
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.keep_us_motivated)
                    .setMessage(R.string.watch_a_video)
                    .setPositiveButton(R.string.watch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            MainActivity.this.onWatchVideoConfirmed();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            }).show();
        }
    }

    /**
     * showSupportVideo comes from the superclass. The click is logged after the video is
     * requested.
     */
    private void onWatchVideoConfirmed()
    {
        this.showSupportVideo();

        Analytics.logSupportVideo(MainActivity.class.getSimpleName(), Analytics.UserAction.CLICK);
    }

    /**
     * Deletion runs only on the positive button, through the repository with the application
     * context.
     */
    private void confirmClearCallLog()
    {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.remove_call_logs)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        AppRepository.StatusRepository.clearCalls(MainActivity.this.getApplicationContext());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        }).show();
    }

    /**
     * Search replaces the tab strip in the same place. Hiding it also clears the text, which
     * publishes an empty filter through the text watcher, and closes the keyboard.
     */
    private void setSearchVisible(boolean visible)
    {
        if(visible)
        {
            this.tabLayout.setVisibility(View.GONE);
            this.search.setVisibility(View.VISIBLE);
            this.searchEditText.requestFocus();
        }
        else
        {
            this.tabLayout.setVisibility(View.VISIBLE);
            this.search.setVisibility(View.GONE);
            this.searchEditText.setText("");
            AppUtils.hideKeyboard(this, this.searchEditText);
        }
    }

    /**
     * Back steps out in layers: an open search closes first, then an expanded floating menu
     * collapses, then any page other than 1 returns to page 1. Only on page 1 with nothing open
     * does the default back run.
     */
    @Override
    public void onBackPressed()
    {
        if(this.search.getVisibility() == View.VISIBLE)
        {
            this.setSearchVisible(false);
        }
        else
        {
            try
            {
                if(this.menu.isExpanded())
                {
                    this.menu.collapse();
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if(this.vp.getCurrentItem() != 1)
                {
                    this.vp.setCurrentItem(1);
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            super.onBackPressed();
        }
    }

    /**
     * The request codes match those used by takeScreenshot (5004) and shareScreenshot (5005). The
     * retry passes false, so if permission is still missing it silently does nothing and does not
     * ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode)
        {
        case 5004:
            this.takeScreenshot(false);
            return;
        case 5005:
            this.shareScreenshot(false);
            return;
        default:
        }
    }

    /**
     * An empty result resets the name to the default string, not to blank. After saving, the
     * contact tip is offered if still due, with a longer delay that leaves time for the dialog to
     * close.
     */
    @Override
    public void onTextSaved(int requestCode, String result)
    {
        try
        {
            if(!TextUtils.isEmpty(result))
            {
                this.setAppName(result);
            }
            else
            {
                this.setAppName(this.getString(R.string.Whatsfake));
            }

            if(this.needsContactTip)
            {
                this.showContactTip(400L);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the name dialog still moves the tip chain on to the contact tip.
     */
    @Override
    public void onTextCancelled(int requestCode)
    {
        if(this.needsContactTip)
        {
            this.showContactTip(400L);
        }
    }

    /**
     * Called when the what's-new dialog closes, this continues the tip chain that onCreate defers
     * while that dialog is showing.
     */
    @Override
    public void onDismissed()
    {
        if(this.needsAppNameTip)
        {
            this.showAppNameTip();
        }
        else if(this.needsContactTip)
        {
            this.showContactTip(100L);
        }
    }

    /**
     * A tap on a highlighted tip target does what the target would do. The app name opens its
     * editor. On page 3 the fab opens the contact list. On page 1 the floating menu is expanded
     * instead, because the fab is not clickable there.
     */
    @Override
    public void onTargetClick(View target)
    {
        try
        {
            if(target == this.appNameView)
            {
                this.appNameView.performClick();
            }
            else if(target == this.fab)
            {
                if(this.vp.getCurrentItem() == 3)
                {
                    this.fab.performClick();
                }
                else if(this.vp.getCurrentItem() == 1)
                {
                    this.menu.expand();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onTargetLongClick(View target)
    {

    }

    /**
     * Dismissing any tip while the contact tip is due tries it again. showContactTip itself does
     * nothing unless page 1 is current.
     */
    @Override
    public void onTargetCancel(View target)
    {
        if(this.needsContactTip)
        {
            this.showContactTip(200L);
        }
    }

    /**
     * A tap outside the highlight is treated like a cancel and continues to the contact tip when
     * it is due.
     */
    @Override
    public void onOuterCircleClick(View target)
    {
        if(this.needsContactTip)
        {
            this.showContactTip(200L);
        }
    }
}
