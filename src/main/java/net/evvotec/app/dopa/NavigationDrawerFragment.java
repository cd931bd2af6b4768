/*
 * Drives the navigation drawer: it builds the menu rows from the Globals feature flags, tracks the
 * checked row, and reports each chosen row's action string to the host through
 * NavigationDrawerCallbacks. The host must implement that interface and call setUp with the drawer
 * container id and DrawerLayout; setUp creates the ActionBarDrawerToggle that
 * onConfigurationChanged and onOptionsItemSelected forward to. The selection is kept as an adapter
 * row index, saved across recreation, and moved back to the previous row for entries that are not
 * tabs. Until the user has opened the drawer once, a fact stored in default SharedPreferences, the
 * drawer opens by itself one second after start.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import net.evvotec.app.dopa.adapter.MenuItemModel;
import net.evvotec.app.dopa.adapter.MenuListViewAdapter;
import net.evvotec.lib.TCAccount;
import net.evvotec.util.Utils;

public class NavigationDrawerFragment extends Fragment {
	/**
	 * Bundle key under which onSaveInstanceState stores the checked row so onCreate can restore
	 * it.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Set the first time the drawer is opened; while it is false, onActivityCreated opens the
	 * drawer automatically.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final int MENU_POSITION_HOME = 0;

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggleV7;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private LinearLayout mMenuLayout;

	private MenuListViewAdapter mMenuAdapter;

	private View mFragmentContainerView;
	/**
	 * Row index in the adapter, not a tab index; mPrevSelectedPosition holds the row before the
	 * last change so selectItem can revert selections that are not tabs.
	 */
	private int mCurrentSelectedPosition = MENU_POSITION_HOME;
	private int mPrevSelectedPosition = MENU_POSITION_HOME;
	private boolean mUserLearnedDrawer;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, MENU_POSITION_HOME);
		}
		// The view and drawer don't exist yet, so this call only updates the positions and, when
		// the host is attached, reports "home" through the fallback branch, even when a saved row
		// such as 3 was restored.
		selectItem(mCurrentSelectedPosition);

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMenuLayout = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Hides the profile header, shows the top separator and sends row clicks to selectItem.
		mMenuLayout.findViewById(R.id.menu_header_profile).setVisibility(View.GONE);
		mMenuLayout.findViewById(R.id.menu_top_sep).setVisibility(View.VISIBLE);
		mDrawerListView = (ListView) mMenuLayout.findViewById(R.id.menu_listview);

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		// The adapter is filled before selectItem so the restored row can be resolved; this second
		// call reports that row's real action, for example "epg" for row 2 when live is enabled.
		genDrawerListViewMenuAdapter();
		mDrawerListView.setAdapter(mMenuAdapter);
		selectItem(mCurrentSelectedPosition);
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

		// A long press on the version text clears AQuery's bitmap cache, cleans the app cache
		// directory and asks HomeActivity to reload its tabs; the cast assumes the host is
		// HomeActivity.
		TextView textAppVersion = (TextView) mMenuLayout.findViewById(R.id.text_app_version);
		if (textAppVersion != null) {
			final HomeActivity homeAct = (HomeActivity) getActivity();
			textAppVersion.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (homeAct == null) {
						return false;
					}
					BitmapAjaxCallback.clearCache();
					AQUtility.cleanCache(homeAct.getCacheDir(), 0, 0);
					homeAct.doRefreshTabsContent();
					return true;
				}
			});
		}

		return mMenuLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opens the drawer after one second for users who have never opened it; setUp must have
		// set mDrawerLayout and mFragmentContainerView by now.
		if (!mUserLearnedDrawer) {
			mDrawerLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDrawerLayout.openDrawer(mFragmentContainerView);
				}
			}, 1000);
		}

		// Lets onOptionsItemSelected receive the home button, so the toggle can open and close the
		// drawer.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mCallbacks = (NavigationDrawerCallbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selectItem, which checks for null, stops reporting once the fragment is
		// detached.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Needs setUp to have created the toggle.
		mDrawerToggleV7.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home/up click to open or close the drawer; other items go to the
		// default handling.
		if (mDrawerToggleV7 != null && mDrawerToggleV7.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void closeDrawerMenu()
	{
		mDrawerLayout.closeDrawers();
	}

	public boolean isDrawerOpen() {
		// False before setUp has supplied the DrawerLayout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Must be called by the host once the fragment is attached and the layout is in place. It
	 * binds the container view found by fragmentId and the DrawerLayout used by every other drawer
	 * method.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// set up the action bar
		ActionBar actionBar = getSupportActionBar();
		// Enabling home-as-up and the home button makes the action bar show the drawer indicator
		// that the toggle manages.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		setupActionBarDrawerToggleV7();

		// ActionBarDrawerToggle must be synced after onPostCreate(Bundle) is
		// called in the activity or the indicator will
		// not be shown.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggleV7.syncState();
			}
		});

		// As a drawer listener, the toggle keeps the indicator and the open and close callbacks in
		// step with drawer movement.
		mDrawerLayout.addDrawerListener(mDrawerToggleV7);
	}

	private void setupActionBarDrawerToggleV7() {
		// Opening or closing the drawer invalidates the options menu so the host can rebuild its
		// action bar items. The first opening saves PREF_USER_LEARNED_DRAWER, which stops the
		// automatic opening on later launches. The isAdded checks skip this work once the fragment
		// is removed.
		mDrawerToggleV7 = new ActionBarDrawerToggle(
				getActivity(),
				mDrawerLayout,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded() || getActivity() == null) {
					return;
				}
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {

					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true)
							.apply();
				}

				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
		};
	}

	/**
	 * pos must be a valid row of the current adapter.
	 */
	public String getMenuAction(int pos) {
		MenuItemModel item = (MenuItemModel) mMenuAdapter.getItem(pos);
		return item.action;
	}

	/**
	 * Maps a tab index to an action string, then checks the adapter row holding that action, so
	 * the highlight stays right when optional rows are hidden; with live and VOD hidden, the EPG
	 * tab maps to row 1. Unknown indexes fall back to "home". Nothing is reported to the host.
	 */
	public void highlightMenuItem(int pos) {
		String action = "home";
		switch (pos) {
			case Globals.TAB_PAGE_INDEX_HOME:
				action = "home";
				break;
			case Globals.TAB_PAGE_INDEX_LIVE:
				action = "live";
				break;
			case Globals.TAB_PAGE_INDEX_EPG:
				action = "epg";
				break;
			case Globals.TAB_PAGE_INDEX_VOD:
				action = "vod";
				break;
			case Globals.TAB_PAGE_INDEX_RECOMMEND:
				action = "recommend";
				break;
			case Globals.TAB_PAGE_INDEX_POPULAR:
				action = "popular";
				break;
			case Globals.TAB_PAGE_INDEX_FEED:
				action = "feed";
				break;
			case Globals.TAB_PAGE_INDEX_FAVORITE:
				action = "favorite";
				break;
			case Globals.TAB_PAGE_INDEX_REMINDER:
				action = "reminder";
				break;
			default:
				break;
		}

		// genDrawerListViewMenuAdapter adds no "feed" or "favorite" row, so for those tabs the row
		// comes from however getPositionWithAction handles a missing action.
		int adapterPos = mMenuAdapter.getPositionWithAction(action);

		// The stored position is the adapter row, as selectItem and updateDrawerMenu read it; it
		// differs from the tab index once optional menu items are hidden.
		mPrevSelectedPosition = mCurrentSelectedPosition;
		mCurrentSelectedPosition = adapterPos;
		mDrawerListView.setItemChecked(adapterPos, true);
	}

	/**
	 * Records and checks the new row, closes the drawer, then resolves the row's action and
	 * reports it. A position past the end of the list, or a call made before the list view exists,
	 * reports "home" instead.
	 */
	private void selectItem(int position) {
		mPrevSelectedPosition = mCurrentSelectedPosition;
		mCurrentSelectedPosition = position;

		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		if (mCallbacks == null) {
			return;
		}

		// --- call to callbacks handling
		if (mDrawerListView != null && position < mDrawerListView.getCount()) {
			MenuItemModel selectedItem = (MenuItemModel) mDrawerListView.getItemAtPosition(position);

			// keep menu items that are not tabs (login, logout, setting,
			// contact us, and position 2 on tablets) from staying checked
			// after click.
			if (selectedItem.action.equals("login")
					|| selectedItem.action.equals("logout")
					|| selectedItem.action.equals("setting")
					|| selectedItem.action.equals("contact_us")
					|| (Utils.isTablet(getActivity()) && mCurrentSelectedPosition == 2)) {

				// restore previous selected.
				mCurrentSelectedPosition = mPrevSelectedPosition;
				mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
			}

			// Reported even when the check was reverted above, because selectedItem still holds
			// the clicked row.
			mCallbacks.onNavigationDrawerItemSelected(selectedItem.action);

		} else {
			// select home as fail-safe
			mCallbacks.onNavigationDrawerItemSelected("home");
		}
	}

	/**
	 * Assumes the host is an AppCompatActivity with a support action bar, which setUp
	 * dereferences.
	 */
	private ActionBar getSupportActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Rebuilds the rows from scratch, reusing the adapter instance the list view already holds.
	 * The order is fixed and optional rows are skipped, so indexes shift with the flags: with
	 * every flag on, the rows are home, live, epg, vod, recommend, popular, reminder, setting (0
	 * to 7); with every flag off, they are home, epg, reminder, setting (0 to 3).
	 */
	public void genDrawerListViewMenuAdapter() {
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuListViewAdapter(getActivity());
		}
		mMenuAdapter.clear();

		// Refreshes the profile from the account state on each rebuild.
		if (TCAccount.isUserStillLogin()) {
			setUserProfile(TCAccount.getUserDisplayName(), TCAccount.getUserPictureUrl());
		} else {
			setUserProfileOffline();
		}

		mMenuAdapter.addItem("home", R.string.title_home, R.drawable.icon_menu_home);
		if (Globals.isEnableMenuLive)
			mMenuAdapter.addItem("live", R.string.title_live, R.drawable.icon_menu_live);
		mMenuAdapter.addItem("epg", R.string.title_epg, R.drawable.icon_menu_epg);
		if (Globals.isEnableMenuVOD)
			mMenuAdapter.addItem("vod", R.string.title_ondemand, R.drawable.icon_menu_ondemand);

		if (Globals.isEnableMenuRecommend)
			mMenuAdapter.addItem("recommend", R.string.title_recommend, R.drawable.icon_menu_recommend);
		if (Globals.isEnableMenuPopular)
			mMenuAdapter.addItem("popular", R.string.title_popular, R.drawable.icon_menu_popular);
		mMenuAdapter.addItem("reminder", R.string.title_reminder_list, R.drawable.icon_menu_reminder);
		mMenuAdapter.addItem("setting", R.string.title_setting, R.drawable.icon_menu_setting);

		mMenuAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the menu and re-reports the current row. A row past the new end, or a header or
	 * separator row, resets to 0, so setting at row 7 becomes home once the menu shrinks to four
	 * rows. Needs onCreateView to have created the list view.
	 */
	public void updateDrawerMenu() {
		genDrawerListViewMenuAdapter();

		if (mCurrentSelectedPosition >= mDrawerListView.getCount()
				|| ((MenuItemModel) mDrawerListView.getItemAtPosition(mCurrentSelectedPosition)).action.equals("header")
				|| ((MenuItemModel) mDrawerListView.getItemAtPosition(mCurrentSelectedPosition)).action.equals("sep")) {
			mCurrentSelectedPosition = 0;
		}
		selectItem(mCurrentSelectedPosition);
	}

	public void selectHomeItem() {
		// Row 0 is home because genDrawerListViewMenuAdapter always adds it first.
		selectItem(MENU_POSITION_HOME);
	}

	/**
	 * Implemented by the host activity; receives the chosen row's action string, such as "home",
	 * "epg" or "setting".
	 */
	public static interface NavigationDrawerCallbacks {

		void onNavigationDrawerItemSelected(String action);
	}

	public void setUserProfile(String name, String urlpicture) {
		FragmentActivity act = getActivity();
		if (act == null) return;
	}

	public void setUserProfile(int strid_name, int resid_picture) {
		FragmentActivity act = getActivity();
		if (act == null) return;
	}

	public void setUserProfileOffline() {
		// Guest fallback used when no account is logged in.
		setUserProfile(R.string.title_user_guest, R.drawable.icon_user_offline);
	}
}
