/*
 * Hosts the app's main screen: a toolbar, a navigation drawer whose entries swap content fragments
 * into R.id.container, and a drawer footer that offers log in or log out depending on saved
 * credentials. onCreate first collects the views into a Holder, then sets up the toolbar and
 * drawer, which both read those Holder fields, and opens the news list. Drawer taps go through
 * onMenuItemClicked, which checks the menu entry, sets the toolbar title from the same index in
 * the nav_drawer_items array, and calls openFragment. openFragment records the fragment for
 * onBackPressed. The footer is rebuilt from Storage on resume and whenever the drawer settles open
 * or closed.
 */
package my.ajax.com.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import my.ajax.com.R;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.dialogs.CustomDialog;
import my.ajax.com.fragments.AboutFragment;
import my.ajax.com.fragments.CompetitieFragment;
import my.ajax.com.fragments.ForumStateFragment;
import my.ajax.com.fragments.NewsListFragment;
import my.ajax.com.fragments.ProgrammFragment;
import my.ajax.com.fragments.SettingsFragment;
import my.ajax.com.fragments.StandFragment;
import my.ajax.com.fragments.UserScoreFragment;
import my.ajax.com.push.PushManager;
import my.ajax.com.utils.Storage;

/**
 * Extends BaseActivity, whose static sAppIsPaused flag this activity sets in onResume and onPause.
 */
public class MainActivity extends BaseActivity
{
    public static final String TAG = MainActivity.class.getSimpleName();
    private Holder mHolder;
    /**
     * Shared by setLogIn and setLogOut for the footer label. It is assigned in onCreate only after
     * setNavigationDrawer has drawn the footer once, and onResume draws the footer again with it
     * afterwards.
     */
    private static Typeface sTypeface;
    /**
     * Last fragment passed to openFragment. onBackPressed reads it to choose between returning to
     * the news list and the default back behavior.
     */
    private Fragment mLastFragment;
    private Boolean mPopupShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before setContentView. It only shows dialog fragments through the support fragment
        // manager, so it does not depend on this activity's layout. A recreated activity gets the
        // prompts it showed back from its saved state, so only a fresh one shows them.
        if (savedInstanceState == null)
            popupDialog();

        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_main);

        // Phones are locked to portrait. Devices whose isTablet resource is true keep whatever
        // orientation the system allows.
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run before setUpToolbar and setNavigationDrawer, because both read the views this
        // stores in mHolder.
        initViews();
        setUpToolbar();
        setNavigationDrawer();

        // Loaded from assets again on every creation and kept in the static field.
        sTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        // setup start fragment
        openFragment(new NewsListFragment());

        PushManager.getInstance(this).onCreate();
    }

    /**
     * Replaces the container's content without adding to the back stack, so the system back button
     * never pops these fragments. onBackPressed handles the return to the news list through
     * mLastFragment instead.
     */
    public void openFragment(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();

        mLastFragment = fragment;
    }


    /**
     * The title shows in the custom toolbar_title TextView, not in the action bar's own title.
     * Index 0 names the first drawer entry, which matches the news list that onCreate opens.
     */
    private void setUpToolbar()
    {
        setSupportActionBar(mHolder.mToolbar);
        setToolbarTitle(0);
    }

    /**
     * Looks each view up once into mHolder and reads the logged-in flag from Storage, which
     * setFooter later consults.
     */
    private void initViews()
    {
        mHolder = new Holder();
        mHolder.mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mHolder.mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mHolder.mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mHolder.mNavigationDrawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        // Placed after the navigation view and drawer layout are assigned, because the listener it
        // installs uses both.
        setNavigationListener();
        mHolder.mFooterUserLayout = (LinearLayout) findViewById(R.id.footer_user_layout);
        mHolder.mFooterLogLayout = (LinearLayout) findViewById(R.id.footer_log_layout);
        mHolder.mFooterLogTxt = (TextView) findViewById(R.id.footer_log_txt);
        mHolder.mFooterUserName = (TextView) findViewById(R.id.footer_user_name);
        mHolder.mLogImageView = (ImageView) findViewById(R.id.footer_log_icn);
        mHolder.isUserLoggedIn = Storage.isCredentialsSaved(this); // is current user logged in

    }

    private void setNavigationListener()
    {
        // Checks the first entry so the drawer matches the news list shown at start.
        mHolder.mNavigationView.getMenu().getItem(0).setChecked(true);

        // toggle the checked state of the tapped item
        mHolder.mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                // For the eight handled ids, onMenuItemClicked checks the item at the matching
                // index again, so this toggle only decides the checked state for other ids.
                if (menuItem.isChecked())
                    menuItem.setChecked(false);
                else menuItem.setChecked(true);

                // close drawer when item is tapped
                mHolder.mNavigationDrawerLayout.closeDrawers();

                // handle navigation
                return onMenuItemClicked(menuItem.getItemId());
            }
        });
    }

    /**
     * Draws the footer once, then installs a drawer toggle that re-reads the saved credentials
     * each time the drawer settles. A log in or log out done elsewhere therefore shows the next
     * time the drawer opens or closes.
     */
    private void setNavigationDrawer()
    {
        setFooter();
        mHolder.mNavigationDrawerToggle = new ActionBarDrawerToggle(this, mHolder.mNavigationDrawerLayout, mHolder.mToolbar, R.string.drawer_open, R.string.drawer_close)
        {
            //Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

                mHolder.isUserLoggedIn = Storage.isCredentialsSaved(getApplicationContext());
                setFooter();
            }

            //Called when a drawer has settled in a completely closed state.

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);

                mHolder.isUserLoggedIn = Storage.isCredentialsSaved(getApplicationContext());
                setFooter();
            }
        };
        mHolder.mNavigationDrawerLayout.setStatusBarBackground(R.color.primary);
        mHolder.mNavigationDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mHolder.mNavigationDrawerLayout.setDrawerListener(mHolder.mNavigationDrawerToggle);
        // Sets the toolbar's drawer indicator to match whether the drawer is currently open.
        mHolder.mNavigationDrawerToggle.syncState();
    }

    /**
     * Maps a drawer item id to its fragment. Each case sends an analytics menu event through
     * AjaxApplication, checks the drawer item at a fixed index, and takes the toolbar title from
     * the same index of nav_drawer_items, so the menu order, the array order and these indices
     * must stay aligned. For example, drawer_stand checks item 1, shows nav_drawer_items[1] and
     * opens StandFragment. An unknown id returns false and leaves the content unchanged, which
     * tells NavigationView not to mark the item as selected.
     */
    private boolean onMenuItemClicked(int id)
    {
        // handle navigation
        Fragment fragment = null;
        Intent intent = null;
        boolean fragmentOpened = false, activityStarted = false;

        switch (id)
        {
            case R.id.drawer_nieuws:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_news_list_clicked));

                mHolder.mNavigationView.getMenu().getItem(0).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new NewsListFragment();
                setToolbarTitle(0);
                fragmentOpened = true;
                break;

            case R.id.drawer_stand:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_stand_clicked));

                mHolder.mNavigationView.getMenu().getItem(1).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new StandFragment();
                setToolbarTitle(1);
                fragmentOpened = true;
                break;

            case R.id.drawer_programma:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_programma_clicked));

                mHolder.mNavigationView.getMenu().getItem(2).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new ProgrammFragment();
                setToolbarTitle(2);
                fragmentOpened = true;
                break;

            case R.id.drawer_competitie:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_competitie_clicked));

                mHolder.mNavigationView.getMenu().getItem(3).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new CompetitieFragment();
                setToolbarTitle(3);
                fragmentOpened = true;
                break;

            case R.id.drawer_instellingen:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_instellingen_clicked));

                mHolder.mNavigationView.getMenu().getItem(4).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new SettingsFragment();
                setToolbarTitle(4);
                fragmentOpened = true;
                break;

            case R.id.drawer_over:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_about_clicked));

                mHolder.mNavigationView.getMenu().getItem(5).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new AboutFragment();
                setToolbarTitle(5);
                fragmentOpened = true;
                break;

            case R.id.drawer_forum:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_forum_status_clicked));

                mHolder.mNavigationView.getMenu().getItem(6).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new ForumStateFragment();
                setToolbarTitle(6);
                fragmentOpened = true;
                break;

            case R.id.drawer_score:
                ((AjaxApplication) getApplication()).sendMenuClickEvent(getResources().getString(R.string.nav_user_score_clicked));

                mHolder.mNavigationView.getMenu().getItem(7).setChecked(true);
                Log.d(TAG, "Navigation drawer item id: " + id);
                fragment = new UserScoreFragment();
                setToolbarTitle(7);
                fragmentOpened = true;
                break;

        }

        if (activityStarted)
        {
            startActivity(intent);
            return true;
        } else if (fragmentOpened)
        {
            openFragment(fragment);
            return true;
        }
        return false;
    }

    /**
     * Holds the views found in initViews and the logged-in flag that setFooter reads. The activity
     * and its anonymous listeners write these fields directly.
     */
    private class Holder
    {
        Toolbar mToolbar;
        TextView mToolbarTitle;
        NavigationView mNavigationView;
        DrawerLayout mNavigationDrawerLayout;
        ActionBarDrawerToggle mNavigationDrawerToggle;
        LinearLayout mFooterUserLayout;
        LinearLayout mFooterLogLayout;
        TextView mFooterLogTxt;
        TextView mFooterUserName;
        ImageView mLogImageView;

        /**
         * Refreshed from Storage in initViews, in onResume and on each drawer open or close. The
         * log-out click sets it to false.
         */
        boolean isUserLoggedIn = false;
    }

    /**
     * position indexes nav_drawer_items, and a value past the end of the array throws
     * ArrayIndexOutOfBoundsException. Every call also hides the action bar's own title, so only
     * the custom TextView shows a title.
     */
    private void setToolbarTitle(int position)
    {
        String navigationDrawerItems[] = getResources().getStringArray(R.array.nav_drawer_items);
        mHolder.mToolbarTitle.setText(navigationDrawerItems[position]);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Shows the prompts for the current run count. mPopupShown stops a second call on this activity
     * instance from showing them again. Examples: run 1 shows rank and push, run 2 shows like, run
     * 25 shows rate (if not yet rated) and share, run 50 shows rate and rank.
     */
    private void popupDialog()
    {
        if(!mPopupShown)
        {
            mPopupShown = true;

            int runCounter = Storage.getRunCount();

            // popup rating
            if (!Storage.isRated(this))
            {
                // The rate check is separate from the else-if chain below, so it can add a dialog
                // to any branch. On every fifth run while unrated (5, 10, 15, ...) it shows one:
                // run 15 gives rate and rank, and run 100 gives rate and rank. A count of 0 also
                // passes this test.
                if((runCounter % 5) == 0)
                {
                    DialogFragment dialogFragment = new CustomDialog().newInstance(CustomDialog.DIALOG_RATE);
                    dialogFragment.show(getSupportFragmentManager(), CustomDialog.TAG);
                }
            }

            // popups push and ranking
            if(runCounter == 1)
            {
                // Both dialogs use the same tag; both are shown on the first run.
                DialogFragment dialogFragment = new CustomDialog().newInstance(CustomDialog.DIALOG_RANK);
                dialogFragment.show(getSupportFragmentManager(), CustomDialog.TAG);

                DialogFragment dialogFragment2 = new CustomDialog().newInstance(CustomDialog.DIALOG_PUSH);
                dialogFragment2.show(getSupportFragmentManager(), CustomDialog.TAG);
            }
            // popup like on the second run
            else if(runCounter == 2)
            {
                DialogFragment dialogFragment = new CustomDialog().newInstance(CustomDialog.DIALOG_LIKE);
                dialogFragment.show(getSupportFragmentManager(), CustomDialog.TAG );
            }
            // ranking every some times...
            else if(
                    runCounter == 15
                 || runCounter == 50
                 || runCounter == 75
                 || ((runCounter % 100) == 0)
               )
            {
                // Reached on runs 15, 50 and 75 and on every multiple of 100 (100, 200, ...). Run
                // 25 is not in this list, so it falls through to the share branch.
                DialogFragment dialogFragment = new CustomDialog().newInstance(CustomDialog.DIALOG_RANK);
                dialogFragment.show(getSupportFragmentManager(), CustomDialog.TAG);
            }
            // share stuff every some times...
            else if(runCounter == 25)
            {
                DialogFragment dialogFragment = new CustomDialog().newInstance(CustomDialog.DIALOG_SHARE);
                dialogFragment.show(getSupportFragmentManager(), CustomDialog.TAG);
            }
        }
    }

    // footer log user setup -----------------------------------------------------------------

    private void setFooter()
    {
        // Uses only the cached flag. Callers must refresh isUserLoggedIn from Storage first
        // whenever it may be out of date.
        if(mHolder.isUserLoggedIn)
          setLogOut();
        else setLogIn();
    }

    /**
     * Shows the logged-in footer: the first saved credential as the user name, plus a log-out
     * label and icon. Each call replaces the footer's click listener, so the footer follows
     * whichever of setLogIn or setLogOut ran last. The listener clears the credentials, shows a
     * toast and switches the footer to log-in mode at once, without waiting for the drawer to
     * close.
     */
    public void setLogOut()
    {
        mHolder.mFooterUserLayout.setVisibility(View.VISIBLE);
        // Indexes element 0, so Storage.getCredentials must return at least one entry. setFooter
        // only calls this while credentials are saved.
        mHolder.mFooterUserName.setText(Storage.getCredentials(this)[0]);
        mHolder.mFooterLogTxt.setText(getString(R.string.nav_draw_logout));
        mHolder.mFooterLogTxt.setTypeface(sTypeface);

        mHolder.mLogImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icn_logout_red));
            mHolder.mFooterLogLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Storage.clearCredentials(getApplicationContext());
                    Toast.makeText(getApplicationContext(), getString(R.string.nav_drawer_toast_msg), Toast.LENGTH_SHORT).show();
                    mHolder.isUserLoggedIn = false;
                    setLogIn();
                }
            });
    }

    /**
     * Hides the user row and makes the footer open LogInActivity. The login result is not read
     * back here. onResume rebuilds the footer when this activity returns to the foreground.
     */
    public void setLogIn()
    {
        mHolder.mFooterUserLayout.setVisibility(View.GONE);
        mHolder.mFooterLogTxt.setText(getString(R.string.nav_draw_login));
        mHolder.mFooterLogTxt.setTypeface(sTypeface);

        mHolder.mLogImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icn_login_red));

            mHolder.mFooterLogLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent logInIntent = new Intent(getApplicationContext(), LogInActivity.class);
                    startActivity(logInIntent);
                    mHolder.mNavigationDrawerLayout.closeDrawers(); // close drawer when item is tapped
                }
            });
    }

    /**
     * Re-reads the credentials each time the activity returns, for example after LogInActivity
     * closes, and marks the app as running in BaseActivity's shared flag.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        PushManager.getInstance(this).onResume();
        mHolder.isUserLoggedIn = Storage.isCredentialsSaved(this);
        setFooter();
        sAppIsPaused = false;
        Log.d(BaseActivity.class.getSimpleName(), "sAppIsPaused(MAIN | RESUMED): " + sAppIsPaused);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // PostActivity writes the same static flag, so it reflects whichever of the two activities
        // was paused or resumed last.
        sAppIsPaused = true;
        Log.d(BaseActivity.class.getSimpleName(), "sAppIsPaused(MAIN | PAUSED): " + sAppIsPaused);
    }

    // return to the news list when pressing back button
    @Override
    public void onBackPressed()
    {
        // From any other section, back returns to the news list and resets the drawer check and
        // the title. Only from the news list, or when no fragment is recorded, does the default
        // back behavior run.
        if (mLastFragment != null && !(mLastFragment instanceof NewsListFragment))
        {
            openFragment(new NewsListFragment());
            mHolder.mNavigationView.getMenu().getItem(0).setChecked(true);
            setToolbarTitle(0);
        } else
        {
            super.onBackPressed();
        }

        // Runs in both branches, so the options menu is rebuilt for the content now shown.
        invalidateOptionsMenu();
    }

}
