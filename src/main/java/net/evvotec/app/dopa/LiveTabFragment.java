/*
 * Shows a two-page pager of live channels: page 0 lists all channels and page 1 lists favourites,
 * both held as child fragments. The host activity must implement OnFragmentInteractionListener,
 * which the fragment uses for snackbars and the working bar. When the user reaches page 1 with a
 * member ID of "0", a persistent snackbar offers a login action. The public refresh, update and
 * timer methods each pass the call on to whichever channel fragments the child fragment manager
 * currently holds.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.evvotec.lib.TCAccount;

public class LiveTabFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    public static LiveTabFragment newInstance() {
        LiveTabFragment fragment = new LiveTabFragment();

        return fragment;
    }

    public LiveTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is the host contract; a host without the interface fails here with a
            // message naming that context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tab_live, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        PagerTabStrip ps = (PagerTabStrip)getView().findViewById(R.id.channel_pager_strip);
        ps.setTabIndicatorColorResource(android.R.color.white);

        // Only the strip's children present at this moment get the font, and each one must be a
        // TextView or the cast throws.
        int count = ps.getChildCount();
        for (int i = 0; i < count; i++) {
            Globals.setFontKanda((TextView)ps.getChildAt(i), true);
        }

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mViewPager = (ViewPager) getView().findViewById(R.id.channel_pager);
        // Pages are nested in the child fragment manager, which is the same manager the refresh
        // methods read with getFragments().
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());


        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the favourites page in getItem.
                if (position == 1 && TCAccount.getMemberID().equals("0")) {
                    mListener.showSnackbar(R.string.title_please_login_for_favorite, Snackbar.LENGTH_INDEFINITE, R.string.title_snackbar_login, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tell home activity which tab to show when it becomes active
                            HomeActivity homeActivity = (HomeActivity)getActivity();
                            // Stored on HomeActivity so it opens the favourite tab after login;
                            // the cast requires that the host is a HomeActivity.
                            homeActivity.mCurrentUserSelectedTabIdx = Globals.TAB_PAGE_INDEX_FAVORITE;

                            TCAccount.doUserLogin(getActivity());
                            mListener.showWorkingBar();
                        }
                    });
                } else {
                    // Any other page, or a real member ID, removes a login snackbar that may still
                    // be showing.
                    mListener.hideSnackbar();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume both refresh, so a normal start refreshes twice, once in each
        // callback.
        refreshLiveList();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLiveList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void refreshLiveList() {
        refreshLiveList(false);
    }

    public void refreshLiveList(boolean forceRefresh) {
        // Only fragments the pager has already created appear in this list; pages not yet created
        // are skipped.
        final List<Fragment> liveFragments = getChildFragmentManager().getFragments();
        if (liveFragments == null) return;

        int cntFavCh = 0;
        for(Fragment f : liveFragments) {
            if (f instanceof LiveAllChannelFragment) {
                ((LiveAllChannelFragment)f).refreshLiveList(forceRefresh);
            } else if (f instanceof LiveFavChannelFragment) {
                // A favourites fragment with no view is skipped, so cntFavCh stays 0 unless
                // another favourites fragment with a view is listed.
                if (f.getView() == null) continue;

                ((LiveFavChannelFragment)f).refreshLiveList(forceRefresh);

                ListView lvFav = (ListView)f.getView().findViewById(R.id.list_view_live_fav);
                if (lvFav != null) {
                    // The count is read right after the refresh call. If more than one favourites
                    // fragment is listed, the last one read wins: 3 rows give cntFavCh = 3 and the
                    // pager stays on its page.
                    cntFavCh = lvFav.getCount();
                }
            }
        }

        if (mViewPager != null) {
            // Copied into a final local so the anonymous Runnable can read it.
            final int cntFavCh2 = cntFavCh;
            // Posted so the page change runs after the current layout pass. A refresh moves the
            // pager back to the all-channels page only while no favourite channel is listed.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (cntFavCh2 == 0)
                        mViewPager.setCurrentItem(0, true);
                }
            });
        }
    }

    /**
     * Same fan-out as refreshLiveList, but it does not check for a view, does not read the
     * favourite count and never moves the pager.
     */
    public void updateLiveList(boolean forceRefresh) {
        final List<Fragment> liveFragments = getChildFragmentManager().getFragments();
        if (liveFragments == null) return;

        for(Fragment f : liveFragments) {
            if (f instanceof LiveAllChannelFragment) {
                ((LiveAllChannelFragment)f).refreshLiveList(forceRefresh);
            } else if (f instanceof LiveFavChannelFragment) {
                ((LiveFavChannelFragment)f).refreshLiveList(forceRefresh);
            }
        }
    }

    /**
     * Starts or stops the thumbnail timer on each existing channel fragment; pages created later
     * are not affected.
     */
    public void setEnableTimerLiveThumb(boolean bEnable) {
        final List<Fragment> liveFragments = getChildFragmentManager().getFragments();
        if (liveFragments == null) return;

        for(Fragment f : liveFragments) {
            if (f instanceof LiveAllChannelFragment) {
                if (true == bEnable) {
                    ((LiveAllChannelFragment) f).startLiveThumbTimer();
                } else {
                    ((LiveAllChannelFragment) f).stopLiveThumbTimer();
                }
            } else if (f instanceof LiveFavChannelFragment) {
                if (true == bEnable) {
                    ((LiveFavChannelFragment) f).startLiveThumbTimer();
                } else {
                    ((LiveFavChannelFragment) f).stopLiveThumbTimer();
                }
            }
        }
    }

    private void warningConnectionFailed() {
        if (mListener != null) {
            mListener.onWarningConnectionFailed();
        }
    }

    /**
     * FragmentPagerAdapter keeps created pages in the child fragment manager, so getItem runs only
     * for a position that has no fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return LiveAllChannelFragment.newInstance();

                case 1:
                    return LiveFavChannelFragment.newInstance();
            }

            // With getCount fixed at 2 this default is reached only for positions other than 0 and
            // 1.
            return LiveAllChannelFragment.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_channel_section_all);
                case 1:
                    return getString(R.string.title_channel_section_fav);
            }

            // Titles follow the same position mapping as getItem.
            return getString(R.string.title_channel_section_all);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
