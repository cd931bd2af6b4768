/*
 * Feed tab pager adapter that always runs in finite mode, so page positions map straight to list
 * indexes.
 */
package net.evvotec.app.dopa.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.app.dopa.FeedTabFragmentViewPage;

public class FeedTabFragmentPagerAdapter extends BaseXmlFragmentPagerAdapter {

    public FeedTabFragmentPagerAdapter(FragmentManager fm, List<XmlDom> list) {
        super(fm, list);
        // With infinite mode off, getCount equals the item count and getRealPosition returns
        // positions unchanged.
        setInfiniteLoop(false); 
    }

    @Override
    public Fragment getItem(int position) {
        position = getRealPosition(position);

        return FeedTabFragmentViewPage.newInstance(mItems.get(position));
    }
}
