/*
 * Runs the app's main screen: a navigation drawer, a two-tab pager of recorded-call lists, a
 * header that slides with list scrolling, a search action, a battery-optimization hint, and banner
 * and interstitial ads. onCreate binds the views and may forward a "GoToDetails" launch to the
 * player screen. It then asks the user to turn recording on if it is off, builds the drawer, and
 * builds the pager only once contacts and storage access are granted; if not,
 * onRequestPermissionsResult builds it later, with pagerReady preventing a second build. Drawer
 * taps do not act at once: each stores a Runnable in DrawerToggle, which posts it once the drawer
 * has slid fully closed. ScrollCallbacks events move the header between 0 and minus the toolbar
 * height, and an open search or a visible battery hint turns that off.
 */
package com.obbevel.callrecorder.view.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.ads.AdHelper;
import com.obbevel.callrecorder.model.DrawerItem;
import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;
import com.obbevel.callrecorder.util.RecorderSettings;
import com.obbevel.callrecorder.view.adapter.DrawerAdapter;
import com.obbevel.callrecorder.view.adapter.TabPagerAdapter;
import com.obbevel.callrecorder.view.actionmode.ActionModeHost;
import com.obbevel.callrecorder.view.fragment.BaseFragment;
import com.obbevel.callrecorder.view.fragment.RecordedCallsInbox;
import com.obbevel.callrecorder.view.fragment.SavedRecordedCalls;
import com.obbevel.callrecorder.view.widget.observallistview.ObservableListView;
import com.obbevel.callrecorder.view.widget.observallistview.ScrollCallbacks;
import com.obbevel.callrecorder.view.widget.observallistview.ScrollDirection;
import com.obbevel.callrecorder.view.widget.observallistview.ScrollUtils;
import com.obbevel.callrecorder.view.widget.pager.LockablePager;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as ActionModeHost: startActionMode animates the tab strip toward the action-mode
 * colors, setupToolbar animates back to the primary colors, and isActionModeShowing reports the
 * search flag.
 */
public class MainActivity extends ToolbarActivity implements ActionModeHost, ScrollCallbacks {

    /**
     * Passed with every runtime permission request made here, so onRequestPermissionsResult can
     * recognise its own result; any other request code matches no case of that switch and is
     * ignored there.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 102;
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.tabs)
    TabLayout mTabLayout;
    /**
     * The nested MyViewPager, which hides the soft keyboard whenever its current item is set.
     */
    @BindView(R.id.viewpager)
    MyViewPager mViewPager;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    /**
     * Moved only through translationY: 0 shows it fully, and minus the toolbar height slides the
     * toolbar part off screen.
     */
    @BindView(R.id.header)
    LinearLayout mHeaderView;
    @BindView(R.id.drawer_list)
    ListView mDrawerList;
    /**
     * Hidden in onStart, when all four permissions turn out granted, and after an activity result
     * once battery optimization is off; while it is VISIBLE, both scroll callbacks return early.
     */
    @BindView(R.id.battery_optimization_hint)
    FrameLayout mBatteryOptHint;

    @BindView(R.id.close_bat_opt_hint)
    FrameLayout mCloseBatOpt;

    @BindView(R.id.battery_optimization_txt)
    TextView mBatteryOptHintTxt;

    @BindView(R.id.battery_optimization_details_txt)
    TextView mBatteryOptHintDetailsTxt;
    /**
     * Null until setupViewPager runs; getCurrentFragment returns null in that case.
     */
    TabPagerAdapter pagerAdapter;

    RecorderSettings recordingPrefs;
    private AlertDialog dialog;
    /**
     * True while the search action view is expanded or its search button was clicked; it pauses
     * header scrolling and is what isActionModeShowing returns. Collapse, close and
     * setOverlayVisible clear it.
     */
    private boolean searchActive;
    private DrawerToggle drawerToggle;
    /**
     * Scroll offset that counts as header position 0 during a drag; the header's translation is
     * minus (scrollY minus scrollBase), clamped. Reset to 0 on each change of scroll direction.
     */
    private int scrollBase;
    private MenuItem searchMenuItem;
    /**
     * Index of the selected tab as last recorded by onPageSelected; getCurrentFragment uses it to
     * choose which fragment to filter or refresh.
     */
    private int currentPage;
    private FrameLayout adContainer;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private boolean interstitialShown;
    /**
     * Set by setupViewPager so the permission callback does not build and attach a second adapter.
     */
    private boolean pagerReady;
    /**
     * Maps drawer rows by position: 0 opens settings (or the interstitial first), 1 opens a store
     * listing, 3 opens the about screen, and every other row goes to handleDrawerSelection, which
     * acts only for 2.
     */
    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Runnable pendingRunnable;
            switch (position) {
                case 0:
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // While interstitialAd.isLoaded() is true and interstitialShown is false,
                            // interstitialAd.show() is called instead of opening settings. The
                            // listener's onAdClosed() override in onCreate then starts SettingsActivity.
                            // Only the listener's onAdOpened() sets interstitialShown; after that this path
                            // always opens settings directly.
                            if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialShown) {
                                interstitialAd.show();
                            } else {
                                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(settings);
                            }
                            drawerToggle.clearPendingAction();
                        }
                    };
                    break;
                case 1:
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            CallRecorderUtils.openMarketPage(MainActivity.this, "com.obbevel.applocker2");
                        }
                    };
                    break;
                case 3:
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent about = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(about);
                        }
                    };
                    break;
                default:
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            handleDrawerSelection(position);
                            drawerToggle.clearPendingAction();

                        }
                    };
            }
            // The action is stored before the drawer closes; DrawerToggle posts it when the slide
            // offset reaches 0, and drops it if the drawer opens fully again first.
            drawerToggle.setPendingAction(pendingRunnable);
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    };

    /**
     * Gives the query to the page's BaseFragment; null is passed when search collapses. Does
     * nothing before the pager exists.
     */
    private void filterCurrentFragment(String query) {
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.filter(query);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener);
        builder.create().show();
    }

    /**
     * Checks audio, phone state, contacts and storage, and collects the ones not granted. Returns
     * true only when all four are granted. It asks the system only when the list is non-empty, the
     * context is an AppCompatActivity and requestIfMissing is true, so passing false makes it a
     * plain check. Example: with only contacts denied it requests an array holding just
     * READ_CONTACTS and returns false.
     */
    public static boolean requestPermissionsIfMissing(Context context,boolean requestIfMissing) {
        int permissionRecordAudio = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO);
        int permissionReadPhoneState = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        int permissionReadContacts = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS);
        int permissionWriteStorage = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> requestedPermissions = new ArrayList<>();

        if (permissionReadContacts != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.READ_CONTACTS);

        }
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.RECORD_AUDIO);

        }
        if (permissionReadPhoneState != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.READ_PHONE_STATE);

        }
        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        // The cast to Activity needs an activity context; any other context only gets the boolean
        // back.
        if (!requestedPermissions.isEmpty() && context instanceof AppCompatActivity) {
            if(requestIfMissing) {
                ActivityCompat.requestPermissions((Activity) context, requestedPermissions.toArray(new String[requestedPermissions.size()]),
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
        return requestedPermissions.isEmpty();
    }

    /**
     * Called for every drawer position the listener does not handle itself; only 2 does anything,
     * opening a store search by publisher.
     */
    private void handleDrawerSelection(int position) {
        if (position == 2) {
            CallRecorderUtils.openUrl(this, "market://search?q=pub:SamplePublisher");
        }
    }

    private void updateToolbarState(boolean isHeaderShown) {
        int toolbarHeight = mToolbar.getHeight();
    }

    /**
     * Before Android M there is no battery-optimization setting, so the result is true there; the
     * short-circuit also keeps isIgnoringBatteryOptimizations, which needs API 23, from being
     * called on older devices.
     */
    private boolean isBatteryOptimizationDisabled() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return  (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                pm.isIgnoringBatteryOptimizations(packageName));
    }

    private void hideBatteryOptHint() {
        mBatteryOptHint.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for this request code re-checks the setting, and the hint is hidden once
        // the app is exempt.
        if (requestCode == -20) {
            if(isBatteryOptimizationDisabled()){
                hideBatteryOptHint();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press reaches the default behaviour.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come after setContentView and before any @BindView field is read, since the binding
        // fills those fields from the inflated layout.
        ButterKnife.bind(this);
        // Open the call details screen when launched with the "GoToDetails" action
        Intent intent = getIntent();
        if (intent != null && "GoToDetails".equals(intent.getAction())) {
            AppLog.logInfo("GoToDetails", "true");
            Intent detailsIntent = new Intent(MainActivity.this, CallPlayerActivity.class);
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The player gets the same extras as the launch intent; FLAG_ACTIVITY_NO_HISTORY keeps
            // it off the back stack once the user leaves it.
            detailsIntent.putExtras(intent.getExtras());
            startActivity(detailsIntent);
        }

        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        adView = (AdView) findViewById(R.id.adView);
        ViewCompat.setElevation(mHeaderView, getResources().getDimension(R.dimen.toolbar_elevation));
        // recordingPrefs must be set before checkRecordingEnabled reads it.
        recordingPrefs = RecorderSettings.getInstance(this);

        checkRecordingEnabled();


        // Creates drawerToggle, which onPostCreate's syncState and the drawer click listener both
        // need.
        setupDrawer();

        //setup interstitial ad
        interstitialAd = AdHelper.createInterstitialAd(this, new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AppLog.logInfo("Interstitial::", "closed");

                // Settings opens after the ad is dismissed, so the drawer's first settings tap
                // reaches it by way of the ad.
                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settings);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                interstitialShown = true;
            }
        });
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Only contacts and storage are needed to build the pager; the hint is hidden along with
        // it.
        if (hasRequiredPermissions()) {
            setupViewPager();
            hideBatteryOptHint();
        }
        // Still asks for any of the four permissions that are missing, such as audio, even when
        // the pager was just built.
        requestPermissionsIfMissing(this, true);
        loadBannerAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu
                .findItem(R.id.action_search);
        // Kept so setOverlayVisible can collapse the search view later.
        this.searchMenuItem = searchItem;
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        MainActivity.this.searchActive = false;

                        // Collapsing clears the filter by passing null to the current page.
                        filterCurrentFragment(null);

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        searchActive = true;
                        return true;
                    }
                });
        // Get the SearchView and set the searchable configuration
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on every keystroke with the text trimmed, so "  abc " filters as "abc"
                // and spaces alone filter as an empty string.
                filterCurrentFragment(s.trim());
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchActive = false;
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchActive = true;

            }
        });

        // Links the view to this activity's searchable configuration from the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Reaches the search field's internal text view by its support-library id to set the hint
        // text and the text colors.
        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchText.setHint(R.string.search_hint);

        searchText.setHintTextColor(Color.parseColor("#b6b6b6"));
        searchText.setTextColor(Color.WHITE);
        View searchPlate = searchView.findViewById(R.id.search_plate);


        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        ImageView voiceButton = (ImageView) searchView.findViewById(R.id.search_voice_btn);
        ImageView iv = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is destroyed with the activity; the recording prompt is dismissed so its
        // window does not stay attached after the activity is gone.
        if (adView != null) {
            adView.destroy();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        // The search item is consumed here, since expanding its action view does the work; every
        // other item, home included, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                retVal = true;
                break;
            case android.R.id.home:
            default:
                retVal = super.onOptionsItemSelected(item);

                break;
        }
        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer indicator to the drawer's restored open or closed state; needs
        // drawerToggle from onCreate.
        drawerToggle.syncState();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Builds the pager the first time contacts and storage are both granted, whatever
                // else was refused.
                if (!pagerReady && hasRequiredPermissions()) {
                    setupViewPager();
                }

                // Re-checks all four permissions without requesting again. If some are still
                // missing and the system would show a rationale for any of them, the user gets a
                // dialog whose OK button asks again; after a "don't ask again" refusal no
                // rationale is shown, so neither is the dialog.
                if (!requestPermissionsIfMissing(this, false)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            ) {
                        showConfirmDialog(getString(R.string.permissions_hint), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestPermissionsIfMissing(MainActivity.this,true);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        });
                    }
                }else{
                    hideBatteryOptHint();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When search is not open, this collapses the search item and clears the flag.
        if (!searchActive) {
            setOverlayVisible(true);
        }
        // The hint is hidden on every start, whatever the battery setting.
        mBatteryOptHint.setVisibility(View.GONE);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        AppLog.logInfo("ObservallListView::", scrollY + ", " + firstScroll + ", " + dragging);
        // The header stays put while search is open or the battery hint is visible.
        if (searchActive||mBatteryOptHint.getVisibility()==View.VISIBLE) {
            return;
        }

        // Only finger drags move the header here; snapping to an end is left to
        // onScrollDirectionChanged.
        if (dragging) {

            int toolbarHeight = mToolbar.getHeight();
            float currentHeaderTranslationY = ViewHelper.getTranslationY(mHeaderView);
            // On the first drag event, the base is reset only if the header is not already fully
            // hidden. Example, toolbar 56: with the header at 0, a first drag at scrollY 100 sets
            // base 100; at 130 the header goes to -30, at 200 it is clamped to -56, and back at 80
            // it is clamped to 0.
            if (firstScroll) {
                if (-toolbarHeight < currentHeaderTranslationY) {
                    scrollBase = scrollY;
                }
            }

            // The header background is cleared to transparent while a drag moves it.
            mHeaderView.setBackgroundColor(Color.TRANSPARENT);

            float translationY = ScrollUtils.clamp(-(scrollY - scrollBase), -toolbarHeight, 0);


            // Stops any running show or hide animation so it cannot overwrite the position set by
            // the drag.
            ViewPropertyAnimator.animate(mHeaderView).cancel();

            ViewHelper.setTranslationY(mHeaderView, translationY);
        }
    }

    @Override
    public void onScrollDirectionChanged(ScrollDirection scrollDirection) {
        // Same guard as onScrollChanged.
        if (searchActive|| mBatteryOptHint.getVisibility()==View.VISIBLE) {
            return;
        }
        // Resetting the base makes the next drag measure from the list's own offset until a first
        // scroll sets it again.
        scrollBase = 0;
        // Uses the pager's current item directly and reads the list wrapped inside that page's
        // sticky-header view; every step returns quietly if a view is missing.
        Fragment fragment = pagerAdapter.getItem(mViewPager.getCurrentItem());
        if (fragment != null) {
            View fragmentView = fragment.getView();
            if (fragmentView != null) {
                int toolbarHeight = mToolbar.getHeight();
                StickyListHeadersListView listView = (StickyListHeadersListView) fragmentView.findViewById(R.id.sticky_list_view);
                if (listView != null) {
                    ObservableListView obsListView = (ObservableListView) listView.getWrappedList();
                    if (obsListView != null) {
                        int currentScrollY = obsListView.getCurrentScrollY();
                        AppLog.logInfo("ScrollY", currentScrollY + ", " + scrollDirection);
                        // DOWN always shows the header. UP hides it only once the list is scrolled
                        // at least one toolbar height, so with toolbar 56 a scrollY of 30 shows it
                        // and 60 hides it. Any other direction leaves a header resting at either
                        // end alone and snaps a half-moved one back to shown.
                        if (scrollDirection == ScrollDirection.DOWN) {
                            // Scrolling down
                            showHeader();
                        } else if (scrollDirection == ScrollDirection.UP) {
                            // Scrolling up
                            if (toolbarHeight <= currentScrollY) {
                                hideHeader();
                            } else {
                                showHeader();
                            }
                        } else {

                            if (isHeaderShown() || isHeaderHidden()) {
                                updateToolbarState(isHeaderShown());
                            } else {
                                showHeader();
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    public void setOverlayVisible(boolean visible) {
        // Collapsing fires onMenuItemActionCollapse, which also clears the filter; with false only
        // the flag is cleared.
        if (visible && searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        searchActive = false;
    }

    @Override
    public void onSearchReset() {

    }

    @SuppressWarnings("deprecation")
    @Override
    public ActionMode startActionMode(ActionMode.Callback action) {
        // Starts a support action mode; if none is returned, no colors change and null goes back
        // to the caller.
        ActionMode actionMode = super.startSupportActionMode(action);
        if (actionMode != null) {
            // The tab strip fades from the primary color to the action-mode color over 300 ms,
            // while the status bar color is set at once.
            int colorFrom = ContextCompat.getColor(this, R.color.colorPrimary);
            int colorTo = ContextCompat.getColor(this, R.color.actionModeColorPrimary);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300); // milliseconds
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mTabLayout.setBackgroundColor((int) animator.getAnimatedValue());
                }

            });
            // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
            // status bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                if (window != null) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.actionModePrimaryDark));
                }
            }
            colorAnimation.start();
        }
        return actionMode;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setupToolbar() {
        // The reverse of startActionMode: the tab strip fades from the action-mode color back to
        // the primary color and the status bar returns to the primary dark color.
        int colorFrom = ContextCompat.getColor(this, R.color.actionModeColorPrimary);
        int colorTo = ContextCompat.getColor(this, R.color.colorPrimary);


        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                mTabLayout.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }

        colorAnimation.start();
    }

    @Override
    public boolean isActionModeShowing() {
        // Reports the search state, so an open search counts as a showing action mode.
        return searchActive;
    }


    private void setupDrawer() {
        // Titles and icons are parallel arrays read by index; the titles' length sets the row
        // count, and these indices are the positions the click listener switches on.
        String[] drawerTitles = getResources().getStringArray(R.array.drawer_titles);
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.drawer_icons);
        mDrawerList.setOnItemClickListener(drawerItemClickListener);
        List<DrawerItem> drawerItems = new ArrayList<>();
        for (int i = 0; i < drawerTitles.length; i++) {
            String title = drawerTitles[i];
            // A missing icon at index i gives -1 here instead of throwing.
            int icon = drawerIcons.getResourceId(i, -1);
            drawerItems.add(new DrawerItem(title, icon));
        }
        // The TypedArray is recycled once all icon ids have been read into DrawerItem objects.
        drawerIcons.recycle();
        DrawerAdapter drawerAdapter = new DrawerAdapter(this, drawerItems);
        mDrawerList.setAdapter(drawerAdapter);

        // Added as a drawer listener so its slide and open callbacks run the pending drawer
        // actions.
        drawerToggle = new DrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(drawerToggle);
    }

    private BaseFragment getCurrentFragment() {
        if (pagerAdapter != null) {
            // Chooses by currentPage, not the pager's current item; a fragment that is not a
            // BaseFragment gives null.
            Fragment fragment = pagerAdapter.getItem(currentPage);
            if (fragment != null && fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }

    private void refreshCurrentFragment() {
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.refresh();
        }
    }

    private boolean isHeaderShown() {
        // Exact float comparisons: a header stopped partway through a drag is neither shown nor
        // hidden.
        return ViewHelper.getTranslationY(mHeaderView) == 0;
    }

    private boolean isHeaderHidden() {
        return ViewHelper.getTranslationY(mHeaderView) == -mToolbar.getHeight();
    }

    private void showHeader() {
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        // Animates only when the header is not already at 0, cancelling any running animation so
        // the two do not fight; 200 ms.
        if (headerTranslationY != 0) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(0.0F).setDuration(200L).start();
        }
        updateToolbarState(true);
    }

    private void hideHeader() {
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        int toolbarHeight = mToolbar.getHeight();
        // Same pattern as showHeader, with minus the toolbar height as the target.
        if (headerTranslationY != -toolbarHeight) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(-toolbarHeight).setDuration(200L).start();
        }
        updateToolbarState(false);
    }

    private void checkRecordingEnabled() {
        // The prompt appears only while recording is disabled in the settings; Enable saves true,
        // and Cancel or back just dismiss it.
        if (!this.recordingPrefs.isEnableRecording()) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setMessage(R.string.call_recording_not_enabled_message)
                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.this.recordingPrefs.setEnableRecording(true);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            build.setCancelable(true);
            // Kept in a field so onDestroy can dismiss it; it is not shown if the activity is
            // already finishing.
            this.dialog = build.create();
            if (!this.isFinishing()) {
                this.dialog.show();
            }
        }
    }

    private boolean hasRequiredPermissions() {
        int permissionReadContacts = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);
        int permissionWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> grantedPermissions = new ArrayList<>();
        if (permissionReadContacts == PackageManager.PERMISSION_GRANTED) {

            grantedPermissions.add(Manifest.permission.READ_CONTACTS);
        }
        if (permissionWriteStorage == PackageManager.PERMISSION_GRANTED) {

            grantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Only two of the four permissions are checked here, so a size of 2 means contacts and
        // storage are both granted.
        return grantedPermissions.size() == 2;
    }

    private void loadBannerAd() {
        AdHelper.loadBanner(adView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i("AdLoaded", "loaded");
                // The container and the banner become visible only in the listener's onAdLoaded() callback;
                // a failed load only logs.
                adContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i("AdLoaded", "failed");
            }
        });
    }

    private void setupViewPager() {
        pagerReady = true;
        // A limit of 2 keeps both tab pages alive when they are off screen.
        mViewPager.setOffscreenPageLimit(2);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Order sets the tab index: the inbox is 0 and saved calls are 1.
        pagerAdapter.addFragment(new RecordedCallsInbox(), getResources().getString(R.string.inbox));
        pagerAdapter.addFragment(new SavedRecordedCalls(), getResources().getString(R.string.saved));
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs brings the header back and closes any open search.
                if (!isHeaderShown()) {
                    showHeader();
                }
                if (searchActive) {
                    setOverlayVisible(true);
                }
                // Because currentPage is assigned after this call, the refresh acts on the page
                // being left and currentPage points to the new page only afterwards.
                refreshCurrentFragment();
                currentPage = position;
            }
        });


        // Creates one tab per adapter page, using the titles passed to addFragment.
        mTabLayout.setupWithViewPager(mViewPager);


        // Iterate over all tabs and set a click listener

        try {
            // Reaches the tab strip as the TabLayout's first child to put a listener on each tab
            // view; any exception is only printed, leaving the tabs without re-tap handling.
            LinearLayout mTabStrip = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                View tabView = mTabStrip.getChildAt(i);
                tabView.setOnClickListener(new TabClickListener(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pager used by the layout; its setCurrentItem casts getContext() to Activity, so it must be
     * inflated with an activity context.
     */
    public static class MyViewPager extends LockablePager {

        public MyViewPager(Context context) {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setCurrentItem(int item) {
            // Hides the keyboard before every programmatic page change through this overload.
            CallRecorderUtils.hideKeyboard((Activity) getContext());
            super.setCurrentItem(item);
        }
    }

    /**
     * Acts only when the tapped tab is already selected: its page scrolls to the top and the
     * header slides back in.
     */
    private class TabClickListener implements View.OnClickListener {
        int position;

        TabClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (position == mViewPager.getCurrentItem()) {
                Fragment fragment = pagerAdapter.getItem(position);
                if (fragment != null && fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).scrollToTop();
                }
                showHeader();
            }
        }
    }

    /**
     * Defers drawer menu actions until the drawer has finished closing and drops them if it is
     * reopened.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        /**
         * Created on the thread that builds the toggle, so posted actions run on that thread's
         * looper.
         */
        Handler handler = new Handler();
        Runnable pendingAction;

        DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Opening the drawer fully cancels any choice not yet run.
            clearPendingAction();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            AppLog.logInfo("SlidingDrawer:", "" + slideOffset);
            // The current page is refreshed on every slide event, whether opening or closing.
            refreshCurrentFragment();
            // An offset of exactly 0 means the drawer has come to rest closed. The pending action
            // is posted rather than run, so it executes after this callback returns, and cleared,
            // so a later close does not post it again. An offset of 1 means it opened fully
            // again, so an earlier choice is dropped.
            if (slideOffset == 0) {
                if (pendingAction != null) {
                    handler.post(pendingAction);
                    clearPendingAction();

                    // Clears the search flag once a drawer choice is posted.
                    setOverlayVisible(false);
                }

            } else if (slideOffset == 1) {
                clearPendingAction();
            }
            super.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
        }

        /**
         * Also called from inside the settings and default drawer actions, which clear it
         * themselves once they run.
         */
        void clearPendingAction() {
            if (pendingAction != null) {
                pendingAction = null;
            }
        }

        void setPendingAction(Runnable pendingAction) {
            this.pendingAction = pendingAction;
        }

    }
}
